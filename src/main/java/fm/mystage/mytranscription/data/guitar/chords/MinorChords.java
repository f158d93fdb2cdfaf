/*
 * Registers a minor chord, named root plus 'm', for each minor scale in Scales.INSTANCES; the
 * scale notes at positions 0, 2 and 4 feed both createVariations for fingerings and
 * createGenericMetaChord for the meta chord.
 */
package fm.mystage.mytranscription.data.guitar.chords;

import fm.mystage.mytranscription.data.fretboard.FretBoard;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.data.scales.ScaleType;
import fm.mystage.mytranscription.data.scales.Scales;
import fm.mystage.mytranscription.data.scales.inherit.Scale;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MinorChords extends AbstractChordGenerator {
	public static void generate() {
		for (Map.Entry<String, Scale> scaleEntry : Scales.INSTANCES.entrySet()) {

			Scale scale = scaleEntry.getValue();


			if (scale.getScaleType().equals(ScaleType.minor)) {
				String chordName = "";
				List<Note> chordNotes = new ArrayList<Note>();
				Note root = null;

				// A multi-character root name is reduced to its first character and '#'.
				if (scale.getNotes().get(0).getName().length() > 1) {
					chordName = scale.getNotes().get(0).getName().substring(0,1) + "#";
				} else {
					chordName = scale.getNotes().get(0).getName();
				}

				for (Note note : scale.getNotes()) {

					if (scale.getNoteScaleIndex(note) == 0) {
						chordNotes.add(note);

						if (root == null && FretBoard.hasNote(note)) {
							root = note;
						}
					}

					if (scale.getNoteScaleIndex(note) == 2) {
						chordNotes.add(note);
					}

					if (scale.getNoteScaleIndex(note) == 4) {
						chordNotes.add(note);
					}

					// Because this check comes after the adds, the note named by the first scale
					// note plus '3' is collected before the loop ends.
					if (note.getFullName().equals(scale.getNotesArray()[0] + "3")) {
						break;
					}
				}

				Chords.addChordVariations(createVariations(chordName + "m", scale, chordNotes));
				Chords.addChord(createGenericMetaChord(chordName + "m", chordNotes));
			}
		}
	}
}
