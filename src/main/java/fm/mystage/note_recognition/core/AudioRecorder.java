/*
 * Captures microphone audio on a background thread into a raw file. A second thread then waits for
 * that capture to end, releases the microphone, converts the raw file to the current WAV file and
 * calls back with the result. The volatile recording flag is how the caller stops the capture
 * loop, and converted tells pollers that the conversion attempt is over. startRecording must run
 * before stopRecording, which joins and releases what startRecording created. saveWAVFile copies
 * the current WAV under a new name, loadWAVFile points the recorder at such a copy, and the next
 * startRecording points it back at music.wav.
 */
package fm.mystage.note_recognition.core;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.mytranscription.data.audio.BeadsWAVFile;
import fm.mystage.note_recognition.MainActivity;
import fm.mystage.note_recognition.util.Logger;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Records 16 bit mono PCM at 44100 Hz from the microphone into a raw file (big-endian shorts, as
 * RawToWav reads them) and converts it to a WAV file when the recording stops.
 */
public class AudioRecorder {

    private static final String LOG_TAG = "AudioRecorder";
    /**
     * 16 bit mono at this rate writes 88200 bytes of raw data per second.
     */
    private static final int SAMPLE_RATE = 44100;

    /**
     * Each constant names a recording's files: MUSIC gives music.raw and music.wav.
     */
    public enum Record {
        MUSIC
    }

    private final File folder;
    private final File rawFile;
    private File wavFile;

    private AudioRecord audioRecord;
    private Thread recordingThread;
    /**
     * Volatile because the caller clears it while the capture thread polls it in its loop.
     */
    private volatile boolean recording = false;
    private boolean recorded = false;
    /**
     * Set by the conversion thread and read by whoever polls conversionFinished.
     */
    private volatile boolean converted = false;

    public AudioRecorder(Record record, File folder) {
        this.folder = folder;
        String name = record.name().toLowerCase();
        this.rawFile = new File(folder, name + ".raw");
        this.wavFile = new File(folder, name + ".wav");
    }

    public void startRecording(Context context) {
        // Buffer size in bytes, never below 4096; getMinBufferSize reports failure as a negative
        // code, which this floor also replaces.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Points back at music.wav so that, after loadWAVFile, the new take does not overwrite the
        // loaded save.
        wavFile = new File(folder, Record.MUSIC.name().toLowerCase() + ".wav");
        recorded = false;
        converted = false;
        // Set before the thread starts, so its loop does not see false and end at once.
        recording = true;
        audioRecord.startRecording();

        // Half the byte size, in shorts: 4096 bytes give 2048 samples, about 46 ms per read.
        final short[] buffer = new short[bufferSize / 2];
        recordingThread = new Thread(() -> {
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(rawFile)))) {
                while (recording) {
                    // read returns how many shorts it filled; a negative error code makes the
                    // inner loop write nothing.
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    for (int i = 0; i < read; i++) {
                        // writeShort puts the high byte first, two bytes per sample.
                        output.writeShort(buffer[i]);
                    }
                }
            } catch (IOException e) {
                Logger.e(LOG_TAG, e.getMessage(), e);
            }
        });
        recordingThread.start();
    }

    /**
     * Stops the microphone, then converts the raw file to WAV off the calling thread and reports
     * whether that worked.
     */
    public void stopRecording(MainActivity.ConversionCallback callback) {
        // The capture loop ends after the read in progress, and its try block closes the raw
        // stream.
        recording = false;
        new Thread(() -> {
            boolean success = false;
            try {
                // Waiting here makes sure the raw file is complete and closed, and that no read
                // runs on the AudioRecord released just below.
                recordingThread.join();
                audioRecord.stop();
                audioRecord.release();
                // True once the microphone is released, even if the conversion then fails.
                recorded = true;
                RawToWav.rawToWave(rawFile, wavFile);
                success = true;
            } catch (IOException | InterruptedException e) {
                Logger.e(LOG_TAG, e.getMessage(), e);
            }
            // Set whether or not conversion worked, so conversionFinished only says the attempt is
            // over; the callback carries success.
            converted = true;
            callback.run(success);
        }).start();
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean hasRecorded() {
        return recorded;
    }

    public boolean conversionFinished() {
        return converted;
    }

    public boolean fileExists() {
        return wavFile.exists();
    }

    public String getWAVFilename() {
        return wavFile.getAbsolutePath();
    }

    public AudioData getAudioData() {
        try {
            return new BeadsWAVFile(getWAVFilename());
        } catch (Exception e) {
            // Any failure to read the WAV is logged and gives null.
            Logger.e(LOG_TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Keeps the current recording as name.wav in the recorder's folder.
     */
    public void saveWAVFile(String name) {
        try {
            // Replaces an earlier save of the same name; the current recording stays whichever
            // file wavFile already named.
            Files.copy(wavFile.toPath(), new File(folder, name + ".wav").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Logger.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Makes the saved name.wav the current recording.
     */
    public void loadWAVFile(String name) {
        // Does not check that the file exists; fileExists tells afterwards.
        wavFile = new File(folder, name + ".wav");
    }
}
