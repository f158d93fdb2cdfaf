/*
 * Strategy that analyze calls with the prepared samples to build an AnalyzeResult.
 */
package fm.mystage.mytranscription.core.analyzers;

import fm.mystage.mytranscription.data.AnalyzeResult;

@FunctionalInterface
public interface AutocorrelationCallback {
    AnalyzeResult analyze(double[] data, float sampleRate, int transformSize);
}
