/*
 * Stores one fingering of a chord together with its scale; the bass note is the scale's first
 * note, not the lowest fingered note.
 */
package fm.mystage.mytranscription.data.guitar.chords;

import fm.mystage.mytranscription.data.guitar.chords.inherit.AbstractChord;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.data.scales.inherit.Scale;

import java.util.List;

public class GenericChord extends AbstractChord {
	private Scale scale;
	private Note bassNote;

	public GenericChord(Scale scale, String name, List<Note> notes) {
		super(name);
		this.scale = scale;
		this.bassNote = scale.getNotes().get(0);

		setNotes(notes);

		// Note names are added in fingering order, each name once.
		for (Note n : notes) {
			if (!this.noteNames.contains(n.getName())){
				this.noteNames.add(n.getName());
			}
		}
	}

	@Override
	public Note getBassNote() {
		return bassNote;
	}

	@Override
	public Scale getScale() {
		return scale;
	}
}
