/*
 * Detects notes and chords from audio frames using autocorrelation. One analyzer per Instances
 * value is built when the class loads, and getInstance re-reads its settings when the global
 * detection level has changed. Both extract methods go through analyze, which uses the supplied
 * samples or cuts a frame of `bins` samples and passes it to a callback. The note path smooths the
 * autocorrelation and matches its base frequency and that frequency's octave against every note.
 * The chord path also zero-pads the autocorrelation, runs it through FFTAnalyzer's magnitude and
 * matching steps, and then drops weak matches.
 */
package fm.mystage.mytranscription.core.analyzers;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.AnalyzeResult;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.mytranscription.data.fft.FrequencyMatch;
import fm.mystage.mytranscription.data.fft.Magnitude;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.util.MagnitudeComparator;
import fm.mystage.mytranscription.util.SampleModifier;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.complex.Complex;

public class AutocorrelationAnalyzer extends AbstractAnalyzer {

    /**
     * Filled in the static block below, and each constructor calls configure, so Settings must be
     * readable when this class first loads.
     */
    public static Map<Instances, AutocorrelationAnalyzer> instances = new HashMap<>();

    static {
        for (Instances instance : Instances.values()) {
            instances.put(instance, new AutocorrelationAnalyzer(instance));
        }
    }

    public static AutocorrelationAnalyzer getInstance(Instances instance) {
        AutocorrelationAnalyzer autocorrelationAnalyzer = instances.get(instance);

        // detectionLevel records the level that was current at the last configure, so the
        // tolerance, factor and bins are read again only after the level changes.
        if (Settings.getDetectionLevel() != autocorrelationAnalyzer.detectionLevel) {
            autocorrelationAnalyzer.configure();
        }

        return autocorrelationAnalyzer;
    }

    private DetectionLevel detectionLevel;

    /**
     * Half-width of the open window around each note's frequency: with 2 and a note at 110, only
     * detections strictly between 108 and 112 match.
     */
    private float frequencyTolerance;
    /**
     * Chord matches whose count is below best count × this factor are removed: with best 10 and
     * factor 0.5, matches under 5 are dropped.
     */
    private float matchResultsFactor;

    /**
     * Frame length used when the caller supplies no samples.
     */
    private int bins;

    public AutocorrelationAnalyzer(Instances instance) {

        super(instance);

        configure();
    }

    public void configure() {

        detectionLevel = Settings.getDetectionLevel();

        frequencyTolerance = getFloatSetting("AUTOCORRELATION.FREQUENCY_TOLERANCE");
        matchResultsFactor = getFloatSetting("AUTOCORRELATION.MATCH_RESULTS_FACTOR");

        bins = getIntSetting("BINS");
    }

    public AnalyzeResult extractChord(AudioData input, int startPos) {
        return extractChord(input, startPos, null);
    }

    public AnalyzeResult extractChord(AudioData input, int startPos, double[] existingSamples) {

        // transformSize stays the length before padding, even though analyzeChord receives the
        // longer zero-padded array.
        return analyze(input, startPos, existingSamples, (double[] data, float sampleRate, int transformSize) -> {
            double[] autocorrelatedData = fftAutoCorrelation(data);
            double[] zeroPaddedCorrelatedData = SampleModifier.zeroPad(SampleModifier.smoothPeaks(autocorrelatedData));
            return analyzeChord(zeroPaddedCorrelatedData, sampleRate, transformSize);
        }, false);
    }

    public AnalyzeResult extractNote(AudioData input, int startPos) {
        return extractNote(input, startPos, null);
    }

    public AnalyzeResult extractNote(AudioData input, int startPos, double[] existingSamples) {

        // Unlike the chord path, there is no zero-padding here, so analyzeNote sees an array of
        // the frame's own length.
        return analyze(input, startPos, existingSamples, (double[] data, float sampleRate, int transformSize) -> {
            double[] autocorrelatedData = fftAutoCorrelation(data);
            double[] smoothedData = SampleModifier.smoothPeaks(autocorrelatedData);
            return analyzeNote(smoothedData, sampleRate, transformSize);
        }, true);
    }

    private AnalyzeResult analyze(AudioData input, int startPos, double[] existingSamples, AutocorrelationCallback callback, boolean extremeMode) {
        float sampleRate = input.getSampleRate();
        // Supplied samples set the transform size themselves, so existing samples of any length
        // override `bins`.
        int transformSize = (existingSamples == null) ? bins : existingSamples.length;

        if (existingSamples == null) {

            if (extremeMode) {
                existingSamples = SampleModifier.extractFramesToTransform(startPos, sampleRate, input.getAudioData(), transformSize);
            } else {
                existingSamples = SampleModifier.extractFramesToTransform(startPos, sampleRate, input.getAudioData(), transformSize);
            }
        }

        AnalyzeResult analyzeResult = callback.analyze(existingSamples, sampleRate, transformSize);

        return analyzeResult;
    }

