/*
 * Plain data for one spectrum bin: its index, value, frequency, phase and a flag.
 */
package fm.mystage.mytranscription.data.fft;

public class Magnitude {
    public int index;
    public double value;
    public double frequency;
    public double phase;

    public boolean maxMagnitude = false;
}
