/*
 * Reads a WAV file with the javax.sound.sampled API and decodes it into audioData. The constructor
 * loads the whole file into a byte array and wraps it in a ByteArrayInputStream. AudioSystem then
 * parses the header into an AudioInputStream, the AudioFormat is copied into the inherited fields,
 * and the sample bytes are read and handed to the inherited decoder before the average volume is
 * computed. Each step catches its own exceptions and only prints them, then passes whatever state
 * it has to the next step.
 */
package fm.mystage.mytranscription.data.audio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class JavaxSoundAPIWAVFile extends AudioData {

    private byte[] arrFile;
    private ByteArrayInputStream bis;
    private byte[] audioBytes;
    private AudioInputStream audioInputStream;
    private File wavFile;

    /**
     * Decoding must finish before setAverageVolume, because that method reads audioData.
     */
    public JavaxSoundAPIWAVFile(String path) {
        this.wavFile = new File(path);
        this.extractAmplitudeFromFile();
        this.setAverageVolume();
    }

    /**
     * Moves each output halfway from the previous smoothed value toward the current sample, a
     * simple low-pass filter: for samples 0, 4, 4 the outputs at indexes 1 and 2 are 2 and then 3.
     * An empty audioData throws on the first read.
     */
    public float[] getSmoothedAudioData() {
        int len = this.audioData.length;
        float[] smoothedAmp = new float[len];

        float prev = this.audioData[0];
        float next;
        for (int i = 1; i < len; i++) {
            next = this.audioData[i];
            prev = prev + ((next - prev) / 2);
            smoothedAmp[i] = prev;
        }
        return smoothedAmp;
    }

    private float[] extractAmplitudeFromFile() {
        try {
            FileInputStream fis = new FileInputStream(this.wavFile);
            this.arrFile = new byte[(int) this.wavFile.length()];
            fis.read(this.arrFile);
            fis.close();
        } catch (Exception e) {
            System.out.println("SomeException : " + e.toString());
        }
        return this.extractAmplitudeFromFileByteArray(this.arrFile);
    }

    /**
     * Wraps the bytes so that AudioSystem can parse the WAV header from memory.
     */
    public float[] extractAmplitudeFromFileByteArray(byte[] bytes) {
        this.bis = new ByteArrayInputStream(bytes);
        return this.extractAmplitudeFromFileByteArrayInputStream(this.bis);
    }

    public float[] extractAmplitudeFromFileByteArrayInputStream(ByteArrayInputStream argByteArrayInputStream) {
        try {
            this.audioInputStream = AudioSystem.getAudioInputStream(argByteArrayInputStream);
        } catch (UnsupportedAudioFileException e) {
            System.out.println("unsupported file type, during extract amplitude");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("IOException during extracting amplitude");
            e.printStackTrace();
        }

        return this.extractAmplitudeDataFromAudioInputStream(this.audioInputStream);
    }

    public float[] extractAmplitudeDataFromAudioInputStream(AudioInputStream argAudioInputStream) {
        AudioFormat format = argAudioInputStream.getFormat();
        this.setSampleSizeInBits(format.getSampleSizeInBits());
        this.setBigEndian(format.isBigEndian());
        this.setFrameLength(argAudioInputStream.getFrameLength());
        this.setFrameRate(format.getFrameRate());
        this.setFrameSize(format.getFrameSize());
        this.setChannels(format.getChannels());
        this.setSampleRate(format.getSampleRate());
        this.setEncoding(format.getEncoding().toString());
        // The buffer size is frameLength times frameSize, so 44100 frames of 4 bytes give 176400
        // bytes.
        this.audioBytes = new byte[(int) (this.getFrameLength() * this.getFrameSize())];
        // The long cast truncates to whole seconds: 66150 frames at 44100 frames per second give
        // 1.0 here but 1500.0 milliseconds on the next line.
        this.durationSec = ((long) (this.getFrameLength() / this.getFrameRate()));
        this.durationMSec = (this.getFrameLength() / this.getFrameRate() * 1000);
        System.out.println("The current signal has duration " + this.durationSec + " Sec, " + this.getSampleSizeInBits() + " Bits");
        try {
            argAudioInputStream.read(this.audioBytes);
        } catch (IOException e) {
            System.out.println("IOException during reading audioBytes");
            e.printStackTrace();
        }


        return this.extractAmplitudeDataFromAmplitudeByteArray(this.audioBytes);
    }

    /**
     * Decodes with AudioData.extractAudioDataFromByteArray, from the format read above.
     */
    public float[] extractAmplitudeDataFromAmplitudeByteArray(byte[] argByteArray) {
        return this.extractAudioDataFromByteArray(argByteArray);
    }

    public void setVolumeLevel(int level) {
        if (this.audioData != null) {
            for (int i = 0; i < this.audioData.length; i++) {
                this.audioData[i] = this.audioData[i];
            }
        }
    }

}
