/*
 * Holds decoded PCM samples as floats next to the format fields that describe them, and turns raw
 * sample bytes into those floats. The decoder reads sampleSizeInBits, bigEndian and encoding, so
 * subclasses set those fields before calling extractAudioDataFromByteArray. setAverageVolume then
 * works on whatever audioData holds at that point.
 */
package fm.mystage.mytranscription.data.audio;

public class AudioData {
    protected int sampleSizeInBits;
    protected float frameRate;
    protected long frameLength;
    protected boolean bigEndian;
    protected String encoding;
    protected float[] audioData;
    protected int frameSize;
    protected int channels;
    protected float sampleRate;
    protected int averageVolume;
    protected double durationSec;
    protected double durationMSec;

    public int getSampleSizeInBits() {
        return sampleSizeInBits;
    }

    public void setSampleSizeInBits(int sampleSizeInBits) {
        this.sampleSizeInBits = sampleSizeInBits;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    public long getFrameLength() {
        return frameLength;
    }

    public void setFrameLength(long frameLength) {
        this.frameLength = frameLength;
    }

    public boolean isBigEndian() {
        return bigEndian;
    }

    public void setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public float[] getAudioData() {
        return audioData;
    }

    public void setAudioData(float[] audioData) {
        this.audioData = audioData;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public float getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(float sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getAverageVolume() {
        return averageVolume;
    }

    public void setAverageVolume(int averageVolume) {
        this.averageVolume = averageVolume;
    }

    public double getDurationSec() {
        return durationSec;
    }

    public void setDurationSec(double durationSec) {
        this.durationSec = durationSec;
    }

    public double getDurationMSec() {
        return durationMSec;
    }

    public void setDurationMSec(double durationMSec) {
        this.durationMSec = durationMSec;
    }

    /**
     * Sums the absolute sample values and divides by the count. Each += narrows the float sum back
     * to int, so fractions are dropped at every step: samples 3.7 and -2.0 give 3, then 5, then 5
     * / 2 = 2. The sum starts from the current averageVolume, and an empty array makes the integer
     * division throw ArithmeticException.
     */
    public void setAverageVolume() {
        for (float f : this.audioData) {
            this.averageVolume += Math.abs(f);
        }
        this.averageVolume /= this.audioData.length;
    }

    /**
     * Replaces audioData with samples decoded from raw bytes and returns it. Sample sizes other
     * than 16 and 8 bits leave it null.
     */
    public float[] extractAudioDataFromByteArray(byte[] argByteArray) {
        this.audioData = null;
        if (this.getSampleSizeInBits() == 16) {
            // A trailing odd byte is dropped because the length is halved with integer division.
            int nlengthInSamples = argByteArray.length / 2;
            this.audioData = new float[nlengthInSamples];
            if (this.isBigEndian()) {
                for (int i = 0; i < nlengthInSamples; i++) {
                    /* First byte is MSB (high order) */
                    int MSB = argByteArray[2 * i];
                    /* Second byte is LSB (low order) */
                    int LSB = argByteArray[2 * i + 1];
                    // Shifting the signed high byte left keeps its sign, and masking the low byte
                    // with 255 stops it from being sign-extended, so bytes 0xFF, 0x00 give -256
                    // and bytes 0x00, 0xFF give 255.
                    this.audioData[i] = MSB << 8 | (255 & LSB);
                }
            } else {
                for (int i = 0; i < nlengthInSamples; i++) {
                    /* First byte is LSB (low order) */
                    int LSB = argByteArray[2 * i];
                    /* Second byte is MSB (high order) */
                    int MSB = argByteArray[2 * i + 1];
                    // This is the same combination with the byte order swapped, so the pair 0x00,
                    // 0xFF yields -256 here.
                    this.audioData[i] = MSB << 8 | (255 & LSB);
                }
            }
        } else if (this.getSampleSizeInBits() == 8) {
            int nlengthInSamples = argByteArray.length;
            this.audioData = new float[nlengthInSamples];
            // Signed bytes are copied as they are, while unsigned ones are shifted down by 128, so
            // 0 becomes -128 and 0xFF becomes 127.
            if (this.getEncoding().startsWith("PCM_SIGN")) {
                for (int i = 0; i < argByteArray.length; i++) {
                    this.audioData[i] = argByteArray[i];
                }
            } else {
                for (int i = 0; i < argByteArray.length; i++) {
                    this.audioData[i] = (argByteArray[i] & 255) - 128;
                }
            }
        }
        return this.audioData;
    }

    /**
     * Copies element by element, so changes to the result leave audioData untouched.
     */
    public float[] getAudioDataClone() {
        int len = this.audioData.length;
        float[] cloneAmp = new float[len];
        for (int i = 0; i < len; i++) {
            cloneAmp[i] = this.audioData[i];
        }
        return cloneAmp;
    }
}
