/*
 * Gives GisAs_major its seven note names, starting on GisAs, for AbstractScale to resolve into
 * notes.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//Gs
public class GisAs_major extends AbstractScale {
	public GisAs_major() {
		super("GisAs_major", new String[]{"GisAs", "AisB", "C", "CisDes", "DisEs", "F", "G"});
	}
}
