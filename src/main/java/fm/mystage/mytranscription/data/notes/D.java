/*
 * Note "D" with base frequency 73.4, which AbstractNote turns into 146.8 at level 2.
 */
package fm.mystage.mytranscription.data.notes;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

@JsonDeserialize(as = D.class)
public class D extends AbstractNote {
    public D(int level) {
        super(73.4, "D", level);
    }
}
