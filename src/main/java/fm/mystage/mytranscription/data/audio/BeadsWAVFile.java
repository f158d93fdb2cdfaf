/*
 * Loads a WAV file through the Beads WavFileReaderWriter, keeps only its first channel, scales the
 * samples, and copies bit depth, channels, sample rate and byte order from the reader's format.
 * The encoding, frame and duration fields are not set here, so they keep their defaults and are
 * printed that way by toString.
 */
package fm.mystage.mytranscription.data.audio;

import java.io.IOException;

import net.beadsproject.beads.data.audiofile.FileFormatException;
import net.beadsproject.beads.data.audiofile.OperationUnsupportedException;
import net.beadsproject.beads.data.audiofile.WavFileReaderWriter;

public class BeadsWAVFile extends AudioData {

    public BeadsWAVFile(String path) throws IOException, OperationUnsupportedException, FileFormatException {
        WavFileReaderWriter wavFileReaderWriter = new WavFileReaderWriter();
        float[][] fData = wavFileReaderWriter.readAudioFile(path);
        // Only channel 0 is kept, so for stereo input the second channel is discarded.
        this.audioData = fData[0];
        for (int i = 0; i < this.audioData.length; i++) {
            // Scaling runs before setAverageVolume, so the average is taken over scaled values:
            // samples 0.5 and -0.25 become 50000 and -25000, which average to 37500.
            this.audioData[i] = this.audioData[i] * 100_000;
        }
        this.setBigEndian(wavFileReaderWriter.getSampleAudioFormat().bigEndian);
        this.setChannels(wavFileReaderWriter.getSampleAudioFormat().channels);
        this.setSampleRate(wavFileReaderWriter.getSampleAudioFormat().sampleRate);
        this.setSampleSizeInBits(wavFileReaderWriter.getSampleAudioFormat().bitDepth);
        this.setAverageVolume();
        System.out.println(this.toString());
    }

    @Override
    public String toString() {
        return "[" +
                "sampleSizeInBits=" + sampleSizeInBits +
                ", frameRate=" + frameRate +
                ", frameLength=" + frameLength +
                ", bigEndian=" + bigEndian +
                ", encoding=" + encoding +
                ", frameSize=" + frameSize +
                ", channels=" + channels +
                ", sampleRate=" + sampleRate +
                ", averageVolume=" + averageVolume +
                ", durationSec=" + durationSec +
                ", durationMSec=" + durationMSec +
                ']';
    }

}
