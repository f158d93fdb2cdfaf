/*
 * Orders note detections so the higher note comes first. A higher level wins, and within one level
 * the order comes from walking Notes.getNextNote upward from the first note. Detections whose note
 * is null go after the others.
 */
package fm.mystage.mytranscription.util;

import fm.mystage.mytranscription.data.NoteDetection;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.util.Comparator;

public class NoteComparator implements Comparator<NoteDetection> {

	@Override
	public int compare(NoteDetection noteMatch1, NoteDetection noteMatch2) {
		Note n1 = noteMatch1.getNote();
		Note n2 = noteMatch2.getNote();
		
		if(n1 == null) return 1;
		if(n2 == null) return -1;
		if(n1 == n2) return 0;
		
		if(n2.getLevel() > n1.getLevel()) return 1;
		if(n2.getLevel() < n1.getLevel()) return -1;
		
		// If n2 is reached before the walk enters a higher level, n2 lies above and sorts first;
		// passing n2's level or running out of notes puts n1 first.
		Note nextNote = n1;
		do {
			nextNote = Notes.getNextNote(nextNote);
			if(nextNote != null) {
				if(nextNote == n2) {
					return 1;
				}
				if(nextNote.getLevel() > n2.getLevel()) {
					return -1;
				}
			}
		}
		while(nextNote != null);
		
		return -1;
	}
}
