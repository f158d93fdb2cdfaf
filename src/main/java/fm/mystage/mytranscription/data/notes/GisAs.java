/*
 * Note "GisAs" with base frequency 103.8, which AbstractNote turns into 207.6 at level 2.
 */
package fm.mystage.mytranscription.data.notes;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

@JsonDeserialize(as = GisAs.class)
public class GisAs extends AbstractNote {
    public GisAs(int level) {
        super(103.8, "GisAs", level);
    }
}
