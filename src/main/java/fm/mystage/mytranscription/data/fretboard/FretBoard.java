/*
 * Keeps a shared static list of six guitar strings built from E1, A1, D2, G2, H2 and E3. It
 * answers whether any string's fret list contains a given note.
 */
package fm.mystage.mytranscription.data.fretboard;

import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.data.scales.Scales;

import java.util.ArrayList;
import java.util.List;

public class FretBoard {

    public static List<GuitarString> strings = new ArrayList<GuitarString>();

    /**
     * Each call appends another six strings to the shared list. Scales.initInstances runs before
     * the notes are looked up.
     */
    public static void init() {
        Scales.initInstances();
        strings.add(new GuitarString(Notes.INSTANCES.get("E1")));
        strings.add(new GuitarString(Notes.INSTANCES.get("A1")));
        strings.add(new GuitarString(Notes.INSTANCES.get("D2")));
        strings.add(new GuitarString(Notes.INSTANCES.get("G2")));
        strings.add(new GuitarString(Notes.INSTANCES.get("H2")));
        strings.add(new GuitarString(Notes.INSTANCES.get("E3")));
    }

    public static List<GuitarString> getStrings() {
        return strings;
    }

    /**
     * Searches every string's frets with List.contains, so whether a note matches depends on
     * Note.equals.
     */
    public static boolean hasNote(Note note) {
        for (GuitarString guitarString : strings) {
            if (guitarString.getFrets().contains(note)) {
                return true;
            }
        }
        return false;
    }
}
