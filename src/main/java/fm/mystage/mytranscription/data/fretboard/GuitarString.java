/*
 * Builds the fret list of one string by starting at the root note and following Notes.getNextNote
 * until it returns null. Fret i therefore holds the note i steps above the root, and getRoot
 * returns fret 0.
 */
package fm.mystage.mytranscription.data.fretboard;

import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.util.ArrayList;
import java.util.List;

public class GuitarString {
    private List<Note> frets = new ArrayList<Note>();

    public GuitarString(Note root) {
        Note next = root;
        frets.add(root);
        do {
            next = Notes.getNextNote(next);
            if (next != null) {
                frets.add(next);
            }
        } while (next != null);

    }

    public Note getRoot() {
        return frets.get(0);
    }

    public List<Note> getFrets() {
        return frets;
    }

}
