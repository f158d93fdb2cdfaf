/*
 * Sorts Magnitude objects by value, largest first; equal values compare as 0.
 */
package fm.mystage.mytranscription.util;

import fm.mystage.mytranscription.data.fft.Magnitude;

import java.util.Comparator;

public class MagnitudeComparator implements Comparator<Magnitude> {

	@Override
	public int compare(Magnitude m1, Magnitude m2) {
		return m1.value > m2.value ? -1 : m1.value == m2.value ? 0 : 1;
	}
}
