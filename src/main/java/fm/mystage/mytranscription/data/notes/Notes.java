/*
 * Builds the shared registry of note objects: levels 0 to 4 of each of the twelve note classes, 60
 * notes in all. INSTANCES sorts them by keys such as "CisDes3", and LIST keeps them in creation
 * order. As each note is added it is chained to the note added before it and to the note with the
 * same name one level lower.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Notes {
    public static Map<String, Note> INSTANCES = new TreeMap<>();
    public static List<Note> LIST = new ArrayList<>();

    static {
        initInstances();
    }

    public static void initInstances() {
        // Builds only when the map is empty, so a second call adds nothing. Levels must go upward
        // because each AbstractNote constructor reads INSTANCES to find lower-level notes with its
        // own name.
        if (INSTANCES.size() == 0) {
            for (int i = 0; i < 5; i++) {
                addInstance(C.class.getSimpleName() + i, new C(i));
                addInstance(CisDes.class.getSimpleName() + i, new CisDes(i));
                addInstance(D.class.getSimpleName() + i, new D(i));
                addInstance(DisEs.class.getSimpleName() + i, new DisEs(i));
                addInstance(E.class.getSimpleName() + i, new E(i));
                addInstance(F.class.getSimpleName() + i, new F(i));
                addInstance(FisGes.class.getSimpleName() + i, new FisGes(i));
                addInstance(G.class.getSimpleName() + i, new G(i));
                addInstance(GisAs.class.getSimpleName() + i, new GisAs(i));
                addInstance(A.class.getSimpleName() + i, new A(i));
                addInstance(AisB.class.getSimpleName() + i, new AisB(i));
                addInstance(H.class.getSimpleName() + i, new H(i));
            }
        }
    }

    public static void resetInstances() {
        // Builds new note objects from an empty state; references to the old notes held elsewhere
        // keep their old links.
        INSTANCES = new TreeMap<>();
        LIST = new ArrayList<>();
        lastNote = null;
        initInstances();
    }

    /**
     * Removes only the map entry. The note stays in LIST and in its neighbours' links, so
     * getNextNote still returns it.
     */
    public static void disableNote(Note note) {
        INSTANCES.remove(note.getFullName());
    }

    private static void addInstance(String key, Note note) {
        INSTANCES.put(key, note);
        // The chain also crosses octave boundaries: for example, H0 is linked to C1.
        if (lastNote != null) {
            note.setLastNote(lastNote);
            lastNote.setNextNote(note);
        }
        // link with the same note one octave below
        String lowerOctaveKey = note.getName() + (note.getLevel() - 1);
        if (INSTANCES.get(lowerOctaveKey) != null) {
            INSTANCES.get(lowerOctaveKey).setNextOctave(note);
            note.setLastOctave(INSTANCES.get(lowerOctaveKey));
        }
        LIST.add(note);
        lastNote = note;
    }

    /**
     * Declared after the static block, so this initializer runs after initInstances and leaves the
     * field null once the class has loaded.
     */
    private static Note lastNote = null;

    /**
     * indexOf finds a note by identity, because no shown note class overrides equals. A note that
     * is not in LIST, and the last entry H4, both give null.
     */
    public static Note getNextNote(Note note) {
        int index = LIST.indexOf(note);
        if (index >= 0 && LIST.size() > index + 1) {
            return LIST.get(index + 1);
        } else return null;
    }

}
