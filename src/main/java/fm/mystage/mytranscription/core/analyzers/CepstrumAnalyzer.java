/*
 * Turns one audio frame into scored note matches by way of its cepstrum. analyze calls extractCeps
 * (FFT, log power, inverse FFT, clipping of edge spikes) and then extractHighestCeps, which picks
 * cepstral peaks whose lag-derived frequency lies near some note frequency.
 * extractFrequencyMatches and filterMatches weight and filter those peaks per note, and
 * findBestMatchingNotes keeps and sorts the matched notes. One analyzer per Instances value is
 * built at class load and shared through a static map. Every step reads fields set by configure,
 * and getInstance reruns configure when the global detection level has changed since the last
 * load.
 */
package fm.mystage.mytranscription.core.analyzers;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.AnalyzeResult;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.mytranscription.data.Noise;
import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.mytranscription.data.fft.FrequencyMatch;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.util.FrequencyMatchComparator;
import fm.mystage.mytranscription.util.SampleModifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.complex.Complex;

public class CepstrumAnalyzer extends AbstractAnalyzer {

    /**
     * Filled once by the static block; getInstance hands out these same objects, so a
     * reconfiguration is seen by every caller of that instance.
     */
    public static Map<Instances, CepstrumAnalyzer> instances = new HashMap<>();

    static {
        for (Instances instance : Instances.values()) {
            instances.put(instance, new CepstrumAnalyzer(instance));
        }
    }

    public static CepstrumAnalyzer getInstance(Instances instance) {
        CepstrumAnalyzer analyzer = instances.get(instance);
        // detectionLevel holds the level the current settings were loaded for, so a change in
        // Settings reloads every field on the next access.
        if (Settings.getDetectionLevel() != analyzer.detectionLevel) {
            analyzer.configure();
        }
        return analyzer;
    }
    
    /**
     * Half-width in hertz of the open window around a note frequency that counts as a hit, used
     * both when picking peaks and when weighting them.
     */
    private float frequencyTolerance;
    private boolean noiseMagnitudeFilter;
    private float noiseMagnitudeFilterFactor;
    private boolean simpleMatchMode;
    private int minFrequencyLevelFactor;
    private int frequencyLevelDescendingValue;
    private float frequencyLevelDescendingFactor;
    private boolean multifiedFrequencyLevelFactor;
    private int frequencies;
    private float minMagnitudeValueFactor;
    /**
     * Caps how many sorted matches analyze copies out; because the counter is only tested for
     * exactly zero, a value of zero or less lets every match through.
     */
    private int matchResults;
    private int bins;

    private DetectionLevel detectionLevel;

    public CepstrumAnalyzer(Instances instance) {
        super(instance);
        configure();
    }

    /**
     * Loads every tuning field; OVERTONE_LEVELS comes from Settings.getInt directly, while the
     * rest go through the inherited getXSetting helpers.
     */
    public void configure() {

        // Stored first so that getInstance can compare it against the current global level.
        this.detectionLevel = Settings.getDetectionLevel();
        this.multifiedFrequencyLevelFactor = getBooleanSetting("MULTIFIED_FREQUENCY_LEVEL_FACTOR");
        this.frequencyLevelDescendingValue = getIntSetting("CEPSTRUM.FREQUENCY_LEVEL_DESCENDING_VALUE");
        this.frequencyTolerance = getFloatSetting("CEPSTRUM.FREQUENCY_TOLERANCE");
        this.minFrequencyLevelFactor = getIntSetting("CEPSTRUM.MIN_FREQUENCY_LEVEL_FACTOR");
        this.frequencies = Settings.getInt("OVERTONE_LEVELS");
        this.minMagnitudeValueFactor = getFloatSetting("CEPSTRUM.MIN_MAGNITUDE_VALUE_FACTOR");
        this.simpleMatchMode = getBooleanSetting("CEPSTRUM.SIMPLE_MATCHES_MODE");
        this.noiseMagnitudeFilter = getBooleanSetting("NOISE_MAGNITUDE_FILTER");
        this.noiseMagnitudeFilterFactor = getFloatSetting("NOISE_MAGNITUDE_FILTER_FACTOR");
        this.bins = getIntSetting("BINS");
        this.matchResults = getIntSetting("CEPSTRUM.MATCH_RESULTS");
        this.frequencyLevelDescendingFactor = getFloatSetting("CEPSTRUM.FREQUENCY_LEVEL_DESCENDING_FACTOR");
        
    }

