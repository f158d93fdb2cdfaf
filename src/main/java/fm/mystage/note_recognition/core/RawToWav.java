/*
 * Writes a 44-byte WAVE header for 16-bit mono PCM at 44100 Hz, then copies the raw file into the
 * data chunk in reads of up to 4096 bytes. Each read is viewed as big-endian 16-bit samples, and
 * writeShort writes each sample low byte first, so every byte pair comes out swapped. The header's
 * size fields come from the raw file length taken before copying. fullyReadFileToBytes separately
 * loads a whole file into one array.
 */
package fm.mystage.note_recognition.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Converts raw 16 bit mono PCM audio at 44100 Hz into a WAVE file.
 */
public class RawToWav {

    private static final String LOG_TAG = "RawToWave";

    public static void rawToWave(final File rawFile, final File waveFile) throws IOException {

        // Null arguments end the call quietly, creating no file and throwing nothing.
        if (rawFile == null || waveFile == null) {

            return;
        }

        byte[] byteArray = null;
        byteArray = new byte[4096];

        short[] shortArray = null;

        int len         = 0,
                sampleRate  = 44100,
                rawDataLen  = (int)rawFile.length();

        BufferedOutputStream output = null;
        BufferedInputStream input   = null;

        try {

            output = new BufferedOutputStream(new FileOutputStream(waveFile));
            input = new BufferedInputStream(new FileInputStream(rawFile));

            // WAVE header
            writeString(output, "RIFF");                                    // ChunkID
            // 36 counts the header bytes after this field: 4 for WAVE, 24 for the fmt chunk and 8
            // for the data chunk header; 88200 raw bytes give 88236.
            writeInt(output, 36 + rawDataLen);                              // ChunkSize
            writeString(output, "WAVE");                                    // Format
            writeString(output, "fmt ");                                    // ChunkId
            writeInt(output, 16);                                           // ChunkSize
            writeShort(output, (short) 1);                                  // AudioFormat
            writeShort(output, (short) 1);                                  // NumChannels
            writeInt(output, sampleRate);                                   // SampleRate
            // Bytes per second for one channel of 2-byte samples: 44100 * 2 = 88200.
            writeInt(output, sampleRate * 2);                               // ByteRate
            writeShort(output, (short) 2);                                  // BlockAlign
            writeShort(output, (short) 16);                                 // BitsPerSample
            writeString(output, "data");                                    // ChunkId
            writeInt(output, rawDataLen);                                   // ChunkSize

            // read returns -1 at end of stream, which ends the loop.
            while ((len = input.read(byteArray)) > 0) {

                // only last iteration (and of course the last bytes, to be read), give len
                // legitimate values less than byteArray.size
                if (len < 4096) {

                    // A short read leaves older bytes past len in the buffer, so only the first
                    // len bytes are kept before conversion.
                    byte[] cutArray = new byte[len];
                    for (int i = 0; i < len; i++) {

                        cutArray[i] = byteArray[i];
                    }
                    byteArray = cutArray;
                }
                // x / 2 because every short has two bytes so array of shorts is only half as long
                // as array of bytes
                shortArray = new short[byteArray.length / 2];

                // short byte order
                ByteBuffer.wrap(byteArray).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(shortArray);

                // Raw bytes 0x12 0x34 become the short 0x1234, which writeShort emits as 0x34
                // 0x12.
                for (short value: shortArray) {

                    writeShort(output, value);
                }
            }
        }
        finally {

            if (output != null) {

                output.close();
                if (input != null) {

                    input.close();
                }
            }
        }
    }

    /**
     * Sizes the array from the file length and keeps reading into a scratch buffer until the
     * remaining count reaches zero, since one read may return fewer bytes than asked.
     */
    static byte[] fullyReadFileToBytes(File file) throws IOException {
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        byte[] tmpBuff = new byte[size];
        FileInputStream fis = new FileInputStream(file);
        try {

            int read = fis.read(bytes, 0, size);
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        }
        catch (IOException  e){
            throw e;
        }
        finally {
            fis.close();
        }

        return bytes;
    }

    // little endian output as required by the WAVE format
    private static void writeInt(BufferedOutputStream output, int value) throws IOException {

        // write(int) keeps only the low 8 bits of its argument, so each shift emits the next byte;
        // 44100 (0xAC44) becomes 44 AC 00 00.
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    private static void writeShort(BufferedOutputStream output, short value) throws IOException {

        // The short is sign-extended before shifting, but only the low byte of each shifted value
        // is written.
        output.write( value >> 0);
        output.write( value >> 8);
    }

    private static void writeString(BufferedOutputStream output, String value) throws IOException {

        for (int i = 0; i < value.length(); i++) {

            // Writes the low byte of each char, one byte per character of the ASCII chunk tags.
            output.write(value.charAt(i));
        }
    }
}
