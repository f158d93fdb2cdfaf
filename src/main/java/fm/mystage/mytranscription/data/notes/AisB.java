/*
 * Note "AisB" with base frequency 116.5, which AbstractNote turns into 233 at level 2.
 */
package fm.mystage.mytranscription.data.notes;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

@JsonDeserialize(as = AisB.class)
public class AisB extends AbstractNote {
    public AisB(int level) {
        super(116.5, "AisB", level);
    }
}
