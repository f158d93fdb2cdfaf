/*
 * Detects notes in an audio frame by FFT and returns them as ranked FrequencyMatch entries inside
 * an AnalyzeResult. Control runs analyze → extractBestFrequencyMatches → findBestMatches, which
 * builds the frame samples and transforms them with Commons Math. It then continues through
 * extractMagnitudes (noise and frequency-range filter), filterMagnitudes (loudness relative to a
 * reference peak) and calcMatches (weighted scoring against every note's overtones). After that
 * come filterMatches, findBestMatchingNotes and analyzeFreuqencyMatches, which prune and rank the
 * scored notes. One analyzer per Instances value lives in a static map and reads its thresholds
 * from Settings for the current detection level. Transform caches are per instance, the
 * analyze-result cache is static and shared, and all three are used only while useCache is set and
 * are invalidated through static release flags.
 */
package fm.mystage.mytranscription.core.analyzers;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.config.Mode;
import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.AnalyzeResult;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.mytranscription.data.FFTExport;
import fm.mystage.mytranscription.data.FFTResult;
import fm.mystage.mytranscription.data.Noise;
import fm.mystage.mytranscription.data.NoteDetection;
import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.mytranscription.data.fft.FrequencyMatch;
import fm.mystage.mytranscription.data.fft.Magnitude;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.util.FrequencyMatchComparator;
import fm.mystage.mytranscription.util.MagnitudeComparator;
import fm.mystage.mytranscription.util.Misc;
import fm.mystage.mytranscription.util.SampleModifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class FFTAnalyzer extends AbstractAnalyzer{

    /**
     * Starting weight level for a magnitude's first overtone comparison, taken from
     * OVERTONE_LEVELS; calcMatches scales it and lowers it overtone by overtone.
     */
    private int frequencies;
    private float matchResultsFactor;
    private int maxMatchResults;
    private int frequencyLevelDescendingValue;
    private int minFrequencyLevelFactor;
    private float frequencyTolerance;
    private int maxMagnitudeRequiredOvertoneMatches;
    private float maxMagnitudeValueFactor;
    private float magnitudeValueFilterFactor;
    private int upperFreqLimit;
    private int lowerFreqLimit;
    private boolean noiseMagnitudeFilter;
    private float noiseMagnitudeFilterFactor;
    private int bins;
    private boolean multifiedFrequencyLevelFactor;
    private float frequencyLevelDescendingFactor;

    /**
     * Per-instance forward transform cache; it is filled only by the cached path of
     * processFourierTransformation.
     */
    private Complex[] cachedTransformations = null;
    private Complex[] cachedInverseTransformations = null;

    /**
     * Static, so one cached result is shared by every analyzer instance, not kept per instance.
     */
    private static AnalyzeResult cachedAnalyzeResult;
    private static boolean releaseCachedInverseTransformations;
    private static boolean releaseCachedTransformations;
    private static boolean releaseCachedAnalyzeResult;

    /**
     * Filled by the static block below with one analyzer per Instances value; getInstance reads
     * from it.
     */
    public static Map<Instances, FFTAnalyzer> instances = new HashMap<>();
    private static boolean useCache;
    private DetectionLevel detectionLevel;


    static {
        // Each constructor call runs configure, so every instance starts with the settings of the
        // detection level active at class load.
        for (Instances instance : Instances.values()) {
            instances.put(instance, new FFTAnalyzer(instance));
        }
    }

    public FFTAnalyzer(Instances instance) {
        super(instance);
        configure();
    }

    public static FFTAnalyzer getInstance(Instances instance){
        FFTAnalyzer analyzer = instances.get(instance);
        // Reconfigures lazily: settings are reread only when the global detection level differs
        // from the one this instance was last configured with.
        if(Settings.getDetectionLevel() != analyzer.detectionLevel){
            analyzer.configure();
        }
        return analyzer;
    }

    public void configure(){
        detectionLevel = Settings.getDetectionLevel();
        frequencyTolerance = getFloatSetting("FFT.FREQUENCY_TOLERANCE");
        maxMagnitudeValueFactor = getFloatSetting("FFT.MAX_MAGNITUDE_VALUE_FACTOR");
        magnitudeValueFilterFactor = getFloatSetting("FFT.MAX_MAGNITUDE_VALUE_FILTER_FACTOR");
        maxMagnitudeRequiredOvertoneMatches = getIntSetting("FFT.MAX_MAGNITUD_REQUIRED_OVERTONE_MATCHES");
        multifiedFrequencyLevelFactor = getBooleanSetting("MULTIFIED_FREQUENCY_LEVEL_FACTOR");
        frequencyLevelDescendingValue = getIntSetting("FFT.FREQUENCY_LEVEL_DESCENDING_VALUE");
        minFrequencyLevelFactor = getIntSetting("FFT.MIN_FREQUENCY_LEVEL_FACTOR");
        maxMatchResults = getIntSetting("FFT.MAX_MATCH_RESULTS");
        frequencies = Settings.getInt("OVERTONE_LEVELS");
        upperFreqLimit = getIntSetting("UPPER_FREQ_LIMIT");
        lowerFreqLimit = getIntSetting("LOWER_FREQ_LIMIT");
        matchResultsFactor = getFloatSetting("FFT.MATCH_RESULTS_FACTOR");
        noiseMagnitudeFilter = getBooleanSetting("NOISE_MAGNITUDE_FILTER");
        noiseMagnitudeFilterFactor = getFloatSetting("NOISE_MAGNITUDE_FILTER_FACTOR");
        frequencyLevelDescendingFactor = getFloatSetting("FFT.FREQUENCY_LEVEL_DESCENDING_FACTOR");
        bins = getIntSetting("BINS");
    }

    public AnalyzeResult analyze(AudioData audioData, int offsetSamples, double[] frameSamples){
        // With caching on, the first result is returned for any later input, whatever audio or
        // offset is passed, until a release call sets the flag.
        if(!useCache || cachedAnalyzeResult == null || releaseCachedAnalyzeResult){
            AnalyzeResult analyzeResult = (analyzeFreuqencyMatches(
                    extractBestFrequencyMatches(audioData, offsetSamples, bins, frameSamples)));
            cachedAnalyzeResult = analyzeResult;
            releaseCachedAnalyzeResult = false;
            return analyzeResult;
        }
        return cachedAnalyzeResult;
    }

    /**
     * Copies the matches into a fresh FFT result, then drops every entry scoring notably below the
     * best one. An empty list yields an empty result.
     */
    public AnalyzeResult analyzeFreuqencyMatches(List<FrequencyMatch> fftMatches){
        AnalyzeResult analyzeResult = new AnalyzeResult(AnalyzeResult.Origin.FFT);
        if(fftMatches.size() > 0) {
            for(FrequencyMatch fftMatch : fftMatches) {
                analyzeResult.getFrequencyMatches().add(fftMatch);
            }
        }
        // Get best match
        FrequencyMatch bestMatch = null;
        for(FrequencyMatch fftMatch : analyzeResult.getFrequencyMatches()){
            // Strict comparison, so on a tie the earliest entry stays the best.
            if(bestMatch == null || fftMatch.matches > bestMatch.matches){
                bestMatch = fftMatch;
            }
        }
        // Remove all match results with notable less matches than best
        if(bestMatch != null) {
            int bestMatches = bestMatch.matches;
            Iterator<FrequencyMatch> fftMatchesListIterator = analyzeResult.getFrequencyMatches().iterator();
            while (fftMatchesListIterator.hasNext()) {
                FrequencyMatch fftMatch = fftMatchesListIterator.next();
                // Example: with matchResultsFactor 0.5 and a best score of 1000, every entry under
                // 500 is removed; the best entry itself always survives.
                if (fftMatch.matches < bestMatches * matchResultsFactor) {
                    fftMatchesListIterator.remove();
                }
            }
        }
        return analyzeResult;
    }

    /**
     * Exports the raw uncached spectrum of one frame as JSON, named after the note of the first
     * detection, so detections must not be empty. The samples are prepared the same way as in
     * findBestMatches without a training sample.
     */
    public void writeFFTData(AudioData audioData, int offsetSamples, List<NoteDetection> detections) {
        double[] frameSamples = SampleModifier.extractMultifiedFramesToTransformSimple(offsetSamples, audioData.getSampleRate(), audioData.getAudioData(), bins);
        frameSamples = SampleModifier.smoothPeaks(frameSamples);
        frameSamples = SampleModifier.zeroPad(frameSamples);
        Complex[] fft = processFourierTransformation(frameSamples, false);
        FFTExport fftExport = new FFTExport();
        fftExport.setNote(detections.get(0).getNote().getFullName());
        for(Complex complex : fft) {
            FFTResult fftResult = new FFTResult();
            fftResult.setReal(complex.getReal());
            fftResult.setImaginary(complex.getImaginary());
            fftExport.getFftResultList().add(fftResult);
        }
        Misc.writeJSON(fftExport, fftExport.getNote());
    }

    /**
     * Merges the ranked matches by note, adding the scores of repeated notes into the first match
     * object seen, and ranks the merged set again.
     */
    private List<FrequencyMatch> extractBestFrequencyMatches(AudioData audioData, int offsetSamples, int bins, double[] trainingSample){
        Map<Note, FrequencyMatch> bestNoteFrequencies = new HashMap<>();
        List<FrequencyMatch> bestMatches = findBestMatches(audioData, offsetSamples, bins, trainingSample);
        for(FrequencyMatch fftMatch : bestMatches) {

            if(bestNoteFrequencies.get(fftMatch.note) == null){
                bestNoteFrequencies.put(fftMatch.note, fftMatch);
            }else{
                // Adds into the FrequencyMatch taken from bestMatches, so that object's score is
                // changed in place.
                bestNoteFrequencies.get(fftMatch.note).matches += fftMatch.matches;
            }
        }
        return findBestMatchingNotes(bestNoteFrequencies);
    }

    private List<FrequencyMatch> findBestMatches(AudioData audioData, int offsetSamples, int bins, double[] trainingSample) {
        float sampleRate = audioData.getSampleRate();
        List<Magnitude> magnitudes = new ArrayList<>();
        // Without a training sample, the frame is cut from the audio data at offsetSamples and
        // then smoothed and zero-padded. A training sample is only downsampled and skips both
        // steps.
        double[] frameSamples = trainingSample == null ? SampleModifier.extractMultifiedFramesToTransformSimple(offsetSamples, sampleRate, audioData.getAudioData(), bins) : SampleModifier.downsample(trainingSample);
        if(trainingSample == null){
            frameSamples = SampleModifier.smoothPeaks(frameSamples);
            frameSamples = SampleModifier.zeroPad(frameSamples);
        }
        boolean cachedTransformation = false;
        // Always false here, so each analysis runs a fresh transform and never reads or writes
        // cachedTransformations.
        Complex[] resultComplex = processFourierTransformation(frameSamples, cachedTransformation);
        // A bins argument of 1 makes each spectrum index map to index * sampleRate / array length
        // in extractMagnitudes.
        List<Magnitude> magnitudesAll = extractMagnitudes(resultComplex, sampleRate, 1);
        magnitudes.addAll(filterMagnitudes(magnitudesAll));
        return findBestMatches(sampleRate, magnitudes);
    }

    public List<FrequencyMatch> findBestMatches(float sampleRate, List<Magnitude> magnitudes){
        Map<Note, FrequencyMatch> fftMatches = calcMatches(magnitudes, sampleRate);
        return findBestMatchingNotes(fftMatches);
    }

    /**
     * Keeps notes whose overtones match in an unbroken run from the first listed frequency, ranks
     * them with FrequencyMatchComparator and keeps at most maxMatchResults.
     */
    public List<FrequencyMatch> findBestMatchingNotes(Map<Note, FrequencyMatch> fftMatches){
        ///Scan for best full overtone matches
        List<FrequencyMatch> _fftMatches = new ArrayList<>();
        for (FrequencyMatch fftMatch : fftMatches.values()) {
            int overToneMatches = 0;
            for (double overTone : fftMatch.note.getFrequencies()) {
                // Counting stops at the first unmatched overtone. A note matching overtones 1–4
                // and 6 scores 4 and is dropped, because more than 4, meaning five leading
                // overtones, is required.
                if (fftMatch.overToneMatch.get(overTone)) {
                    overToneMatches++;
                } else {
                    break;
                }
            }
            if (overToneMatches > 4) {
                _fftMatches.add(fftMatch);
            }
        }
        Collections.sort(_fftMatches, new FrequencyMatchComparator());
        int t = 0;
        Iterator<FrequencyMatch> _fftMatchesIterator = _fftMatches.iterator();
        while (_fftMatchesIterator.hasNext()) {
            t++;
            _fftMatchesIterator.next();
            // Only the first maxMatchResults sorted entries survive.
            if (t > maxMatchResults) {
                _fftMatchesIterator.remove();
            }
        }
        return _fftMatches;
    }

    /**
     * Scores every note against every magnitude. Each magnitude adds a weight to a note whenever
     * it lies within frequencyTolerance of one of the note's overtones, and the weight falls from
     * one overtone to the next. In instrument-detection mode this is handed to the variant below.
     */
    public Map<Note, FrequencyMatch> calcMatches(List<Magnitude> generalMagnitudes, float sampleRate){
        if(Settings.is(Mode.INSTRUMENT_DETECTION)){
            return calcMatches_DEV_INSTRUMENT_DETECTION(generalMagnitudes, sampleRate);
        }
        int loudestMagnitudeRatio = 1;
        Map<Note, FrequencyMatch> fftMatches = FrequencyMatch.getFrequencyMatchesMap();
        if(generalMagnitudes.size() > 0) {
            // The first entry's value is the reference against which every weight is scaled, so
            // weights are relative to whatever magnitude the list begins with.
            double maxMagnitudeValue =  generalMagnitudes.get(0).value;

            int magnitudesOverallSize = generalMagnitudes.size();
            // Calc each Magnitude
            for(Magnitude magnitude : generalMagnitudes) {

                double magnitudeFrequencyHz = magnitude.frequency;

                // Compare magnitude with notes
                for(Note note : Notes.INSTANCES.values()) {
                    int frequencyLevel = frequencies;

                    // The chord-detection instance skips the frequency scaling below and the
                    // per-note minimum-magnitude check, so quiet and low peaks still count toward
                    // chords.
                    if(instances.get(Instances.CHORD_DETECTION) == this) {
                        if(multifiedFrequencyLevelFactor) {
                            frequencyLevel *= frequencyLevelDescendingValue;
                        }
                    }else{
                        if(multifiedFrequencyLevelFactor) {
                            frequencyLevel *= frequencyLevelDescendingValue;
                        }
                        // Scales the level by frequency in steps of 50 Hz. Example: 440 Hz gives
                        // (int)8.8 = 8, while anything under 50 Hz gives 0, which zeroes this
                        // magnitude's weight for the first overtone.
                        frequencyLevel *= (int) (100 * magnitudeFrequencyHz / 5000);
                    }

                    /// Compare magnitude with note overtones
                    for (double noteFrequencyHz : note.getFrequencies()) {

                        // Example: 20 magnitudes, level 400 and a value half the reference give 20
                        // * 1 * 400 * 0.5 = 4000.
                        int magnitudeWeight = (int) (magnitudesOverallSize * loudestMagnitudeRatio * frequencyLevel * magnitude.value / maxMagnitudeValue);

                        if (magnitudeFrequencyHz > noteFrequencyHz - frequencyTolerance && magnitudeFrequencyHz < noteFrequencyHz + frequencyTolerance) {
                            if(instances.get(Instances.CHORD_DETECTION) != this) {
                                if (magnitude.value < note.getMinMagnitude() ) {
                                    // A matching but too quiet magnitude ends the overtone loop
                                    // for this note, so it is not compared with that note's higher
                                    // overtones either.
                                    break;
                                }
                            }

                            fftMatches.get(note).overToneMatch.put(noteFrequencyHz, true);
                            fftMatches.get(note).incrementMatches(magnitudeWeight);
                            // Assign strongest magnitude
                            if (fftMatches.get(note).magnitude == null || magnitude.value > fftMatches.get(note).magnitude.value) {
                                fftMatches.get(note).magnitude = magnitude;
                            }
                        }
                        //Numbers too low, scale in non lineare way
                        frequencyLevel = (int)((frequencyLevel - frequencyLevelDescendingValue) / frequencyLevelDescendingFactor) > minFrequencyLevelFactor ? (int)((frequencyLevel - frequencyLevelDescendingValue) / frequencyLevelDescendingFactor) : minFrequencyLevelFactor;
                    }
                }
            }
        }
        return filterMatches(fftMatches);
    }

    /**
     * Instrument-detection scoring, used for every instance. It uses a coarser frequency factor,
     * lowers the level linearly, keeps the last matching magnitude rather than the strongest, and
     * prints each matched peak to standard output sorted by MagnitudeComparator.
     */
    private Map<Note, FrequencyMatch> calcMatches_DEV_INSTRUMENT_DETECTION(List<Magnitude> magnitudes, float sampleRate){
        System.out.println(); System.out.println(); System.out.println(); System.out.println(); System.out.println();
        int loudestMagnitudeRatio = 1;
        Map<Double, Magnitude> peaks = new HashMap<>();
        Map<Note, FrequencyMatch> fftMatches = FrequencyMatch.getFrequencyMatchesMap();
        if(magnitudes.size() > 0) {
            double maxMagnitudeValue =  magnitudes.get(0).value;
            int magnitudesOverallSize = magnitudes.size();
            // Calc each Magnitude
            for(Magnitude magnitude : magnitudes) {
                double magnitudeFrequencyHz = magnitude.frequency;

                // Compare magnitude with notes
                for(Note note : Notes.INSTANCES.values()) {
                    int frequencyLevel = frequencies;

                        if(multifiedFrequencyLevelFactor) {
                            frequencyLevel *= frequencyLevelDescendingValue;
                        }
                   // Factor of 10 rather than 100: a 440 Hz magnitude gives (int)0.88 = 0, so
                   // every magnitude under 500 Hz starts at level 0.
                   frequencyLevel *= (int) (10 * magnitudeFrequencyHz / 5000);

                    /// Compare magnitude with note overtones
                    for (double noteFrequencyHz : note.getFrequencies()) {

                        int magnitudeWeight = (int) (magnitudesOverallSize * loudestMagnitudeRatio * frequencyLevel * magnitude.value / maxMagnitudeValue);

                        if (magnitudeFrequencyHz > noteFrequencyHz - frequencyTolerance && magnitudeFrequencyHz < noteFrequencyHz + frequencyTolerance) {
                            // Each matched magnitude is recorded once. A second magnitude with the
                            // same frequency is stored under frequency + 0.1 so it does not
                            // replace the first in the map.
                            if(!peaks.containsValue(magnitude)){
                                if(!peaks.containsKey(magnitude.frequency)) {
                                    peaks.put(magnitude.frequency, magnitude);
                                }else{
                                    peaks.put(magnitude.frequency + 0.1, magnitude);
                                }
                            }
                            fftMatches.get(note).overToneMatch.put(noteFrequencyHz, true);
                            // Adds the weight one increment at a time; a zero or negative weight
                            // adds nothing.
                            while(magnitudeWeight > 0){
                                fftMatches.get(note).incrementMatches();
                                magnitudeWeight--;
                            }
                            // Assign last matching magnitude
                             fftMatches.get(note).magnitude = magnitude;
                        }
                        // Lower the level linearly for the next overtone
                        int frequencyLevelLow = frequencyLevel - frequencyLevelDescendingValue;
                        int frequencyLevelLowMin = minFrequencyLevelFactor;
                        // Example: level 50, descending value 10 and minimum 5 give 40, 30, 20,
                        // 10, then 5 for every later overtone.
                        if(frequencyLevelLow > frequencyLevelLowMin){
                            frequencyLevel = frequencyLevelLow;
                        }else{
                            frequencyLevel = frequencyLevelLowMin;
                        }
                    }
                }
            }
        }
        // Copy collected peaks for sorted output
        List<Magnitude> magnitudeList = new ArrayList<>();
        for(Map.Entry<Double, Magnitude> entry : peaks.entrySet()){
            Magnitude m = new Magnitude();
            m.value = entry.getValue().value;
            m.frequency = entry.getValue().frequency;
            m.phase = entry.getValue().phase;
            magnitudeList.add(m);
        }
        Collections.sort(magnitudeList, new MagnitudeComparator());
        for(Magnitude magnitude : magnitudeList) {
             System.out.println( magnitude.frequency + " / " + magnitude.value + " / " + magnitude.phase);
        }

        System.out.println(); System.out.println();System.out.println();System.out.println();System.out.println();
        return filterMatches(fftMatches);
    }

    /**
     * Keeps only notes that received some magnitude, whose first listed frequency matched, and
     * whose stored magnitude is strictly above the note's minimum. A value exactly at the minimum
     * passes calcMatches but is dropped here.
     */
    private Map<Note, FrequencyMatch> filterMatches(Map<Note, FrequencyMatch> fftMatches) {
        Map<Note, FrequencyMatch> _fftMatches = FrequencyMatch.getFrequencyMatchesMap();
        for(FrequencyMatch fftMatch : fftMatches.values()) {
            if(fftMatch.magnitude == null){
                continue;
            }
            double[] overtones = fftMatch.note.getFrequencies();
            if(overtones.length > 0) {
                double mainOvertone = overtones[0];
                if (fftMatch.overToneMatch.get(mainOvertone) && fftMatch.magnitude.value > fftMatch.note.getMinMagnitude()) {
                    _fftMatches.put(fftMatch.note, fftMatch);
                }
            }
        }
        return _fftMatches;
    }


    // Extract result magnitudes from complex array
    public List<Magnitude> extractMagnitudes(Complex[] complexArray, float sampleRate, int bins){
        List<Magnitude> magnitudes = new ArrayList<>();
        int i = 0;
        for(Complex complex : complexArray) {
            double real = complex.getReal();
            double imaginary = complex.getImaginary();
            double magnitudeValue = Math.sqrt(real * real + imaginary * imaginary);
            // Example: sampleRate 44100, an array of 8192 values and bins 1 put index 100 at 100 *
            // 44100 / 8192 ≈ 538.3 Hz.
            double magnitudeFrequency = i * sampleRate / complexArray.length / bins;
            double magnitudePhase = Math.atan2(complex.getImaginary(),complex.getReal());
            i++;
            // Skip magnitudes not above the scaled noise level
            if(noiseMagnitudeFilter && Noise.getNoise() != null && Noise.getNoise().getMagnitude() != null && magnitudeValue <= Noise.getNoise().getMagnitude().value * noiseMagnitudeFilterFactor) {
              continue;
            }
            // Filter out upper and lower frequencies
            if(magnitudeFrequency < upperFreqLimit && magnitudeFrequency > lowerFreqLimit) {
                Magnitude magnitude = new Magnitude();
                magnitude.value = magnitudeValue;
                // i has already been incremented, so the array position is i - 1.
                magnitude.index = i - 1;
                magnitude.frequency = magnitudeFrequency;
                magnitude.phase = magnitudePhase*180/Math.PI;
                magnitudes.add(magnitude);
            }
        }
        return magnitudes;
    }

    /**
     * Sorts the caller's list in place. It then marks the reference peak and keeps the leading run
     * of magnitudes whose values are at least reference * magnitudeValueFilterFactor, and returns
     * an empty list when no reference peak qualifies.
     */
    public List<Magnitude> filterMagnitudes(List<Magnitude> magnitudes) {
        List<Magnitude> strongestMagnitudes = new ArrayList<>();
        Collections.sort(magnitudes, new MagnitudeComparator());
        Magnitude maxMagnitude = findMaxMagnitude(magnitudes);
        if(maxMagnitude == null){
            return strongestMagnitudes;
        }
        // The reference need not be the first entry: louder entries before it stay in the result,
        // since they also clear the threshold.
        maxMagnitude.maxMagnitude = true;
        for(Magnitude magnitude : magnitudes) {
            if(magnitude.value < maxMagnitude.value * magnitudeValueFilterFactor) {
                break;
            }
            strongestMagnitudes.add(magnitude);
        }
        return strongestMagnitudes;
    }

    /**
     * Returns the first magnitude, in list order, that lies near some note's base frequency and is
     * backed by enough matching overtones of that note. The labelled break leaves both loops at
     * once, and null means nothing qualified.
     */
    public Magnitude findMaxMagnitude(List<Magnitude> magnitudes){
        Magnitude magnitudeMax = null;
        magnitudes:
        for(Magnitude _magnitude : magnitudes) {
            for(Note note : Notes.INSTANCES.values()) {
                if(_magnitude.frequency > note.getFrequency() - (frequencyTolerance)
                        && _magnitude.frequency < note.getFrequency() + (frequencyTolerance) ) {
                    int overtoneMatches = calcMatchingOvertones(magnitudes, _magnitude, note);
                    if(overtoneMatches >= maxMagnitudeRequiredOvertoneMatches) {
                        magnitudeMax = _magnitude;
                        break magnitudes;
                    }
                }
            }
        }
        return magnitudeMax;
    }



    //Necessary only for max magnitude analyzation
    private int calcMatchingOvertones(List<Magnitude> magnitudes, Magnitude magnitude, Note note){
        List<Magnitude> _magnitudes = new ArrayList<>();
        _magnitudes.addAll(magnitudes);
        // Removes the candidate so it cannot count as its own overtone.
        _magnitudes.remove(magnitude);
        int matchingOvertones = 0;
        Map<Double, Boolean> noteFrequenciesHashtable = new HashMap<>();
        for(int i=1;i <= maxMagnitudeRequiredOvertoneMatches;i++) {
            noteFrequenciesHashtable.put(note.getFrequencies()[i], false);
        }
        for(Magnitude magnitude2 : _magnitudes) {
            // Stops at the first magnitude below the candidate scaled by maxMagnitudeValueFactor,
            // so only the leading, louder part of the list is checked.
            if(magnitude2.value < magnitude.value * maxMagnitudeValueFactor) {
                break;
            }
            for(double noteFrequency : note.getFrequencies()) {
                if(magnitude2.frequency > noteFrequency - (frequencyTolerance)
                        && magnitude2.frequency < noteFrequency + (frequencyTolerance)
                        && noteFrequenciesHashtable.containsKey(noteFrequency)) {
                    // The count grows for each matching pair rather than each distinct overtone,
                    // so two magnitudes near the same overtone add two.
                    noteFrequenciesHashtable.put(noteFrequency, true);
                    matchingOvertones ++;
                    // Returns as soon as every tracked overtone has been seen at least once.
                    if(!noteFrequenciesHashtable.containsValue(false)) {
                        return matchingOvertones;
                    }
                }
            }
            if(!noteFrequenciesHashtable.containsValue(false)) {
                break;
            }
        }
        return matchingOvertones;
    }

    /**
     * Convenience overload that always goes through the instance cache.
     */
    public Complex[] processFourierTransformation(double[] padded){
        return processFourierTransformation(padded, true);
    }

    /**
     * Forward transform with standard normalization. Commons Math rejects input whose length is
     * not a power of two. With cached true and caching on, the stored array is returned for any
     * input until the release flag is set.
     */
    public Complex[] processFourierTransformation(double[] padded, boolean cached){
        if(cached){
            if(!useCache || cachedTransformations == null || releaseCachedTransformations){
                FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
                Complex[] result = transformer.transform(padded, TransformType.FORWARD);
                cachedTransformations =  result;
                releaseCachedTransformations = false;
            }
            return cachedTransformations;
        }
        // The uncached path neither reads nor replaces cachedTransformations.
        return new FastFourierTransformer(DftNormalization.STANDARD).transform(padded, TransformType.FORWARD);
    }

    /**
     * Both inverse overloads share cachedInverseTransformations, so a result cached from one
     * overload is returned by the other.
     */
    public Complex[] processInverseFourierTransformation(double[] padded){
        if(!useCache || cachedInverseTransformations == null || releaseCachedInverseTransformations){
            FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
            Complex[] result = transformer.transform(padded, TransformType.INVERSE);
            cachedInverseTransformations =   result;
            releaseCachedInverseTransformations = false;
        }
        return cachedInverseTransformations;
    }

    /**
     * Same caching rules as the overload above, applied to complex input.
     */
    public Complex[] processInverseFourierTransformation(Complex[] complexes){
        if(!useCache || cachedInverseTransformations == null || releaseCachedInverseTransformations){
            FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
            Complex[] result =  transformer.transform(complexes, TransformType.INVERSE);
            cachedInverseTransformations =  result;
            releaseCachedInverseTransformations = false;
        }
        return cachedInverseTransformations;
    }

    /**
     * These flags are static, and the first instance that recomputes clears them. One release call
     * therefore refreshes that instance's per-instance transform cache only.
     */
    public static void releaseCachedAnalyzeResult(){
        releaseCachedAnalyzeResult = true;
    }

    public static void releaseCachedTransformations(){
        releaseCachedTransformations = true;
    }

    public static void releaseCachedInverseTransformations(){
        releaseCachedInverseTransformations = true;
    }

    /**
     * Marks all three caches stale at once; each is recomputed on its next use.
     */
    public static void releaseCache(){
        releaseCachedInverseTransformations = true;
        releaseCachedTransformations = true;
        releaseCachedAnalyzeResult = true;
    }
}
