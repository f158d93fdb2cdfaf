/*
 * Holds a note's frequency data and its links to neighbouring notes. The constructor turns a base
 * frequency into the frequency for the given level and collects the same-name, lower-level notes
 * already in Notes.INSTANCES. Notes.addInstance then sets the next/last note and octave links.
 * getFrequencies builds the harmonic series that isOvertone matches against, while minMagnitude
 * and minCep are plain settable values that start at zero.
 */
package fm.mystage.mytranscription.data.notes.inherit;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.notes.Notes;

import java.util.ArrayList;
import java.util.List;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@id")
public abstract class AbstractNote implements Note {
    /**
     * Read once when the class loads; it sets the length of the getFrequencies array. A value of 0
     * makes isOvertone always false, and a negative value makes getFrequencies throw
     * NegativeArraySizeException.
     */
    private static int overtoneLevels = Settings.getInt("OVERTONE_LEVELS");

    private double frequency;
    private String name;
    private int level;
    List<Note> lowerFrequencyNotes = new ArrayList<>();
    private double minMagnitude = 0;
    private double minCep = 0;
    private Note lastNote;
    private Note nextNote;
    private Note lastOctave;
    private Note nextOctave;

    public AbstractNote(double frequency, String name, int level) {
        this.frequency = calcFrequenzyByLevel(frequency, level, 1);
        this.name = name;
        this.level = level;
        // Levels 0 and 1 keep an empty list. For example, level 3 collects levels 0 to 2 of its
        // name, but only those already registered.
        if (level > 1) {
            for (Note note : Notes.INSTANCES.values()) {
                if (note.getName().equals(name) && note.getLevel() < level) {
                    lowerFrequencyNotes.add(note);
                }
            }
        }
    }

    /**
     * Doubles the frequency once for each level above 1, leaves level 1 and negative levels
     * unchanged, and multiplies level 0 by 0.75. For example, E at level 3 gives 82.4 → 164.8 →
     * 329.6.
     */
    private static double calcFrequenzyByLevel(double frequency, int level, int step) {
        if (level == 0) {
            frequency = frequency * 0.75;
        } else if (level > step) {
            frequency = calcFrequenzyByLevel(frequency * 2D, level, step + 1);
        }
        return frequency;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public double getFrequency() {
        return frequency;
    }

    /**
     * Uses the stored frequency, which at level 0 includes the 0.75 factor, unlike getFrequencies.
     */
    public double getFirstOvertone() {
        return frequency * 2;
    }

    public double getSecondOvertone() {
        return frequency * 3;
    }

    /**
     * Matches the Notes.INSTANCES keys, such as "GisAs2".
     */
    public String getFullName() {
        return this.name + this.level;
    }

    @Override
    public boolean isOvertone(Note note) {
        return isOvertone(note.getFrequency());
    }

    /**
     * Compares doubles for exact equality, and the value must be above this note's frequency. For
     * example, A1 (110) counts A2 (220) as an overtone. At level 0, the first entry (the unscaled
     * base) also counts, because it exceeds the scaled frequency.
     */
    @Override
    public boolean isOvertone(double over) {
        for (double d : getFrequencies()) {
            if (d == over
                    && over > frequency) {
                return true;
            }
        }
        return false;
    }

    @Override
    public double[] getFrequencies() {
        int length = AbstractNote.overtoneLevels;
        double[] returns = new double[length];
        for (int i = 0; i < length; i++) {
            double freq = getFrequency();
            // Dividing by 0.75 undoes the level-zero scaling, so the series starts from the base
            // frequency.
            if (level == 0) {
                freq = freq / 0.75;
            }
            returns[i] = freq * (i + 1);
        }
        return returns;
    }

    @Override
    public List<Note> getLowerFrequencyNotes() {
        return lowerFrequencyNotes;
    }

    @Override
    public void setNextNote(Note note) {
        this.nextNote = note;
    }

    @Override
    public Note getNextNote() {
        return this.nextNote;
    }

    @Override
    public void setLastNote(Note note) {
        this.lastNote = note;
    }

    @Override
    public Note getLastNote() {
        return this.lastNote;
    }

    @Override
    public Note getLastOctave() {
        return lastOctave;
    }

    @Override
    public void setLastOctave(Note note) {
        this.lastOctave = note;
    }

    @Override
    public Note getNextOctave() {
        return nextOctave;
    }

    @Override
    public void setNextOctave(Note nextOctave) {
        this.nextOctave = nextOctave;
    }

    @Override
    public double getMinMagnitude() {
        return minMagnitude;
    }

    @Override
    public void setMinMagnitude(double minMagnitude) {
        this.minMagnitude = minMagnitude;
    }

    @Override
    public double getMinCep() {
        return minCep;
    }

    @Override
    public void setMinCep(double minCep) {
        this.minCep = minCep;
    }

    /**
     * Leaves out the neighbour links, which point both ways and would make the string recurse
     * without end.
     */
    @Override
    public String toString() {
        return "AbstractNote{" +
                "frequency=" + frequency +
                ", name='" + name + '\'' +
                ", level=" + level +
                ", lowerFrequencyNotes=" + lowerFrequencyNotes +
                ", minMagnitude=" + minMagnitude +
                ", minCep=" + minCep +
                '}';
    }
}
