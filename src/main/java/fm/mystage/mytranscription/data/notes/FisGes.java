/*
 * Note "FisGes" with base frequency 92.5, which AbstractNote turns into 185 at level 2.
 */
package fm.mystage.mytranscription.data.notes;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

@JsonDeserialize(as = FisGes.class)
public class FisGes extends AbstractNote {
    public FisGes(int level) {
        super(92.5, "FisGes", level);
    }
}
