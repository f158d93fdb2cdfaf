/*
 * Builds sus4 fingerings for each major scale in Scales.INSTANCES from the scale notes at
 * positions 0, 3 and 4, and registers them with Chords under the root name plus 'sus4'; no meta
 * chord is added.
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

public class Sus4Chords extends AbstractChordGenerator {

	public static void generate() {
		for (Map.Entry<String, Scale> scaleEntry : Scales.INSTANCES.entrySet()) {

			Scale scale = scaleEntry.getValue();


			if (scale.getScaleType().equals(ScaleType.major)) {
				// A root name longer than one character becomes its first character plus '#'.
				String chordName = scale.getNotes().get(0).getName().length() > 1 ? scale.getNotes().get(0).getName().substring(0,1) + "#" : scale.getNotes().get(0).getName();
				List<Note> chordNotes = new ArrayList<Note>();
				Note root = null;

				for (Note note : scale.getNotes()) {

					if (scale.getNoteScaleIndex(note) == 0) {
						chordNotes.add(note);

						if (root == null && FretBoard.hasNote(note)) {
							root = note;
						}
					}

					if (scale.getNoteScaleIndex(note) == 3) {
						chordNotes.add(note);
					}

					if (scale.getNoteScaleIndex(note) == 4) {
						chordNotes.add(note);
					}

					// The note named by the first scale note plus '3' is still collected, since
					// this check follows the adds.
					if (note.getFullName().equals(scale.getNotesArray()[0] + "3")) {
						break;
					}
				}

				Chords.addChordVariations(createVariations(chordName + "sus4", scale, chordNotes));
			}
		}
	}
}
