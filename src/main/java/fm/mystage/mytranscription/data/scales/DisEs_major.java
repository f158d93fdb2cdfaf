/*
 * Gives DisEs_major its seven note names; AbstractScale looks each one up as the name plus an
 * octave digit.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//DS
public class DisEs_major extends AbstractScale {
	public DisEs_major() {
		super("DisEs_major", new String[]{"DisEs", "F", "G", "GisAs", "AisB", "C", "D"});
	}
}
