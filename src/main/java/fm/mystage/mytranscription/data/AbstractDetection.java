/*
 * Empty common supertype that NoteDetection and ChordDetection both extend.
 */
package fm.mystage.mytranscription.data;

public abstract class AbstractDetection {
}
