package fm.mystage.mytranscription.data.guitar.chords;

import fm.mystage.mytranscription.data.guitar.chords.inherit.MetaChord;

import java.util.HashSet;

/**
 * A chord known only by its name and the names of its notes, without octaves.
 */
public class GenericMetaChord implements MetaChord {

	private String name;
	/**
	 * A set, so each note name counts once and order is not kept; equality with other sets is by
	 * content.
	 */
	private HashSet<String> notes = new HashSet<String>();

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public HashSet<String> getNotes() {
		return notes;
	}

	public void setNotes(HashSet<String> notes) {
		this.notes = notes;
	}
}
