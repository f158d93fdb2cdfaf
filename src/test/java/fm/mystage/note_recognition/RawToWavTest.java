/*
 * Checks that RawToWav turns a raw file of big-endian 16-bit samples into a WAV file. The 44-byte
 * header is read back field by field, and the samples must come out unchanged in little-endian
 * order.
 */
package fm.mystage.note_recognition;

import static org.junit.Assert.assertEquals;

import fm.mystage.note_recognition.core.RawToWav;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RawToWavTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesAWaveHeaderAndTurnsBigEndianSamplesLittleEndian() throws Exception {
        File raw = folder.newFile("music.raw");
        short[] samples = {1, -2, 300, Short.MIN_VALUE};
        // DataOutputStream writes each short big-endian, which is the raw layout the converter
        // reads.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(raw))) {
            for (short sample : samples) {
                out.writeShort(sample);
            }
        }
        File wav = folder.newFile("music.wav");
        RawToWav.rawToWave(raw, wav);

        // WAV header fields and samples are little-endian, so the whole file is read in that
        // order.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 44 header bytes plus 4 samples × 2 bytes each.
        assertEquals(44 + 8, bytes.capacity());
        assertEquals("RIFF", ascii(bytes, 0));
        // The RIFF size is 36 plus the 8 data bytes.
        assertEquals(36 + 8, bytes.getInt(4));
        assertEquals("WAVE", ascii(bytes, 8));
        assertEquals("fmt ", ascii(bytes, 12));
        // PCM fmt chunk of 16 bytes, format 1, one channel at 44100 Hz; byte rate 44100 × 1 × 2 =
        // 88200, block align 2, 16 bits per sample.
        assertEquals(16, bytes.getInt(16));
        assertEquals(1, bytes.getShort(20));
        assertEquals(1, bytes.getShort(22));
        assertEquals(44100, bytes.getInt(24));
        assertEquals(88200, bytes.getInt(28));
        assertEquals(2, bytes.getShort(32));
        assertEquals(16, bytes.getShort(34));
        assertEquals("data", ascii(bytes, 36));
        assertEquals(8, bytes.getInt(40));
        // Negative values and Short.MIN_VALUE show that both bytes are swapped and the sign is
        // kept.
        for (int i = 0; i < samples.length; i++) {
            assertEquals(samples[i], bytes.getShort(44 + 2 * i));
        }
    }

    private static String ascii(ByteBuffer bytes, int offset) {
        return new String(bytes.array(), offset, 4);
    }
}
