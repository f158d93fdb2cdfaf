/*
 * Defines D_minor by name and seven note names; AbstractScale derives minor from the name's
 * suffix.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//Dm
public class D_minor extends AbstractScale {
	public D_minor() {
		super("D_minor", new String[]{"D", "E", "F", "G", "A", "AisB", "C"});
	}
}
