/*
 * Holds one detected note with a match percentage, per-note result arrays and state flags. The
 * Note-keyed forms are @JsonIgnore'd and mirrored by full-name forms, so JSON carries names. Each
 * getter builds its missing form from the other through Notes.INSTANCES or getFullName, once, and
 * caches it. Once the detection is final, its disabled flag can no longer change.
 */
package fm.mystage.mytranscription.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.util.HashMap;
import java.util.Map;

public class NoteDetection extends AbstractDetection {

    @JsonIgnore
    private Note note;
    private String noteName;
    private int matchPercentage;
    @JsonIgnore
    private Map<Note, Integer[]> results;
    private Map<String, Integer[]> resultsByNoteName;
    private boolean bestDetection = false;
    private boolean disabled = false;
    private Note originalDetection = null;
    private boolean isFinal = false;

    public NoteDetection() {
    }

    /**
     * Unlike setNote, this leaves noteName null, so getNoteName returns null until a setter runs.
     */
    public NoteDetection(Note note, int matchPercentage) {
        this.note = note;
        this.matchPercentage = matchPercentage;
    }

    public Note getNote() {
        if (note == null && noteName != null)
            note = Notes.INSTANCES.get(noteName);
        return note;
    }

    public void setNote(Note note) {
        this.note = note;
        // Full names are the keys that getNote later looks up in Notes.INSTANCES.
        setNoteName(note.getFullName());
    }

    public int getMatchPercentage() {
        return matchPercentage;
    }

    public void setMatchPercentage(int matchPercentage) {
        this.matchPercentage = matchPercentage;
    }

    public Map<Note, Integer[]> getResults() {
        // Built only while results is null, so later changes to resultsByNoteName are not
        // reflected.
        if (results == null && resultsByNoteName != null) {
            results = new HashMap<>();
            for (String notename : resultsByNoteName.keySet())
                results.put(Notes.INSTANCES.get(notename), resultsByNoteName.get(notename));
        }
        return results;
    }

    /**
     * Does not reset resultsByNoteName, so a name map that was already built keeps the old
     * contents.
     */
    public void setResults(Map<Note, Integer[]> results) {
        this.results = results;
    }

    public boolean isBestDetection() {
        return bestDetection;
    }

    public void setBestDetection(boolean bestDetection) {
        this.bestDetection = bestDetection;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        // Ignored once final, so setDisabled must be called before setFinal(true) to take effect.
        if (!isFinal)
            this.disabled = disabled;
    }

    public Note getOriginalDetection() {
        return originalDetection;
    }

    public void setOriginalDetection(Note originalDetection) {
        this.originalDetection = originalDetection;
    }

    public String getNoteName() {
        return noteName;
    }

    public void setNoteName(String noteName) {
        this.noteName = noteName;
    }

    public Map<String, Integer[]> getResultsByNoteName() {
        // Mirror of getResults: built once from the Note-keyed map using each note's full name.
        if (resultsByNoteName == null && results != null) {
            resultsByNoteName = new HashMap<>();
            for (Note note : results.keySet())
                resultsByNoteName.put(note.getFullName(), results.get(note));
        }
        return resultsByNoteName;
    }

    public void setResultsByNoteName(Map<String, Integer[]> resultsByNoteName) {
        this.resultsByNoteName = resultsByNoteName;
    }

    public boolean isFinal() {
        return isFinal;
    }

    /**
     * Setting this back to false lets setDisabled work again.
     */
    public void setFinal(boolean isFinal) {
        this.isFinal = isFinal;
    }

    @Override
    public String toString() {
        // Prints the note and results fields directly, so after JSON reading they show null until
        // their getters have run.
        return "NoteDetection [note=" + note + ", matchPercentage=" + matchPercentage + ", results=" + results + ", bestDetection=" + bestDetection + ", disabled=" + disabled + ", originalDetection=" + originalDetection + "]";
    }
}
