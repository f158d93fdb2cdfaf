/*
 * Defines H_minor with seven note names; AbstractScale looks them up as keys from "H1" through
 * "A4".
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//Hm
public class H_minor extends AbstractScale {
	public H_minor() {
		super("H_minor", new String[]{"H", "CisDes", "D", "E", "FisGes", "G", "A"});
	}
}
