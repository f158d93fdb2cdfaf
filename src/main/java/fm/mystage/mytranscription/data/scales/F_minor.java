/*
 * Supplies F_minor's seven note names; the order given here sets each note's scale index.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//Fm
public class F_minor extends AbstractScale {
	public F_minor() {
		super("F_minor", new String[]{"F", "G", "GisAs", "AisB", "C", "CisDes", "DisEs"});
	}
}
