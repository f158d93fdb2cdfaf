/*
 * Holds the global chord tables: chordVariations maps a chord name to all its fingerings, and
 * chords maps a name to one meta chord. The static block runs initInstances on first use, which
 * initializes notes and the fretboard before the generators read them and fill both maps.
 */
package fm.mystage.mytranscription.data.guitar.chords;

import fm.mystage.mytranscription.data.fretboard.FretBoard;
import fm.mystage.mytranscription.data.guitar.chords.inherit.Chord;
import fm.mystage.mytranscription.data.notes.Notes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Chords {
	public static Map<String, List<Chord>> chordVariations = new HashMap<String, List<Chord>>();
	public static Map<String, GenericMetaChord> chords = new HashMap<String, GenericMetaChord>();
	public static boolean initiated = false;

	static {
		initInstances();
	}

	public static void initInstances() {
		if (!initiated) {
			// The flag is set before generating, so a nested call during generation returns at
			// once.
			initiated = true;
			Notes.initInstances();
			FretBoard.init();

			MajorChords.generate();
			MinorChords.generate();
			Major7thChords.generate();
			Minor7thChords.generate();
		}
	}


	public static void addChordVariation(GenericChord chord) {
		if (!chordVariations.containsKey(chord.getName())) {
			chordVariations.put(chord.getName(), new ArrayList<Chord>());
		}

		chordVariations.get(chord.getName()).add(chord);

	}

	public static void addChord(GenericMetaChord chord) {
		if (!chords.containsKey(chord.getName())) {
			chords.put(chord.getName(), chord);
		}
	}

	public static void addChordVariations(List<GenericChord> chords) {
		for (GenericChord chord : chords) {
			addChordVariation(chord);
		}
	}
}
