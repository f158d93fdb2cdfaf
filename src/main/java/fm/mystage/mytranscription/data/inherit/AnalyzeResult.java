/*
 * Marker interface; its implementing classes are the keys of AbstractChord's result map.
 */
package fm.mystage.mytranscription.data.inherit;

public interface AnalyzeResult {

}
