package fm.mystage.mytranscription;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Makes the tests' audio: 44.1 kHz 16 bit mono WAV files of plucked harmonic tones.
 */
public class TestAudio {

    public static final int RATE = 44100;

    /**
     * Each entry of tones sounds for seconds, after lead seconds of silence: its frequencies
     * together, eight harmonics each, with a quick attack and a plucked decay.
     */
    public static short[] tones(double lead, double seconds, double[]... tones) {
        // Covers the lead and every tone, e.g. lead 0.25 and three 1 s tones give 3.25 s, 143325
        // samples.
        int length = (int) (RATE * (lead + seconds * tones.length));
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            // Time since the lead ended; samples before it stay zero.
            double t = i / (double) RATE - lead;
            if (t < 0) {
                continue;
            }
            // Clamped, so rounding at the very end never indexes past the last tone.
            int tone = Math.min((int) (t / seconds), tones.length - 1);
            double since = t - tone * seconds;
            // Rises linearly over 5 ms, then falls by e^-3 each second, to about 0.05 after one
            // second.
            double envelope = Math.min(1, since / 0.005) * Math.exp(-3 * since);
            double value = 0;
            for (double frequency : tones[tone]) {
                for (int harmonic = 1; harmonic <= 8; harmonic++) {
                    // Harmonic n has amplitude 1/n.
                    value += Math.sin(2 * Math.PI * frequency * harmonic * since) / harmonic;
                }
            }
            // Dividing by the chord size keeps a triad as loud as one tone: eight 1/n harmonics
            // peak near 2.72, and 6000 × 2.72 ≈ 16300 stays under 32767.
            samples[i] = (short) (value * envelope * 6000 / tones[tone].length);
        }
        return samples;
    }

    /** A, E, C: 440, 329.6 and 261.6 Hz, one second each after a quarter second of silence. */
    public static short[] aec() {
        return tones(0.25, 1, new double[]{440}, new double[]{329.6}, new double[]{261.6});
    }

    /** A C major triad (C3 E3 G3), then an A minor triad (A2 C3 E3), 1.5 s each after a quarter second of silence. */
    public static short[] triads() {
        return tones(0.25, 1.5, new double[]{261.6, 329.6, 392}, new double[]{220, 261.6, 329.6});
    }

    public static File wav(File file, short[] samples) throws IOException {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // Low byte first, matching the little-endian format below.
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        // Signed and little-endian, the usual 16 bit WAV layout.
        AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, samples.length), AudioFileFormat.Type.WAVE, file);
        return file;
    }
}
