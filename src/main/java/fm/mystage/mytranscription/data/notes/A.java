/*
 * Note "A" with base frequency 110, which AbstractNote turns into 220 at level 2.
 */
package fm.mystage.mytranscription.data.notes;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

@JsonDeserialize(as = A.class)
public class A extends AbstractNote {
    public A(int level) {
        super(110, "A", level);
    }
}
