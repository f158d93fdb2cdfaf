/*
 * Holds a noise profile made of disabled notes, a magnitude and an average volume. One shared
 * instance is kept in a static field that callers set and read.
 */
package fm.mystage.mytranscription.data;

import fm.mystage.mytranscription.data.fft.Magnitude;
import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.util.ArrayList;
import java.util.List;

public class Noise {

    /**
     * Null until setNoise is called, so getNoise returns null before then.
     */
    private static Noise noise;

    private List<Note> disabledNotes = new ArrayList<>();
    private Magnitude magnitude = null;
    private double averageVolume = 0d;

    public List<Note> getDisabledNotes() {
        return disabledNotes;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show here.
     */
    public void setDisabledNotes(List<Note> disabledNotes) {
        this.disabledNotes = disabledNotes;
    }

    public Magnitude getMagnitude() {
        return magnitude;
    }

    public void setMagnitude(Magnitude magnitude) {
        this.magnitude = magnitude;
    }

    public static Noise getNoise() {
        return noise;
    }

    public static void setNoise(Noise noise) {
        Noise.noise = noise;
    }

    public double getAverageVolume() {
        return averageVolume;
    }

    public void setAverageVolume(double averageVolume) {
        this.averageVolume = averageVolume;
    }
}
