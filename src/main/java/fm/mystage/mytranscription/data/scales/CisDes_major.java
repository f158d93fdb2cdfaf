/*
 * Passes CisDes_major's seven note names, starting on CisDes, to AbstractScale, which builds
 * octaves 1 to 4.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//Cd
public class CisDes_major extends AbstractScale {
	public CisDes_major() {
		super("CisDes_major", new String[]{"CisDes", "DisEs", "F", "FisGes", "GisAs", "AisB", "C"});
	}
}
