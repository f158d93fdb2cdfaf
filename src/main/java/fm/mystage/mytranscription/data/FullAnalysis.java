package fm.mystage.mytranscription.data;

import java.util.ArrayList;
import java.util.List;

/**
 * All detections of one analysis, in the order they were found.
 */
public class FullAnalysis {

    /**
     * Starts empty rather than null; the setter keeps the given list itself.
     */
    private List<Detection> detections = new ArrayList<>();

    public List<Detection> getDetections() {
        return detections;
    }

    public void setDetections(List<Detection> detections) {
        this.detections = detections;
    }
}
