package fm.mystage.mytranscription.data.guitar.chords.inherit;

import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.data.scales.inherit.Scale;

import java.util.List;
import java.util.Set;

/**
 * A chord built from notes, with an optional bass note and scale.
 */
public interface Chord {

    /**
     * @return The original notes of what the chord is made off.
     */
    List<Note> getNotes();

    /**
     * If there is a bass note.
     *
     * @return ...or null.
     */
    Note getBassNote();

    String getName();

    Scale getScale();

    Set<String> getNoteNames();
}
