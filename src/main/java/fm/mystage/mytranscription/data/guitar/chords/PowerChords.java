/*
 * Its generate method has no body and registers no chords.
 */
package fm.mystage.mytranscription.data.guitar.chords;

public class PowerChords {

	public static void generate() {
	}

}
