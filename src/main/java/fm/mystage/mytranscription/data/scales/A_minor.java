/*
 * The A minor scale: its name and its seven notes, listed from A.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//Am
public class A_minor extends AbstractScale {
	public A_minor() {
		super("A_minor", new String[]{"A", "H", "C", "D", "E", "F", "G"});
	}
}
