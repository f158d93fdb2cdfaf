/*
 * Note "G" with base frequency 98, which AbstractNote turns into 196 at level 2.
 */
package fm.mystage.mytranscription.data.notes;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

@JsonDeserialize(as = G.class)
public class G extends AbstractNote {
    public G(int level) {
        super(98, "G", level);
    }
}
