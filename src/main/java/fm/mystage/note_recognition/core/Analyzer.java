package fm.mystage.note_recognition.core;

import android.util.Log;

import fm.mystage.mytranscription.core.AudioAnalyzer;
import fm.mystage.mytranscription.data.AudioInput;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.mytranscription.data.audio.AudioData;

public class Analyzer {

    private static final String LOG_TAG = "Analyzer";
    // instance of AudioAnalyzer
    private static AudioAnalyzer analyzer = null;
    // audio input
    private AudioInput audioInput = null;
    // last detection
    private Detection lastDetection = null;
    // currently detected detection
    private Detection detection = null;
    // audio data which should be analyzed
    private AudioData audioData = null;
    // sample position from where analyze should begin
    private Integer analyzeFrom = null;
    // true if analyzer is working
    private boolean analyzing = false;
    // true if analyze should restart
    private boolean restart = false;
    // true if detection of chords is enabled
    private boolean detectChords = false;
    // path where analysis should be saved
    private String saveTargetPath;

    public Analyzer()
    {
        // The AudioAnalyzer is static, so every Analyzer instance shares it, and settings such as
        // extreme mode or detection level apply to all of them.
        if (analyzer == null) {
            analyzer = new AudioAnalyzer();
        }
    }

    public void resetAnalyzer()
    {
        analyzer.setAudioInput(audioInput);
        analyzer.detectChords(false);
        detection = null;
        lastDetection = null;
        restart = false;
    }

    public void setSaveTargetPath(String path)
    {
        this.saveTargetPath = path;
    }

    public void saveAnalysis(String saveTargetPath)
    {
        // The argument and the stored save target path are both passed through, so
        // setSaveTargetPath should be called first.
        analyzer.saveAnalysis(saveTargetPath, this.saveTargetPath);
    }

    public void loadAnalysis(String loadTargetPath)
    {
        analyzer.loadAnalysis(loadTargetPath, this.saveTargetPath);
    }

    public void enableExtremeMode()
    {
        analyzer.enableExtremeMode();
    }

    public void detectChords(boolean detectChords)
    {
        this.detectChords = detectChords;
    }

    public void disableExtremeMode()
    {
        analyzer.disableExtremeMode();
    }

    public void setAudioInput(AudioInput audioInput)
    {
        this.audioInput = audioInput;
    }

    public AudioInput getAudioInput()
    {
        return this.audioInput;
    }

    public void setAudioData(AudioData audioData)
    {
        this.audioData = audioData;

        // A fresh AudioInput is built for each new AudioData, and the reset below hands it to the
        // shared analyzer and clears the old detections.
        AudioInput audioInput = new AudioInput();
        audioInput.setAudioData(audioData);

        setAudioInput(audioInput);
        resetAnalyzer();
    }

    public boolean restart()
    {
        return restart;
    }

    public void restart(boolean restart)
    {
        this.restart = restart;
    }

    public AudioData getAudioData()
    {
        return audioData;
    }

    public Detection findNextDetection()
    {
        analyzing = true;

        if (detection != null) {
            lastDetection = detection;
        }

        try {
            if (audioInput != null) {
                // The shared analyzer detects chords as the detectChords flag asks.
                analyzer.detectChords(detectChords);

                // Passing the previous detection lets the next search continue from where the last
                // one ended; the first call after a reset starts at analyzeFrom when it is set.
                if (lastDetection == null && analyzeFrom != null) {
                    lastDetection = new Detection();
                    lastDetection.setAttack(analyzeFrom);
                }
                detection = analyzer.analyze(null, lastDetection);
                if (detection == null) {
                    // stop analyzer
                    if (analyzing) {
                        analyzing = false;
                        // analyze should restart because when analyzer is
                        // at end only null will returned
                        restart = true;
                    }
                }
                return detection;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.v(LOG_TAG, e.getMessage(), e);
            analyzing = false;
            restart = true;
        }
        return null;
    }

    public void setAnalyzeFrom(int milliseconds)
    {
        // milliseconds to a sample position at 44100 Hz
        analyzeFrom = (int) ((float) milliseconds / 1000 * 44100);
    }

    public void stop()
    {
        analyzing = false;
        analyzer.stop();
    }

    public boolean isAnalyzing()
    {
        return analyzing;
    }

    public DetectionLevel getDetectionLevel()
    {
        return analyzer.getDetectionLevel();
    }

    public void setDetectionLevel(int detectionLevel)
    {
        analyzer.setDetectionLevel(detectionLevel);
    }

    public boolean isDetectingChords()
    {
        return detectChords;
    }

    public String getAnalysisAsString()
    {
        return analyzer.getAnalysisAsString();
    }
}
