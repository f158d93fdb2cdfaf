/*
 * Defines F_major with seven note names, which AbstractScale turns into notes for octaves 1 to 4.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//F
public class F_major extends AbstractScale {
	public F_major() {
		super("F_major", new String[]{"F", "G", "A", "AisB", "C", "D", "E"});
	}
}
