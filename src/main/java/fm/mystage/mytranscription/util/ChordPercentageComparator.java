package fm.mystage.mytranscription.util;

import fm.mystage.mytranscription.data.guitar.chords.inherit.Chord;

import java.util.Comparator;
import java.util.Map;

public class ChordPercentageComparator implements Comparator<Chord> {

	Map<Chord, double[]> chordMatchPercentageMap;

	public ChordPercentageComparator(Map<Chord, double[]> chordMatchPercentageMap) {
		this.chordMatchPercentageMap = chordMatchPercentageMap;
	}

	@Override
	public int compare(Chord note1, Chord note2) {
		// Both chords must be in the map; a missing one gives a null array and a
		// NullPointerException.
		double[] note1Values = this.chordMatchPercentageMap.get(note1);
		double[] note2Values = this.chordMatchPercentageMap.get(note2);

		// Index 2 is the main score and index 0 breaks ties; both sort in descending order.
		double f1 = note1Values[2];
		double f2 = note2Values[2];

		//if score is equal => who has better values at its original values?
		if(f1 == f2) {
			return note1Values[0] < note2Values[0] ? 1 : note1Values[0] == note2Values[0] ? 0 : -1;
		}
		else {
			//if one score is higher => this should rank higher
			return note1Values[2] < note2Values[2] ? 1 : -1;
		}
	}

}
