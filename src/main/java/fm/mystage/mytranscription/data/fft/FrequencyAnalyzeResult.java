/*
 * Holds the note found by a frequency analysis, and counts as a chord whenever no note is set, so
 * a fresh result reports isChord as true.
 */
package fm.mystage.mytranscription.data.fft;

import fm.mystage.mytranscription.data.inherit.AnalyzeResult;
import fm.mystage.mytranscription.data.notes.inherit.Note;

public class FrequencyAnalyzeResult implements AnalyzeResult {

    boolean chord = false;
    private Note note;

    public boolean isChord() {
        return note == null;
    }

    public Note getNote() {
        return note;
    }

    public void setNote(Note note) {
        this.note = note;
    }
}
