/*
 * Estimates a pitch from the spacing of peaks in a time-domain sample buffer. The static block
 * puts one analyzer per Instances constant into a public, mutable static map, and getInstance
 * reads from it. extractBaseFrequency reshapes the samples with SampleModifier, then hops from
 * peak to peak with nextPeak and averages the accepted gaps. extractFrequencyByPeakDistance
 * smooths the samples, takes turning points from extractPeakIndices, and turns a matching
 * peak-to-peak span into cycles per second.
 */
package fm.mystage.mytranscription.core.analyzers;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.util.SampleModifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeakAnalyzer extends AbstractAnalyzer {

    public static Map<Instances, PeakAnalyzer> instances = new HashMap<>();

    static {
        for (Instances instance : Instances.values()) {
            instances.put(instance, new PeakAnalyzer(instance));
        }
    }

    public static PeakAnalyzer getInstance(Instances instance) {
        return instances.get(instance);
    }

    public PeakAnalyzer(Instances instance) {
        super(instance);
    }

    /**
     * Returns samplerate divided by the mean accepted gap, stopping after eight accepted gaps or
     * when nextPeak finds nothing more. At 44100 Hz, gaps averaging 100 samples give 441. If no
     * peak is found at all, diffCount stays 0 and the result is NaN.
     */
    public double extractBaseFrequency(double samplerate, double[] samples) {
        samples = SampleModifier.transformToDescendingAmplitudeSample(samples);
        double averageDiff = 0;
        double totalDiff = 0;
        int diffCount = 0;
        int posA = 0;
        while (true) {
            int posB = nextPeak(samples, posA);
            averageDiff = totalDiff / diffCount;
            if (posB >= 0) {
                // && binds tighter than ||, so with an average of 100 any gap after the fourth is
                // accepted only from 80 to 120.
                int diff = posB - posA;
                // after four intervals, only accept those within 20% of the running average
                if (diffCount < 4 || diff >= averageDiff * 0.8 && diff <= averageDiff * 1.2) {
                    diffCount++;
                    totalDiff += diff;
                }
            }
            if (posB < 0 || diffCount >= 8) {
                double cyclesPerSecond = samplerate / (totalDiff / diffCount);
                return cyclesPerSecond;
            }
            // A rejected gap is not counted, but posA still moves here, so the next gap is
            // measured from the rejected peak.
            posA = posB;
        }
    }

    /**
     * Records local maxima and minima from a three-sample sliding window that starts at the first
     * occurrence of the largest sample. Strict comparisons mean flat runs are never reported, and
     * an empty array gives an empty list.
     */
    public List<Integer> extractPeakIndices(double[] samples) {
        List<Integer> peakIndices = new ArrayList<>();
        List<Double> positions = new ArrayList<>();

        int bestPosition = 0;

        for (int index = 0; index < samples.length; index++)
            if (samples[index] > samples[bestPosition])
                bestPosition = index;

        for (int index = bestPosition; index < samples.length; index++) {
            // The window now holds samples index-3 to index-1. The recorded index is the current
            // one, two past the middle sample being tested, and the last window is never tested.
            if (positions.size() > 2) {
                if (positions.get(0) < positions.get(1) && positions.get(1) > positions.get(2))
                    peakIndices.add(index);
                else if (positions.get(0) > positions.get(1) && positions.get(1) < positions.get(2))
                    peakIndices.add(index);
                positions.remove(0);
            }
            positions.add(samples[index]);
        }
        return peakIndices;
    }

    public List<Integer> extractPositivePeakIndices(double[] samples) {
        List<Integer> peakIndices = new ArrayList<>();
        List<Double> positions = new ArrayList<>();

        for (int index = 0; index < samples.length; index++) {
            if (positions.size() > 2) {
                if (positions.get(0) < positions.get(1) && positions.get(1) > positions.get(2))
                    peakIndices.add(index);
                positions.remove(0);
            }
            positions.add(samples[index]);
        }
        return peakIndices;
    }

    /**
     * Returns 0.0 with fewer than two turning points, and 1.0 when the loudest is the first or
     * nothing matches. Peaks are located on the smoothed copy, but their heights are read from the
     * raw samples.
     */
    public double extractFrequencyByPeakDistance(double samplerate, double[] samples) {
        List<Integer> peakIndices = extractPeakIndices(SampleModifier.smoothPeaks(samples));
        double range = samples[0] * 0.5;
        if (peakIndices.size() < 2)
            return 0.0;
        int bestIndex = 0;
        double maxVal = 0.0;
        for (int index = 0; index < peakIndices.size(); index++)
            if (samples[peakIndices.get(index)] > maxVal) {
                maxVal = samples[peakIndices.get(index)];
                bestIndex = index;
            }
        if (bestIndex == 0)
            return 1.0;

        for (int outerIndex = bestIndex; outerIndex < peakIndices.size(); outerIndex++) {
            // The loop runs from bestIndex up to outer/2, so only outer indices of at least twice
            // bestIndex are compared; with bestIndex 2, outer must reach 4.
            for (int innerIndex = bestIndex; innerIndex <= outerIndex / 2; innerIndex++) {
                int outerPeakDistance = peakIndices.get(outerIndex) - peakIndices.get(outerIndex - 1);
                int innerPeakDistance = peakIndices.get(innerIndex) - peakIndices.get(innerIndex - 1);
                if (outerPeakDistance >= innerPeakDistance - 1 && outerPeakDistance <= innerPeakDistance + 1 &&
                        samples[peakIndices.get(outerIndex)] >= maxVal - range && samples[peakIndices.get(outerIndex)] <= maxVal + range) {
                    // The peak indices rise and inner is below outer, so the span is positive. At
                    // 44100 Hz, peaks at 200 and 500 give 44100 / 300 = 147.
                    return samplerate / (peakIndices.get(outerIndex) - peakIndices.get(innerIndex));
                }
            }
        }
        return 1.0;
    }

    /**
     * Returns the position after posA whose sample is largest among those higher than their
     * predecessor, or -1 if none is above zero. Any result is greater than posA, so the caller's
     * loop always advances.
     */
    private int nextPeak(double[] sample, int posA) {
        double maxDiff = 0;
        int bestPos = 0;
        for (int pos = posA + 1; pos < sample.length; pos++) {
            if (sample[pos] > maxDiff && sample[pos] > sample[pos - 1]) {
                maxDiff = sample[pos];
                bestPos = pos;
            }
        }
        if (maxDiff > 0)
            return bestPos;
        return -1;
    }
}
