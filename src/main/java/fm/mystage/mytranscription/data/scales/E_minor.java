/*
 * Defines E_minor with seven note names; the minor type comes from the name's suffix.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//Em
public class E_minor extends AbstractScale {
	public E_minor() {
		super("E_minor", new String[]{"E", "FisGes", "G", "A", "H", "C", "D"});
	}
}
