/*
 * Static helpers for debugging and persistence. They round up to a power of two, dump sample
 * arrays to the console or to numbered text files under logs, clear that folder, and write and
 * read JSON. The text dumps share the output_file counter, so each call writes a new file. JSON
 * writes instead probe the disk for the first free name. Loading registers Note key deserializers
 * before reading, so maps keyed by notes come back with Note keys.
 */
package fm.mystage.mytranscription.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import fm.mystage.mytranscription.data.ResultMapDeserializer;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class Misc {

/**
 * Shared by every text-dump overload and incremented on each attempt, so file suffixes keep rising
 * for the whole run, even after a failed write.
 */
public static int output_file = 0;
	
	/**
	 * Returns the smallest power of two that is at least objective, starting from 2. For 1000 it
	 * steps 2, 4, …, 512 and returns 1024; for 1024 it returns 1024; for 1 or less it returns 2.
	 */
	public static Integer getPowerOfTwo(Integer objective) {
		return Misc.getPowerOfTwo(null, objective);
	}
	
	private static Integer getPowerOfTwo(Integer startValue, Integer objective) {
		startValue = startValue != null ? startValue : 2;
		return startValue < objective ? getPowerOfTwo(startValue * 2, objective) : startValue;
	}
	
	public static void sysoutSample(double[] data) {
		for(int i = 0; i < data.length;i++) {
			// Prints one value per line with the period turned into a comma, so 3.5 prints as
			// "3,5" and 1.0E-4 as "1,0E-4".
			System.out.println(new Double(data[i]).toString().replaceAll("\\.",","));
		}
	}
	
	/**
	 * Removes only plain files directly inside the relative logs folder; subfolders and their
	 * contents stay.
	 */
	public static void deleteLogs() {
		File dir = new File("logs");
		File[] files = dir.listFiles();
		// listFiles returns null when logs is missing or is not a directory, and then nothing is
		// deleted.
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					f.delete();
				}
			}
		}
	}
	
	public static void writeoutSample(double[] data, String filename, int limit) {
	    try {
	    	String outputFilename = filename != null ? filename : "AUDIO_DATA_OUTPUT_FILE";
	    	// With a null filename and a counter of 0, this writes
	    	// "logs/AUDIO_DATA_OUTPUT_FILE_0.txt". If the file cannot be created, for example when
	    	// logs is missing, the exception is caught and only its message is printed.
	    	PrintWriter writer = new PrintWriter("logs/"+outputFilename + "_" + (Misc.output_file++) +  ".txt", "UTF-8");
	    	int ctr = 0;
	    	for(double d: data) {
	    		writer.println(new Double(d).toString().replaceAll("\\.",","));
	    		// ctr is already 1 at the first check, so a limit of 0 or below never matches and
	    		// every value is written; a limit of 3 on ten values writes the first three.
	    		if(++ctr == limit && limit > -1) break;
	    	}
	    	writer.close();
	    } catch (Exception e) {
	       System.out.println(e.getMessage());
	    }
	}
	
	public static void writeoutSample(int[] data, String filename, int limit) {
	    try {
	       String outputFilename = filename != null ? filename : "AUDIO_DATA_OUTPUT_FILE";
	    	PrintWriter writer = new PrintWriter("logs/"+outputFilename + "_" + (Misc.output_file++) +  ".txt", "UTF-8");
	    	int ctr = 0;
	    	for(int d: data) {
	    		writer.println(d);
	    		// As in the double version, a limit of 0 or below lets the whole array through.
	    		if(++ctr == limit) break;
	    	}
	    	writer.close();
	    } catch (Exception e) {
	       System.out.println(e.getMessage());
	    }
	}
	
	public static void writeoutSample(float[] data, String filename, int limit) {
	    try {
	    	String outputFilename = filename != null ? filename : "AUDIO_DATA_OUTPUT_FILE";
	    	PrintWriter writer = new PrintWriter("logs/"+outputFilename + "_" + (Misc.output_file++) +  ".txt", "UTF-8");
	    	int ctr = 0;
	    	for(float d: data) {
	    		writer.println(new Double(d).toString().replaceAll("\\.",","));
	    		if(++ctr == limit) break;
	    	}
	    	writer.close();
	    } catch (Exception e) {
	       System.out.println(e.getMessage());
	    }
	}
	
	/**
	 * Convenience overloads that write the whole array to the default file name.
	 */
	public static void writeoutSample(int[] data) {
	    Misc.writeoutSample(data,null, data.length);
	}
	
	public static void writeoutSample(double[] data) {
	    Misc.writeoutSample(data,null, data.length);
	}
	
	public static void writeoutSample(float[] data) {
	    Misc.writeoutSample(data,null, data.length);
	}
	
	/**
	 * Defaults force to true, so the file always gets a numeric suffix such as "_0".
	 */
	public static void writeJSON(Object data, String filename) {
	    Misc.writeJSON(data,filename,true);
	}
	
	public static void writeJSON(Object data, String filename, boolean force) {
	    Misc.writeJSON(data,filename,force, null);
	}
	
	/**
	 * The argument order differs from the four-argument version below; folder is passed on as
	 * subfolder.
	 */
	public static void writeJSON(Object data, String filename, String folder, boolean force) {
	    Misc.writeJSON(data,filename,force, folder);
	}
	
	/**
	 * Reads folder/filename.json into clazz. Key deserializers are registered for Note and for
	 * each concrete Note class found in Notes.INSTANCES, so map keys of any of those types
	 * deserialize through ResultMapDeserializer.
	 */
	public static <T extends Object> T loadJSON(Class<T> clazz, String filename, String folder) {
		ObjectMapper mapper = new ObjectMapper(); 
		SimpleModule module = new SimpleModule();
		 List<Class> addedNoteDeserializerList = new ArrayList<Class>();
	
	      //add all sub-note deserializers to mapper, allowing mapping map keys to correct types
		for (Note note : Notes.INSTANCES.values()) {
	    	  // Registers each concrete class only once, however many note instances share it.
	    	  if(!addedNoteDeserializerList.contains(note.getClass())) {
	    		  addedNoteDeserializerList.add(note.getClass()); 
	    		  module.addKeyDeserializer(note.getClass(), new ResultMapDeserializer());
	    	  }
	      }
	      module.addKeyDeserializer(Note.class, new ResultMapDeserializer());
	      mapper.registerModule(module);
	      
	      try {
			return mapper.readValue(new File(folder + "/" + filename + ".json"), clazz);
		} catch (IOException e) {
			e.printStackTrace();
			
			try {
				// On a read or parse failure the caller gets an empty object from the no-argument
				// constructor instead of an exception.
				return clazz.newInstance();
			} catch (InstantiationException | IllegalAccessException e1) {
				e1.printStackTrace();
			}
		} 
		
		// Reached only when both the read and the fallback construction fail.
		return null;
	}
	
	/**
	 * Serializes data and writes it to a name that does not exist yet, so no earlier file is
	 * overwritten. force only decides whether numbering starts at "_0" or first tries the bare
	 * name. For example, with force true and logs/result_0.json present, "result" goes to
	 * logs/result_1.json.
	 */
	public static void writeJSON(Object data, String filename, boolean force, String subfolder) {
		ObjectMapper mapper = new ObjectMapper();		
		try{
			// A null subfolder falls back to logs, and a true force passes 0 as the starting
			// counter.
			String outputFilename = Misc.getFileName(filename,subfolder != null ? subfolder : "logs",force ? 0 : null);
	    	String json = mapper.writeValueAsString(data);
	    	PrintWriter writer = new PrintWriter(outputFilename, "UTF-8");
	    	writer.println(json);
	    	System.out.println("saving file to " + outputFilename);
	    	writer.close();
	    } catch (Exception e) {
	       System.out.println(e.getMessage());
	    }
	}
	
	private static String getFileName(String filename, String subfolder, Integer counter) {
		// For "result" in logs with counter 2, this gives "logs/result_2.json"; a null counter
		// gives "logs/result.json".
		String outputFilename = subfolder + "/" + filename + (counter != null ? "_" + counter : "")  + ".json";
		if(new File(outputFilename).exists()) {
			// With a null counter, an existing bare name goes on with name_0.
			return getFileName(filename, subfolder, counter != null ? counter + 1 : 0); 
		}
		// Each existing file adds one recursive call before this free name is returned.
		return outputFilename;
	}
}
