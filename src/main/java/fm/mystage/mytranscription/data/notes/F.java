/*
 * Note "F" with base frequency 87.3, which AbstractNote turns into 174.6 at level 2.
 */
package fm.mystage.mytranscription.data.notes;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

@JsonDeserialize(as = F.class)
public class F extends AbstractNote {
    public F(int level) {
        super(87.3, "F", level);
    }
}
