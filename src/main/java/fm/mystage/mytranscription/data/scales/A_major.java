/*
 * Sets up the A_major scale from seven note names, which AbstractScale resolves for each octave.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//A
public class A_major extends AbstractScale {
	public A_major() {
		super("A_major", new String[]{"A", "H", "CisDes", "D", "E", "FisGes", "GisAs"});
	}
}
