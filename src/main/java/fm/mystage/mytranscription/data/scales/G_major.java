/*
 * Defines G_major by name and seven note names for AbstractScale to expand into octaves.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//G
public class G_major extends AbstractScale {
	public G_major() {
		super("G_major", new String[]{"G", "A", "H", "C", "D", "E", "FisGes"});
	}
}
