package fm.mystage.mytranscription.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes and chords detected at one attack (a sample index). Two detections are equal when
 * they share the attack, so a detection read back from JSON finds its original.
 */
public class Detection {

    private int attack;
    /**
     * Stays 0 until setDuration or setDurationByAttack is called.
     */
    private int duration = 0;
    private List<NoteDetection> noteDetections = new ArrayList<>();
    private List<ChordDetection> chordDetections = new ArrayList<>();

    public int getAttack() {
        return attack;
    }

    public void setAttack(int attack) {
        this.attack = attack;
    }

    /**
     * The length in samples, from this attack up to the later attack last passed to
     * setDurationByAttack.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setDurationByAttack(int attack) {
        // Counts samples from this attack to the given one, e.g. attack 1000 and a later attack
        // 5410 give 4410; an earlier attack gives a negative length.
        this.duration = attack - this.attack;
    }

    public List<NoteDetection> getNoteDetections() {
        return noteDetections;
    }

    public void setNoteDetections(List<NoteDetection> noteDetections) {
        this.noteDetections = noteDetections;
    }

    public List<ChordDetection> getChordDetections() {
        return chordDetections;
    }

    public void setChordDetections(List<ChordDetection> chordDetections) {
        this.chordDetections = chordDetections;
    }

    @Override
    public boolean equals(Object o) {
        // Only the attack is compared, so two detections with different notes at one attack are
        // equal; hashCode returns the attack to agree with this.
        return o instanceof Detection && ((Detection) o).attack == attack;
    }

    @Override
    public int hashCode() {
        return attack;
    }
}