    public AnalyzeResult analyze(AudioData audio, int leftPointer) {

        AnalyzeResult result = new AnalyzeResult(AnalyzeResult.Origin.CEPSTRUM);
        double[] ceps = this.extractCeps(audio, leftPointer);

        int cepsCount = ceps.length;
        // extractHighestCeps zeroes each peak it visits, so it works on this copy and leaves ceps
        // untouched.
        double[] ceps2 = new double[cepsCount];
        for (int i = 0; i < cepsCount; i++) {
            ceps2[i] = ceps[i];
        }

        // The null arguments start a fresh search: an empty index list, pass count zero, and a
        // snapshot of the array to serve as reference magnitudes.
        Map<Note, FrequencyMatch> frequencyMatches = this.extractFrequencyMatches(this.extractHighestCeps(ceps2, audio.getSampleRate(), null, null, null), audio.getSampleRate());
        List<FrequencyMatch> matchedNotes = findBestMatchingNotes(frequencyMatches);

        int resultCount = this.matchResults;
        for (FrequencyMatch match : matchedNotes) {
            if (this.simpleMatchMode) {
                // Overwrites the weight on the match object itself, so every kept note counts
                // equally.
                match.matches = 1;
            }
            result.getFrequencyMatches().add(match);

            // Counts down from matchResults: with a cap of 3 the loop stops after the third match,
            // and from 0 the counter goes to -1 and never stops the loop.
            resultCount--;
            if (resultCount == 0) {
                break;
            }
        }

        return result;
    }

    /**
     * Computes a real cepstrum: the log power spectrum of the frame is transformed back, and the
     * real part at each index is the strength of a period of that many samples.
     */
    public double[] extractCeps(AudioData audio, int leftPointer) {

        double[] frames = SampleModifier.extractMultifiedFramesToTransform(leftPointer, audio.getSampleRate(), audio.getAudioData(), this.bins);
        Complex[] fft = FFTAnalyzer.getInstance(this.instance).processFourierTransformation(frames);

        double[] fftLog = new double[fft.length];
        for (int i = 0; i < fft.length; i++) {
            double real = fft[i].getReal();
            double img = fft[i].getImaginary();
            double module = Math.sqrt((real * real) + (img * img));

            // Noise gate: a bin whose magnitude is at most the stored noise magnitude times the
            // factor contributes 0 instead of a log value.
            if (this.noiseMagnitudeFilter && Noise.getNoise() != null && Noise.getNoise().getMagnitude() != null && module <= Noise.getNoise().getMagnitude().value * this.noiseMagnitudeFilterFactor) {
                fftLog[i] = 0;
            } else {
                // Squaring before the log gives the log power, which equals twice the log
                // magnitude.
                fftLog[i] = fft[i].abs() * fft[i].abs();
                fftLog[i] = Math.log(fftLog[i]);
            }
        }
        
        Complex[] ifft = FFTAnalyzer.getInstance(this.instance).processInverseFourierTransformation(fftLog);

        double[] ceps = new double[ifft.length];
        for (int i = 0; i < ceps.length; i++) {
            // Index 0 holds the overall log level rather than a period, and as a lag it would make
            // sampleRate / index infinite later on.
            if (i > 0) {
                ceps[i] = ifft[i].getReal();
            } else {
                ceps[i] = 0;
            }
        }

        return this.filterVeryHighValues(ceps);
    }

    /**
     * Keeps only notes with at least one overtone hit, then orders them with
     * FrequencyMatchComparator; analyze takes the leading entries of this order.
     */
    public List<FrequencyMatch> findBestMatchingNotes(Map<Note, FrequencyMatch> frequencyMatches) {
        List<FrequencyMatch> filteredMatches = new ArrayList<FrequencyMatch>();
        for (FrequencyMatch match : frequencyMatches.values()) {
            double[] frequencies = match.note.getFrequencies();
            int overToneMatches = 0;
            for (double freq : frequencies) {
                if (match.overToneMatch.get(freq)) {
                    overToneMatches++;
                }
            }

            if (overToneMatches > 0) {
                filteredMatches.add(match);
            }
        }

        Collections.sort(filteredMatches, new FrequencyMatchComparator());
        return filteredMatches;
    }

