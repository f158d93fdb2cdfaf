/*
 * Note "H" with base frequency 123.5, which AbstractNote turns into 247 at level 2.
 */
package fm.mystage.mytranscription.data.notes;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

@JsonDeserialize(as = H.class)
public class H extends AbstractNote {
    public H(int level) {
        super(123.5, "H", level);
    }
}
