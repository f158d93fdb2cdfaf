/*
 * Supplies AisB_major's seven note names; the _major suffix makes AbstractScale mark it as major.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//AS
public class AisB_major extends AbstractScale {
	public AisB_major() {
		super("AisB_major", new String[]{"AisB", "C", "D", "DisEs", "F", "G", "A"});
	}
}
