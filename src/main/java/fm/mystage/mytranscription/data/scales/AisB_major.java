package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;

//AS
public class AisB_major extends AbstractScale {
	/**
	 * The seventh entry repeats the root "AisB" and the sixth holds "GisAs", so the array is not
	 * seven distinct degrees.
	 */
	public AisB_major() {
		super("AisB_major", new String[]{"AisB", "C", "CisDes", "DisEs", "F", "GisAs", "AisB"});
	}
}
