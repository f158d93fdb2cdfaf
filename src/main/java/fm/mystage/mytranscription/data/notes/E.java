/*
 * Note "E" with base frequency 82.4, which AbstractNote turns into 164.8 at level 2.
 */
package fm.mystage.mytranscription.data.notes;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

@JsonDeserialize(as = E.class)
public class E extends AbstractNote {
    public E(int level) {
        super(82.4, "E", level);
    }
}
