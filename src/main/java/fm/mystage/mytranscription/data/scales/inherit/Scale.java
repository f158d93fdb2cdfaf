/*
 * Read-only view of a scale for callers: its name, its note names, its octave-expanded notes, its
 * major or minor type, and a lookup of a note's position by name.
 */
package fm.mystage.mytranscription.data.scales.inherit;

import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.data.scales.ScaleType;

import java.util.List;

public interface Scale {
	public String getName();
	public String[] getNotesArray();
	public List<Note> getNotes();
	public ScaleType getScaleType();
	public int getNoteScaleIndex(Note note);
}
