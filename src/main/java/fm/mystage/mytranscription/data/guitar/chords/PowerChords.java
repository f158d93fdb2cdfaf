package fm.mystage.mytranscription.data.guitar.chords;

import java.util.ArrayList;

public class PowerChords {

	/**
	 * Registers nothing, and is not called by Chords.initInstances.
	 */
	public static void generate() {
		new ArrayList<Object>();


	}

}
