package fm.mystage.note_recognition.data;

/**
 * A saved recording: the name the user typed and the base name of its .wav and .json files.
 */
public class Save {

    private String name;
    /**
     * Has no extension; the .wav and .json files share it.
     */
    private String fileName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
