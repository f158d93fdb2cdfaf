/*
 * Single-method callback receiving a Detection, so a lambda can implement it.
 */
package fm.mystage.mytranscription.data;

@FunctionalInterface
public interface AnalyzeCallback {

    void showResult(Detection detection);

}
