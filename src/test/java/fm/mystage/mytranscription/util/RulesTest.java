/*
 * Calls SampleModifier, FrequencyMatchComparator and the Notes registry directly with small
 * handmade inputs and no audio file. The Notes test swaps static registry fields, so it restores
 * them in a finally block for any test that follows.
 */
package fm.mystage.mytranscription.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.fft.FrequencyMatch;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules under the analysis: frame extraction, zero point, match order and the note registry. */
public class RulesTest {

    @Test
    public void framesComeFromTheStartFrameAndTheMeanIsRemoved() {
        int bins = Settings.getInt("TARGET_BINS");
        float[] transform = new float[10 + bins];
        for (int i = 0; i < transform.length; i++) {
            transform[i] = i;
        }
        // Each value equals its index, so a first value of 10 shows extraction begins at
        // startFrame 10.
        assertEquals(10, SampleModifier.extractMultifiedFramesToTransform(10, 44100, transform, bins)[0], 0);

        // a quarter of the bins, centred: only the frame at startFrame is heard
        float[] impulse = new float[100 + bins / 4];
        impulse[100] = 1;
        double[] padded = SampleModifier.extractZeroPaddedFramesToTransform(100, 44100, impulse, bins / 4);
        for (int i = 0; i < bins; i++) {
            // The padding before the frames is (bins - bins/4)/2, three eighths of bins: for 1024
            // bins, 256 frames follow 384 zeros and the impulse lands at 384.
            assertTrue(i + ": " + padded[i], (i == bins * 3 / 8) == (padded[i] > 0));
        }

        // The mean of -3 and -1 is -2; subtracting it gives -1 and 1.
        assertArrayEquals(new double[]{-1, 1}, SampleModifier.adjustZeroPoint(new double[]{-3, -1}), 0);
    }

    @Test
    public void sortingMatchesLeavesTiedCountsAlone() {
        FrequencyMatch first = new FrequencyMatch(), best = new FrequencyMatch(), tied = new FrequencyMatch();
        first.matches = 2;
        best.matches = 5;
        tied.matches = 2;
        List<FrequencyMatch> matches = new ArrayList<>(List.of(first, best, tied));
        // Higher match counts come first; List.sort is stable, so the two tied matches keep their
        // input order, and their counts must stay untouched.
        matches.sort(new FrequencyMatchComparator());
        assertEquals(List.of(best, first, tied), matches);
        assertEquals(2, first.matches);
        assertEquals(2, tied.matches);
    }

    @Test
    public void resettingNotesStartsAFreshChain() {
        // resetInstances replaces both static fields, so the originals are kept here and put back
        // for other tests.
        Map<String, Note> instances = Notes.INSTANCES;
        List<Note> list = Notes.LIST;
        try {
            Notes.resetInstances();
            assertEquals(60, Notes.LIST.size());
            // C0 starts the fresh chain, so it has no previous note.
            assertNull(Notes.INSTANCES.get("C0").getLastNote());
        } finally {
            Notes.INSTANCES = instances;
            Notes.LIST = list;
        }
    }
}
