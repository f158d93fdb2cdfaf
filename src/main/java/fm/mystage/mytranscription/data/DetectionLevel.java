/*
 * Four detection levels, each reporting its number 1 to 4 through getLevel.
 */
package fm.mystage.mytranscription.data;

public enum DetectionLevel {
    Level1(1),
    Level2(2),
    Level3(3),
    Level4(4);

    private int level = 0;

    private DetectionLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
