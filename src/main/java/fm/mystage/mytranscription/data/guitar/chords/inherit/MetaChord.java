/*
 * A named chord template whose note names come as a mutable HashSet.
 */
package fm.mystage.mytranscription.data.guitar.chords.inherit;

import java.util.HashSet;

public interface MetaChord {

    String getName();

    HashSet<String> getNotes();
}