    /**
     * Each index is a lag in samples, so its frequency is sampleRate / lag; for example 44100 /
     * 100 gives 441 Hz.
     */
    public Map<Note, FrequencyMatch> extractFrequencyMatches(List<Integer> cepsIndexes, float sampleRate) {

        Map<Note, FrequencyMatch> frequencyMatches = FrequencyMatch.getFrequencyMatchesMap();

        if (cepsIndexes.size() > 0) {

            // The first index is the strongest recorded peak and becomes the divisor in weight, so
            // a zero there would divide by zero; it returns the map before any weighting.
            int maxLevels = cepsIndexes.get(0);
            int cepsCount = cepsIndexes.size();

            // A leading zero index yields the unfiltered map
            if (maxLevels == 0) {
                return frequencyMatches;
            }

            for (Integer cep : cepsIndexes) {
                double calcFreq = sampleRate / cep;

                //Iterate over all notes
                for (Note note : Notes.INSTANCES.values()) {
                    int levels;
                    // The chord instance uses the level count as it is; others also scale it by
                    // frequency band, since calcFreq * 100 / 5000 is calcFreq / 50, so 441 Hz
                    // multiplies by 8 and anything under 50 Hz gives 0.
                    if (this == instances.get(Instances.CHORD_DETECTION)) {
                        if (!this.multifiedFrequencyLevelFactor) {
                            levels = this.frequencies;
                        } else {
                            levels = this.frequencies * this.frequencyLevelDescendingValue;
                        }
                    } else {
                        if (!this.multifiedFrequencyLevelFactor) {
                            levels = this.frequencies;
                        } else {
                            levels = this.frequencies * this.frequencyLevelDescendingValue;
                        }
                        levels = levels * (int) (calcFreq * 100 / 5000);
                    }

                    //iterate over all note frequencies
                    for (double freq : note.getFrequencies()) {
                        // Integer arithmetic from left to right: 3 indexes, levels 8, cep 200 and
                        // maxLevels 100 give 3*8 = 24, then 4800, then 48, so lags longer than the
                        // first peak weigh more.
                        int weight = ((cepsCount) * (levels) * cep / maxLevels);

                        //If calculated frequency is in the room of the note frequency (+/- frequencyTolerance hertz)
                        if (calcFreq > freq - this.frequencyTolerance && calcFreq < freq + this.frequencyTolerance) {
                            // Open interval: with a 2 Hz tolerance around 440 Hz only 438 < f <
                            // 442 counts.
                            frequencyMatches.get(note).overToneMatch.put(freq, true);
                            frequencyMatches.get(note).incrementMatches(weight);
                        }

                        // Runs for every frequency of every note, hit or not, so each note's cep
                        // ends as the largest index in the list.
                        if (cep > frequencyMatches.get(note).cep) {
                            frequencyMatches.get(note).cep = cep;
                        }

                        //Reduce level
                        int thisLevelsizeAfter = (int) ((levels - this.frequencyLevelDescendingValue) / this.frequencyLevelDescendingFactor);
                        if (thisLevelsizeAfter > this.minFrequencyLevelFactor) {
                            levels = thisLevelsizeAfter;
                        } else {
                            levels = this.minFrequencyLevelFactor;
                        }
                    }
                }
            }
        }

        return filterMatches(frequencyMatches);
    }
    
    /**
     * Copies into a map from getFrequencyMatchesMap only the matches whose first frequency in the
     * note's array was hit.
     */
    private Map<Note, FrequencyMatch> filterMatches(Map<Note, FrequencyMatch> frequencyMatches){
        
        Map<Note, FrequencyMatch> finalFrequencyMatches = FrequencyMatch.getFrequencyMatchesMap();
        
        for (FrequencyMatch match : frequencyMatches.values()){
            double[] freq = match.note.getFrequencies();
            if(freq.length > 0){
                double firstFrequency = freq[0];
                if(match.overToneMatch.get(firstFrequency)){
                    finalFrequencyMatches.put(match.note, match);
                }
            }
        }
        
        return finalFrequencyMatches;
    }
    
