/*
 * Supplies C_minor's seven note names; the _minor suffix makes AbstractScale assign the minor
 * type.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//Cm
public class C_minor extends AbstractScale {
	public C_minor() {
		super("C_minor", new String[]{"C", "D", "DisEs", "F", "G", "GisAs", "AisB"});
	}
}
