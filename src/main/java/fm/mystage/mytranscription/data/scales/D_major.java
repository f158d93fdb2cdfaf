/*
 * Defines D_major by name and seven note names, which AbstractScale expands into four octaves.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//D
public class D_major extends AbstractScale {
	public D_major() {
		super("D_major", new String[]{"D", "E", "FisGes", "G", "A", "H", "CisDes"});
	}
}
