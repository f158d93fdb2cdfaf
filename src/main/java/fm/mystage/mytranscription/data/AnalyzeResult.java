/*
 * Collects the frequency matches one analysis method produced, together with a chord flag and the
 * method that made them. The priority factor is read from that origin, so a null origin makes
 * getPriorityFactor throw.
 */
package fm.mystage.mytranscription.data;

import fm.mystage.mytranscription.data.fft.FrequencyMatch;

import java.util.ArrayList;
import java.util.List;

public class AnalyzeResult {

    private Origin origin;
    private boolean chord = false;
    private List<FrequencyMatch> frequencyMatches = new ArrayList<>();

    public AnalyzeResult(Origin origin) {
        this.origin = origin;
    }

    public boolean isChord() {
        return chord;
    }

    public void setChord(boolean chord) {
        this.chord = chord;
    }

    public List<FrequencyMatch> getFrequencyMatches() {
        return frequencyMatches;
    }

    public void setFrequencyMatches(List<FrequencyMatch> frequencyMatches) {
        this.frequencyMatches = frequencyMatches;
    }

    public double getPriorityFactor() {
        return origin.getPriorityFactor();
    }

    public Origin getOrigin() {
        return origin;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    public enum Origin {
        FFT(1d),
        AUTOCORRELATION(2d),
        CEPSTRUM(3d),
        PEAK(2d);

        /**
         * Public and non-final, so assigning it changes the factor for every result using that
         * constant. The values are FFT 1, autocorrelation 2, cepstrum 3 and peak 2.
         */
        public double priorityFactor;

        Origin(double priorityFactor) {
            this.priorityFactor = priorityFactor;
        }

        public double getPriorityFactor() {
            return priorityFactor;
        }
    }
}
