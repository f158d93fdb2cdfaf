/*
 * Holds an attack value, a list of peak indices and the samples to scan. It has no checks or
 * defaults.
 */
package fm.mystage.mytranscription.data;

import java.util.List;

public class Scan {
    private int attack;
    private List<Integer> peaks;
    private double[] toScan;

    public int getAttack() {
        return attack;
    }

    public void setAttack(int attack) {
        this.attack = attack;
    }

    public List<Integer> getPeaks() {
        return peaks;
    }

    public void setPeaks(List<Integer> peaks) {
        this.peaks = peaks;
    }

    public double[] getToScan() {
        return toScan;
    }

    public void setToScan(double[] toScan) {
        // Keeps the caller's array itself, so the caller and this object share changes.
        this.toScan = toScan;
    }
}