    /**
     * Greedy peak picking: each pass takes the current maximum, records its index when sampleRate
     * / index falls within tolerance of any note frequency, and zeroes that entry. While nothing
     * has been recorded it runs at most 100 passes. After the first hit it continues while the
     * pass maximum is at least minMagnitudeValueFactor times the original height of the first
     * recorded peak; with factor 0.5 and a first peak of 0.8, it stops after the first pass whose
     * maximum is below 0.4. Indexes come out in descending peak order.
     */
    public List<Integer> extractHighestCeps(double[] ceps, float sampleRate, double[] originalCeps, List<Integer> indexes, Integer iterationPass) {
        
        double maxVal;
        int index;
        boolean consumed;

        if (indexes == null) {
            indexes = new ArrayList<Integer>();
        }

        if (iterationPass == null) {
            iterationPass = 0;
        }

        // The snapshot keeps the first peak's height for the stop test after the working array has
        // been zeroed.
        if (originalCeps == null) {
            originalCeps = new double[ceps.length];
            for (int i = 0; i < ceps.length; i++) {
                originalCeps[i] = ceps[i];
            }
        }
        
        do{
            maxVal = 0.0d;
            index = 0;
            consumed = false;
            
            for (int i = 0; i < ceps.length; i++) {
                if (ceps[i] > maxVal) {
                    maxVal = ceps[i];
                    index = i;
                }
            }

            // If no entry is positive the index stays 0, this is Infinity, no note matches, and
            // the search ends after 100 passes with an empty list.
            double calcFreq = sampleRate / index;

    out:
            for (Note note : Notes.INSTANCES.values()) {
                double[] frequencies = note.getFrequencies();
                for (double freq : frequencies) {

                    if (calcFreq > freq - this.frequencyTolerance && calcFreq < freq + this.frequencyTolerance) {
                        consumed = true;
                        break out;
                    }
                }
            }

            if (consumed) {
                indexes.add(index);
            }

            // Zeroed whether or not it was recorded, so the next pass finds the next highest peak.
            ceps[index] = 0;

            iterationPass++;

         } while ((indexes.size() == 0 && iterationPass < 100) || (indexes.size() > 0 && maxVal >= (this.minMagnitudeValueFactor * originalCeps[indexes.get(0)])));
         
         return indexes;
    }

    /**
     * Runs a single pass of the same peak search, then hands the mutated array, snapshot, list and
     * pass count to extractHighestCeps under the same continuation test.
     */
    private List<Integer> extractHighestCepsAlt(double[] ceps, float sampleRate, double[] originalCeps, List<Integer> indexes, Integer iterationPass) {
        double maxVal = 0.0d;
        int index = 0;
        boolean consumed;

        if (indexes == null) {
            indexes = new ArrayList<Integer>();
        }

        if (iterationPass == null) {
            iterationPass = 0;
        }

        if (originalCeps == null) {
            originalCeps = new double[ceps.length];
            for (int i = 0; i < ceps.length; i++) {
                originalCeps[i] = ceps[i];
            }
        }

        for (int i = 0; i < ceps.length; i++) {
            if (ceps[i] > maxVal) {
                maxVal = ceps[i];
                index = i;
            }
        }

        double calcFreq = sampleRate / index;

        consumed = false;

out:
        for (Note note : Notes.INSTANCES.values()) {
            for (double freq : note.getFrequencies()) {

                if (calcFreq > freq - this.frequencyTolerance && calcFreq < freq + this.frequencyTolerance) {
                    consumed = true;
                    break out;
                }
            }
        }

        if (consumed) {
            indexes.add(index);
        }

        ceps[index] = 0;

        iterationPass++;

        if ((indexes.size() == 0 && iterationPass < 100) || (indexes.size() > 0 && maxVal >= (this.minMagnitudeValueFactor * originalCeps[indexes.get(0)]))) {
            return extractHighestCeps(ceps, sampleRate, originalCeps, indexes, iterationPass);
        }

        return indexes;
    }
    
    /**
     * Takes the maximum over indexes 21 to length - 21 only and zeroes any value above it, which
     * can only occur in the 21 leading or 20 trailing entries; if no interior value is positive,
     * every positive value is zeroed.
     */
    private double[] filterVeryHighValues(double[] ceps) {
        double[] newCeps = new double[ceps.length];
        
        double maxValue = 0.0;
        for (int i = 0; i < ceps.length; i++) {
            if (i > 20 && i < ceps.length - 20 && ceps[i] > maxValue) {
                maxValue = ceps[i];
            }
        }
        
        for (int i = 0; i < ceps.length; i++) {
            newCeps[i] = ceps[i] > maxValue ? 0 : ceps[i];
        }
        
        return newCeps;
    }
}
