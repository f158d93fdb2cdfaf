/*
 * Base for every scale. It stores a name and seven note names, sets major or minor from the name's
 * suffix, and resolves the names into Note objects for octaves 1 through 4 through
 * Notes.INSTANCES. getNoteScaleIndex maps a note back to its position in the name array, matching
 * by name.
 */
package fm.mystage.mytranscription.data.scales.inherit;

import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.data.scales.ScaleType;

import java.util.ArrayList;
import java.util.List;

public class AbstractScale implements Scale {

	/**
	 * Filled octave by octave, so a seven-name array gives 28 entries: all names with suffix 1
	 * first, then suffix 2, and so on.
	 */
	protected List<Note> notes = new ArrayList<Note>();
	
	protected String name;
	
	private String[] notesArray;

	protected ScaleType scaleType;

	public AbstractScale(String name, String[] notesArray) {
		this.name = name;
		this.notesArray = notesArray;
		
		// The name needs an underscore; without one nameParts[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] nameParts = name.split("_");
		
		// Any suffix other than exactly "major" yields minor.
		if(nameParts[1].equals("major")) {
			scaleType = ScaleType.major;
		}
		else {
			scaleType = ScaleType.minor;
		}
		
		// The lookup key is the note name plus the octave digit, so "A" with i=2 gives "A2".
		// Octave is the outer loop, so the list reads A1 through GisAs1, then A2, and so on.
		for(int i = 1; i <= 4; i++) {
			for(int n = 0; n < notesArray.length; n++) {
				notes.add(Notes.INSTANCES.get(notesArray[n] + i));
			}
		}
	}
	
	@Override
	public List<Note> getNotes() {
		return notes;
	}

	public void setNotes(List<Note> notes) {
		this.notes = notes;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String[] getNotesArray() {
		return notesArray;
	}

	public void setNotesArray(String[] notesArray) {
		this.notesArray = notesArray;
	}

	@Override
	public ScaleType getScaleType() {
		return scaleType;
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
	}
	
	@Override
	public int getNoteScaleIndex(Note note) {
		for(int i = 0; i < this.notesArray.length; i++) {
			// Compares only names and ignores position in the list. With A_major, a note whose
			// getName returns "E" yields 4; a name not in the array yields -1.
			if(this.notesArray[i].equals(note.getName())) {
				return i;
			}
		}
		return -1;
	}
}
