/*
 * Jackson key deserializer that turns a map key, a note's name, into the matching Note from
 * Notes.INSTANCES, so Note-keyed maps can be read back from JSON.
 */
package fm.mystage.mytranscription.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;

import fm.mystage.mytranscription.data.notes.Notes;

import java.io.IOException;

public class ResultMapDeserializer extends KeyDeserializer {

    @Override
    public Object deserializeKey(String noteName, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return Notes.INSTANCES.get(noteName);
    }

}
