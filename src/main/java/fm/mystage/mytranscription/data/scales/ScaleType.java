/*
 * Scale kinds that AbstractScale picks from the suffix after the underscore in a scale's name.
 */
package fm.mystage.mytranscription.data.scales;

public enum ScaleType {
	major, minor;
}
