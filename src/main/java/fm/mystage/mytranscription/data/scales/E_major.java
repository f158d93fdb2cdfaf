/*
 * Gives E_major its seven note names, which AbstractScale expands into 28 list entries over
 * octaves 1 to 4.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//E
public class E_major extends AbstractScale {
	public E_major() {
		super("E_major", new String[]{"E", "FisGes", "GisAs", "A", "H", "CisDes", "DisEs"});
	}
}
