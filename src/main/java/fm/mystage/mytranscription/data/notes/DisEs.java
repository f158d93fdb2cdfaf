/*
 * Note "DisEs" with base frequency 77.8, which AbstractNote turns into 155.6 at level 2.
 */
package fm.mystage.mytranscription.data.notes;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

@JsonDeserialize(as = DisEs.class)
public class DisEs extends AbstractNote {
    public DisEs(int level) {
        super(77.8, "DisEs", level);
    }
}
