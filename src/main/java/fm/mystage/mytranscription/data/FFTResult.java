/*
 * Holds one complex value and keeps its magnitude current. Once both parts are set, setting either
 * one recomputes it.
 */
package fm.mystage.mytranscription.data;

public class FFTResult {
    private Double real;
    private Double imaginary;
    private Double magnitude;


    public Double getReal() {
        return real;
    }

    public void setReal(Double real) {
        this.real = real;
        if (null != imaginary)
            calcMagnitude();
    }

    /**
     * Throws on unboxing if either part is still null when called directly.
     */
    public void calcMagnitude() {
        // Squared magnitude with no square root: real 3 and imaginary 4 give 25.
        this.magnitude = imaginary * imaginary + real * real;
    }

    public Double getImaginary() {
        return imaginary;
    }

    public void setImaginary(Double imaginary) {
        this.imaginary = imaginary;
        if (null != real)
            calcMagnitude();
    }

    public Double getMagnitude() {
        return magnitude;
    }

    /**
     * Overwrites the computed value, until the next change to either part replaces it again.
     */
    public void setMagnitude(Double magnitude) {
        this.magnitude = magnitude;
    }

}