    public synchronized double[] fftAutoCorrelation_CPLUSPLUS(double[] y) {
        System.out.println("WTF");

        double[] x = new double[128];
        double r = 1;
        for (int i = 0, j = 0; i < 128; i++) {
            j += r;
            x[i] = j;
            if (Math.abs(j) == 5) {
                r *= -1;
            }
        }

        double[] x2 = new double[128];

        for (int i = 0; i < 128; i++) {
            x2[i] = x[i];
        }

        double[] x_copy = new double[128];

        for (int i = 0; i < 128; i++) {
            x_copy[i] = x[i];
        }

        double[] r2 = new double[128];

        Complex arr[] = FFTAnalyzer.getInstance(Instances.NOTE_DETECTION).processFourierTransformation(x2, false);

        int pos = 0;
        for (int i = 0; i < arr.length; i++) {
            setX(x2, pos++, arr[i].getReal());
            setX(x2, pos++, arr[i].getImaginary());
        }

        x2[1] = -64;

        Complex R[] = new Complex[arr.length];

        R[0] = new Complex(arr[0].getReal(), sqr(arr[0].getImaginary()));

        for (int i = 1; i < arr.length; i++) {
            R[i] = new Complex(sqr(arr[i].getReal()) + sqr(arr[i].getImaginary()), 0f);
        }

        Complex arr2[] = FFTAnalyzer.getInstance(Instances.NOTE_DETECTION).processInverseFourierTransformation(R);
        for (int i = 0; i < arr2.length; i++) {
            r2[i] = arr2[i].getReal();
        }

        System.out.println("LENGTH:" + r2.length);

        for (int i = 0; i < 128; i++) {
            System.out.println(i + ": " + x_copy[i] + " => " + r2[i]);
        }
        System.exit(0);
        return r2;
    }

    /**
     * Indices past the end of the array are ignored silently, with no exception.
     */
    private void setX(double[] array, int idx, double el) {
        if (array.length > idx) {
            array[idx] = el;
        }
    }

    /**
     * Computes the circular autocorrelation as the inverse FFT of the power spectrum. For
     * [1,0,0,0] the spectrum is all ones, so the result is [1,0,0,0] again. The input is copied
     * first because realForward overwrites its argument, which leaves the caller's y unchanged.
     */
    public double[] fftAutoCorrelation(double[] y) {
        int length = y.length;

        double[] yTmpArr = new double[length];

        for (int i = 0; i < y.length; i++) {
            yTmpArr[i] = y[i];
        }

        // Power spectrum in the packed real layout of DoubleFFT_1D (re/im pairs, a[1] holds the Nyquist term)
        double[] r = new double[length];

        // After this call, yTmpArr[0] holds the DC term and yTmpArr[1] holds the Nyquist term,
        // which is why both are squared alone below.
        new DoubleFFT_1D(length).realForward(yTmpArr);

        r[0] = sqr(yTmpArr[0]);
        r[1] = sqr(yTmpArr[1]);

        // The loop reads i + 1, so the input length must be even and at least 2, or the index runs
        // past the array.
        for (int i = 2; i < r.length; i += 2) {
            r[i] = sqr(yTmpArr[i]) + sqr(yTmpArr[i + 1]);
            r[i + 1] = 0;
        }

        // With scaling on, the inverse divides by length, so r[0] equals the sum of squares, as in
        // the brute-force version.
        new DoubleFFT_1D(length).realInverse(r, true);

        return r;
    }


    /**
     * Direct O(n²) version of the same circular autocorrelation, wrapping indices modulo size. For
     * x = [1,2], r[0] = 1+4 = 5 and r[1] = 1·2 + 2·1 = 4.
     */
    public double[] processBruteForceAutocorrelation(double[] x) {
        double[] r = new double[x.length];
        Arrays.fill(r, 0.0);
        int size = x.length;
        for (int lag = 0; lag < size; lag++) {
            for (int i = 0; i < size; i++) {
                r[lag] += x[i] * x[(size + i - lag) % size];
            }
        }

        return r;
    }

