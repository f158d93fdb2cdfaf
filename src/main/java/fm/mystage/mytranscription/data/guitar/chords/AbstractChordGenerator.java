/*
 * Turns a list of chord notes into a meta chord of distinct note names and into fretboard
 * fingerings. Fingerings come from a depth-first search: it starts on a string holding the root
 * note, and on each later string either picks one chord-note fret or leaves the string out. The
 * private createVariations and next call each other, passing a copied note list and the lowest and
 * highest fret used; finished paths are deduplicated and kept if they cover every chord note name.
 */
package fm.mystage.mytranscription.data.guitar.chords;

import fm.mystage.mytranscription.data.fretboard.FretBoard;
import fm.mystage.mytranscription.data.fretboard.GuitarString;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.data.scales.inherit.Scale;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class AbstractChordGenerator {
	protected static GenericMetaChord createGenericMetaChord(String name, List<Note> notes) {
		HashSet<String> noteNames = new HashSet<String>();

		for (Note n : notes) {
			noteNames.add(n.getName());
		}


		GenericMetaChord chord = new GenericMetaChord();
		chord.setNotes(noteNames);
		chord.setName(name);


		return chord;
	}

	protected static List<GenericChord> createVariations(String chordName, Scale scale, List<Note> notes) {
		List<List<Note>> variations = new ArrayList<List<Note>>();
		List<GenericChord> chords = new ArrayList<GenericChord>();
		List<String> noteNames = new ArrayList<String>();
		int index = 0;
		Note root = null;

		for (Note n : notes) {
			noteNames.add(n.getName());
		}

		// Find first root note
		root = notes.get(0);

		/* Iterate strings */
		for (GuitarString s : FretBoard.getStrings()) {
			index = 0;

			/* Find root frets */
			for (Note f : s.getFrets()) {
				// Level-0 frets are skipped without advancing index, so index counts only non-zero
				// frets and the scan stops after four of them.
				if (f.getLevel() == 0) continue;
				if (f.getName().equals(root.getName())) {

					// Start variations
					createVariations(s, index, index, index, noteNames, new ArrayList<Note>(), variations);
				}

				index++;

				if (index == 4) break;
			}


			// Only strings at positions 0, 1 and 2 are searched for root frets.
			if (FretBoard.getStrings().indexOf(s) == 2) break;
		}

		for (List<Note> fingering : filterChordNoteVariation(variations, noteNames)) {
			chords.add(new GenericChord(scale, chordName, fingering));
		}

		return chords;
	}

	private static List<List<Note>> filterChordNoteVariation(List<List<Note>> variations, List<String> toCompare) {
		List<List<Note>> newList = new ArrayList<List<Note>>();
		HashSet<String> checkList = new HashSet<String>();

		for (List<Note> l : variations) {
			// A path's key is its full note names in order; muted strings add nothing, so paths
			// with the same note sequence count once.
			String key = "";

			for (Note n : l) {
				key += n.getFullName() + " ";
			}

			if (checkList.contains(key))
				continue;

			checkList.add(key);

			HashSet<String> check = new HashSet<String>();
			check.addAll(toCompare);

			/* Iterate other nodes */
			for (Note note : l) {
				if (check.contains(note.getName())) {
					check.remove(note.getName());
				}
				if (check.size() == 0) {
					newList.add(l);
					break;
				}
			}
		}

		return newList;
	}

	private static void createVariations(GuitarString string, int rootIndex, int minIndex, int maxIndex, List<String> noteNames, List<Note> expectedNotes, List<List<Note>> chordNotes) {
		int index;
		// Frets 0 to rootIndex+3 are tried, clipped to the last fret: with 5 frets and rootIndex
		// 3, stop is 3 + (5 - 3 - 1) = 4.
		int stop = rootIndex+3;

		if (string.getFrets().size() <= (rootIndex + 3)){
			stop = rootIndex + (string.getFrets().size() - rootIndex - 1);
		}


		/* Iterate frets */
		for (index = 0; index <= stop; index++) {
			int newMax = maxIndex;
			int newMin = minIndex;

			// Open string, or a fret keeping the fingering within a three fret span
			if (index == 0 || Math.max(maxIndex, index) - Math.min(minIndex, index) < 3) {
				// The open string never moves the bounds; with min 2 and max 3, index 4 gives span
				// 2 and becomes the new max, while index 5 gives span 3 and is rejected.
				if (index > 0) {
					if (index < minIndex) {
						newMin = index;
					} else if (index > maxIndex) {
						newMax = index;
					}
				}

				Note fretNote = string.getFrets().get(index);

				if (noteNames.contains(fretNote.getName()) && !expectedNotes.contains(fretNote)) {
					next(string, rootIndex, newMin, newMax, noteNames, expectedNotes, chordNotes, fretNote);
				}
			}

		}
		// Passing a null note leaves this string out, giving fingerings with muted strings.
		next(string, rootIndex, minIndex, maxIndex, noteNames, expectedNotes, chordNotes, null);
	}

	private static void next(GuitarString string, int rootIndex, int minIndex, int maxIndex, List<String> noteNames, List<Note> expectedNotes, List<List<Note>> chordNotes, Note note) {
		List<Note> newExpected = new ArrayList<Note>();
		newExpected.addAll(expectedNotes);


		if (note != null)
			newExpected.add(note);


		/* Find string to iterate next */
		int stringIndex = FretBoard.getStrings().indexOf(string);

		// Position 5 is the last string; reaching it records the finished path.
		if (stringIndex < 5) {
			createVariations(FretBoard.getStrings().get(stringIndex+1), rootIndex, minIndex, maxIndex, noteNames, newExpected, chordNotes);
		} else {
			chordNotes.add(newExpected);
		}
	}
}
