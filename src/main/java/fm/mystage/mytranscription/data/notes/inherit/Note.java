/*
 * Contract for a note: its frequency and harmonic series, its next/last and octave neighbours in
 * the registry, and two settable values, minMagnitude and minCep.
 */
package fm.mystage.mytranscription.data.notes.inherit;

import java.util.List;

public interface Note {

    int getLevel();

    void setNextNote(Note nextNote);

    Note getNextNote();

    Note getLastNote();

    void setLastNote(Note lastNote);

    Note getNextOctave();

    void setNextOctave(Note nextNote);

    Note getLastOctave();

    void setLastOctave(Note lastNote);

    String getName();

    double getFrequency();

    double getFirstOvertone();

    double getSecondOvertone();

    double[] getFrequencies();

    String getFullName();

    boolean isOvertone(Note note);

    boolean isOvertone(double frequency);

    List<Note> getLowerFrequencyNotes();

    double getMinMagnitude();

    void setMinMagnitude(double minMagnitude);

    double getMinCep();

    void setMinCep(double minCep);
}
