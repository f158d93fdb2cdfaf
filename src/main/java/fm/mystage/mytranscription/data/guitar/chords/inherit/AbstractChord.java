/*
 * Base Chord that holds a name fixed at construction, a replaceable note list, analysis results
 * keyed by result class, and a set of note names. The getters hand out the stored collections
 * themselves, not copies. noteNames has no setter, so callers fill it through the set that
 * getNoteNames returns. The bass note and the scale are always null here.
 */
package fm.mystage.mytranscription.data.guitar.chords.inherit;

import fm.mystage.mytranscription.data.inherit.AnalyzeResult;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.data.scales.inherit.Scale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AbstractChord implements  Chord{
    protected List<Note> notes = new ArrayList<>();
    /**
     * Holds at most one result per AnalyzeResult class, so putting a second result of the same
     * class replaces the first.
     */
    protected Map<Class<? extends AnalyzeResult>,AnalyzeResult> results = new HashMap<>();
    protected HashSet<String> noteNames = new HashSet<>();

    public AbstractChord(String name) {
        this.name = name;
    }

    protected String name;

    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public Map<Class<? extends AnalyzeResult>, AnalyzeResult> getResults() {
        return results;
    }

    public void setResults(Map<Class<? extends AnalyzeResult>, AnalyzeResult> results) {
        this.results = results;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public HashSet<String> getNoteNames() {
        return noteNames;
    }

    @Override
    public Note getBassNote() {
        return null;
    }

    @Override
    public Scale getScale() {
        return null;
    }


}
