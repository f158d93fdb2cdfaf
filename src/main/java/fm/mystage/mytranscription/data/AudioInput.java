/*
 * Pairs audio data with an input type. Both fields start null until their setters run.
 */
package fm.mystage.mytranscription.data;

import fm.mystage.mytranscription.data.audio.AudioData;

public class AudioInput {
    private AudioData audioData;
    private AudioInputType audioInputType;

    public AudioData getAudioData() {
        return audioData;
    }

    public void setAudioData(AudioData audioData) {
        this.audioData = audioData;
    }

    public AudioInputType getAudioInputType() {
        return audioInputType;
    }

    public void setAudioInputType(AudioInputType audioInputType) {
        this.audioInputType = audioInputType;
    }

    /**
     * Private, so code outside this class cannot name this type or its single constant WAV_FILE.
     */
    private enum AudioInputType {
        WAV_FILE;
    }
}
