/*
 * Supplies FisGes_major's seven note names, in the order that getNoteScaleIndex reports as indexes
 * 0 to 6.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

public class FisGes_major extends AbstractScale {
	public FisGes_major() {
		super("FisGes_major", new String[]{"FisGes", "GisAs", "AisB", "H", "CisDes", "DisEs", "F"});
	}
}
