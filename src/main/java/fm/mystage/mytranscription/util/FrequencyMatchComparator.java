/*
 * Orders FrequencyMatch objects by their matches field, descending, so a sort puts the most
 * matches first; equal counts compare as 0.
 */
package fm.mystage.mytranscription.util;

import fm.mystage.mytranscription.data.fft.FrequencyMatch;

import java.util.Comparator;

public class FrequencyMatchComparator implements Comparator<FrequencyMatch> {

	@Override
	public int compare(FrequencyMatch f1, FrequencyMatch f2) {
		if (f1.matches == f2.matches) {
			return 0;
		}
		return f1.matches > f2.matches ? -1 : 1;
	}

}
