/*
 * Runs one offline analysis of the WAV file named by the WAV_FILE setting: it loads chord data,
 * wraps the file in an AudioInput and hands it to an AudioAnalyzer with chord detection off and a
 * detection callback that does nothing. The RECORD setting only prints a message.
 */
package fm.mystage.mytranscription.core;

import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.AudioInput;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.audio.BeadsWAVFile;
import fm.mystage.mytranscription.data.guitar.chords.Chords;

public class Main {

    public static void main(String[] args) throws Exception {

        Chords.initInstances();

        if (Settings.getBoolean("RECORD")) {
            System.out.println("Starting audio record");
        }

        BeadsWAVFile beadsWAVFile = new BeadsWAVFile(Settings.getProperty("WAV_FILE"));

        AudioInput audioInput = new AudioInput();
        audioInput.setAudioData(beadsWAVFile);

        AudioAnalyzer audioAnalyzer = new AudioAnalyzer();
        audioAnalyzer.setAudioInput(audioInput);
        audioAnalyzer.disableExtremeMode();
        audioAnalyzer.detectChords(false);
        audioAnalyzer.analyze((Detection data) -> {}, null);

        // Ends the JVM at once, so any threads the analyzer left running do not keep the process
        // alive.
        System.exit(0);
    }
}
