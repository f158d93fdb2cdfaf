package fm.mystage.mytranscription.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The spectrum of one detection, named after its note, as written by FFTAnalyzer.writeFFTData.
 */
public class FFTExport {

    /**
     * Also the start of the exported file's name, before an underscore.
     */
    private String note;
    /**
     * One entry per target bin when written by the analyzer.
     */
    private List<FFTResult> fftResultList = new ArrayList<>();

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public List<FFTResult> getFftResultList() {
        return fftResultList;
    }

    public void setFftResultList(List<FFTResult> fftResultList) {
        this.fftResultList = fftResultList;
    }
}
