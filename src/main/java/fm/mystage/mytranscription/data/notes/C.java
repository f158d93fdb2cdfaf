/*
 * Note "C" with base frequency 65.4, which AbstractNote turns into 130.8 at level 2.
 */
package fm.mystage.mytranscription.data.notes;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

@JsonDeserialize(as = C.class)
public class C extends AbstractNote {
    public C(int level) {
        super(65.4, "C", level);
    }

}
