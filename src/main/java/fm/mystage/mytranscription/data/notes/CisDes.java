/*
 * Note "CisDes" with base frequency 69.3, which AbstractNote turns into 138.6 at level 2.
 */
package fm.mystage.mytranscription.data.notes;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

@JsonDeserialize(as = CisDes.class)
public class CisDes extends AbstractNote {
    public CisDes(int level) {
        super(69.3, "CisDes", level);
    }
}
