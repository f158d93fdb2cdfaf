/*
 * Holds one detected chord with a match percentage and several processing flags. The Chord and
 * MetaChord objects are marked @JsonIgnore, so JSON carries only their names. After reading, the
 * getters resolve the objects from those names through the Chords lookups and cache them. setChord
 * and setMetaChord keep each object and its name in step.
 */
package fm.mystage.mytranscription.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fm.mystage.mytranscription.data.guitar.chords.Chords;
import fm.mystage.mytranscription.data.guitar.chords.inherit.Chord;
import fm.mystage.mytranscription.data.guitar.chords.inherit.MetaChord;

public class ChordDetection extends AbstractDetection {

    @JsonIgnore
    private Chord chord;
    private String chordName;

    private int matchPercentage;
    private boolean disabled = false;
    private boolean drawnToBitmap = false;
    private boolean isFinal = false;
    private boolean checked = false;
    private double matchScore = 0d;
    private double matchCounter = 0d;
    private boolean notesDrawn = false;
    @JsonIgnore
    private MetaChord metaChord;
    private String metaChordName;

    /**
     * Gives Jackson a no-argument constructor. Chord and metaChord then stay null until their
     * getters first resolve them by name.
     */
    public ChordDetection() {
    }

    /**
     * Reads the name from the chord at once, so a null chord throws here.
     */
    public ChordDetection(Chord chord, int matchPercentage) {
        this.chord = chord;
        this.chordName = chord.getName();
        this.matchPercentage = matchPercentage;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isNotesDrawn() {
        return notesDrawn;
    }

    public void setNotesDrawn(boolean notesDrawn) {
        this.notesDrawn = notesDrawn;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Chord getChord() {
        // resolve from the stored name, using the first variation
        if (chord == null && chordName != null)
            chord = Chords.chordVariations.get(chordName).get(0);

        // The resolved chord is cached in the field, so the lookup runs only once.
        return chord;
    }

    /**
     * Updates the name together with the object, so both stay in sync; a null argument throws.
     */
    public void setChord(Chord chord) {
        this.chord = chord;
        this.chordName = chord.getName();
    }

    public int getMatchPercentage() {
        return matchPercentage;
    }

    public void setMatchPercentage(int matchPercentage) {
        this.matchPercentage = matchPercentage;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDrawnToBitmap() {
        return drawnToBitmap;
    }

    public void setDrawnToBitmap(boolean drawnToBitmap) {
        this.drawnToBitmap = drawnToBitmap;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public void setFinal(boolean isFinal) {
        this.isFinal = isFinal;
    }

    public double getMatchScore() {
        return matchScore;
    }

    public void setMatchScore(double matchScore) {
        this.matchScore = matchScore;
    }

    public double getMatchCounter() {
        return matchCounter;
    }

    public void setMatchCounter(double matchCounter) {
        this.matchCounter = matchCounter;
    }

    public MetaChord getMetaChord() {
        // Looks the name up in Chords.chords on first access and keeps the result.
        if (metaChord == null && metaChordName != null)
            metaChord = Chords.chords.get(metaChordName);
        return metaChord;
    }

    public void setMetaChord(MetaChord metaChord) {
        // The name is set before the field; a null metaChord throws on getName.
        setMetaChordName(metaChord.getName());
        this.metaChord = metaChord;
    }

    public String getChordName() {
        return chordName;
    }

    /**
     * Changes only the name. An already resolved chord stays, and getChord keeps returning it.
     */
    public void setChordName(String chordName) {
        this.chordName = chordName;
    }

    public String getMetaChordName() {
        return metaChordName;
    }

    /**
     * Like setChordName, this leaves a cached metaChord in place.
     */
    public void setMetaChordName(String metaChordName) {
        this.metaChordName = metaChordName;
    }
}
