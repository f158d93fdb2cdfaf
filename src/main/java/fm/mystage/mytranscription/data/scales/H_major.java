/*
 * Gives H_major its seven note names; AbstractScale resolves them into notes for four octaves.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//H
public class H_major extends AbstractScale {
	public H_major() {
		super("H_major", new String[]{"H", "CisDes", "DisEs", "E", "FisGes", "GisAs", "AisB"});
	}
}
