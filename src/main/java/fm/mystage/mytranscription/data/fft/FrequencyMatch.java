/*
 * Keeps a per-note tally used while matching detected frequencies to notes: a match count, a hit
 * flag for each frequency of the note, a magnitude and a cep value.
 */
package fm.mystage.mytranscription.data.fft;

import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.util.HashMap;
import java.util.Map;

public class FrequencyMatch {
    public Note note;
    public int matches = 0;
    public Map<Double, Boolean> overToneMatch = new HashMap<>();

    public Magnitude magnitude;
    public double cep = 0;

    /**
     * Builds a fresh map with one entry for each note in Notes.INSTANCES, with every frequency
     * from getFrequencies marked false. Repeated frequencies share one key.
     */
    public static Map<Note, FrequencyMatch> getFrequencyMatchesMap() {
        Map<Note, FrequencyMatch> targetFrequencies = new HashMap<>();
        for (Note note : Notes.INSTANCES.values()) {
            FrequencyMatch freqMatch = new FrequencyMatch();
            freqMatch.note = note;

            for (double freq : note.getFrequencies()) {
                freqMatch.overToneMatch.put(freq, false);
            }

            targetFrequencies.put(note, freqMatch);
        }

        return targetFrequencies;
    }

    public void incrementMatches () {
        this.matches++;
    }

    public void incrementMatches (int val) {
        this.matches += val;
    }
}