    /**
     * Float overload with the same wrap-around, accumulating in float precision.
     */
    public float[] processBruteForceAutocorrelation(float[] x) {
        float[] r = new float[x.length];
        Arrays.fill(r, 0.0f);
        int size = x.length;
        for (int lag = 0; lag < size; lag++) {
            for (int i = 0; i < size; i++) {
                r[lag] += x[i] * x[(size + i - lag) % size];
            }
        }

        return r;
    }

    /**
     * Looks only at the first quarter of the lags, takes the base frequency found there and that
     * frequency doubled, and records a match for each note whose window contains either one. The
     * same FrequencyMatch objects from the shared map are added to the result and have their
     * counters incremented.
     */
    private AnalyzeResult analyzeNote(double[] data, float sampleRate, int transformSize) {

        AnalyzeResult analyzeResult = new AnalyzeResult(AnalyzeResult.Origin.AUTOCORRELATION);

        // For example, 4096 autocorrelation values give 1024 lags to search.
        int quarter = data.length / 4;

        double[] smallerData = new double[quarter];

        /**
         * Get the first quarter
         */
        for (int i = 0; i < smallerData.length; i++) {
            smallerData[i] = data[i];
        }

        Map<Note, FrequencyMatch> frequencyMatchesMap = FrequencyMatch.getFrequencyMatchesMap();

        double[] detectedFrequencies = {
                PeakAnalyzer.getInstance(instance).extractBaseFrequency(sampleRate, smallerData),
                0.0
        };

        // The octave above is tested too, so a detection of 110 also checks notes near 220.
        detectedFrequencies[1] = detectedFrequencies[0] * 2;

        for (double detectedFrequency : detectedFrequencies) {
            for (Note note : Notes.INSTANCES.values()) {
                if (detectedFrequency > note.getFrequency() - this.frequencyTolerance && detectedFrequency < note.getFrequency() + this.frequencyTolerance) {
                    // Marks that this detected frequency hit the note, keyed by the frequency
                    // value.
                    frequencyMatchesMap.get(note).overToneMatch.put(detectedFrequency, true);
                    analyzeResult.getFrequencyMatches().add(frequencyMatchesMap.get(note));
                    frequencyMatchesMap.get(note).incrementMatches();
                }
            }
        }

        return analyzeResult;
    }

    /**
     * Runs the padded autocorrelation through FFTAnalyzer's steps in order: transform, magnitudes,
     * sort, filter, best matches, then result building. After that it keeps only the matches that
     * come close to the strongest one.
     */
    private AnalyzeResult analyzeChord(double[] data, float sampleRate, int transformSize) {

        Complex[] values = FFTAnalyzer.getInstance(instance).processFourierTransformation(data, false);

        List<Magnitude> magnitudes = FFTAnalyzer.getInstance(instance).extractMagnitudes(
                values,
                sampleRate,
                (transformSize / data.length)
        );

        Collections.sort(magnitudes, new MagnitudeComparator());

        magnitudes = FFTAnalyzer.getInstance(instance).filterMagnitudes(magnitudes);

        List<FrequencyMatch> frequencyMatches = FFTAnalyzer.getInstance(instance).findBestMatches(
                sampleRate,
                magnitudes
        );

        AnalyzeResult analyzeResult =
                FFTAnalyzer.getInstance(instance).analyzeFreuqencyMatches(frequencyMatches);

        // FFTAnalyzer builds the result, so the origin is set here to mark it as coming from
        // autocorrelation.
        analyzeResult.setOrigin(AnalyzeResult.Origin.AUTOCORRELATION);

        FrequencyMatch bestFrequencyMatch = null;
        for (FrequencyMatch frequencyMatch : analyzeResult.getFrequencyMatches()) {
            // A strict comparison, so on equal counts the first match in the list wins.
            if (bestFrequencyMatch == null || frequencyMatch.matches > bestFrequencyMatch.matches) {
                bestFrequencyMatch = frequencyMatch;
            }
        }

        // An empty match list leaves the result unchanged.
        if (bestFrequencyMatch != null) {
            int bestMatches = bestFrequencyMatch.matches;

            Iterator<FrequencyMatch> iterator = analyzeResult.getFrequencyMatches().iterator();

            while (iterator.hasNext()) {
                FrequencyMatch frequencyMatch = iterator.next();
                if (frequencyMatch.matches < bestMatches * this.matchResultsFactor) {
                    iterator.remove();
                }
            }
        }

        return analyzeResult;
    }

    /**
     * Used both for power spectrum terms and in the test routine above.
     */
    public double sqr(double a) {
        return (a * a);
    }
}
