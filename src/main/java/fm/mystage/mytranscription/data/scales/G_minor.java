/*
 * Defines G_minor by name and seven note names; minor follows from the _minor suffix.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//Gm
public class G_minor extends AbstractScale {
	public G_minor() {
		super("G_minor", new String[]{"G", "A", "AisB", "C", "D", "DisEs", "F"});
	}
}
