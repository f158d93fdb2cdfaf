/*
 * Builds a shared registry of scale objects keyed by name, one instance per listed scale class,
 * filled when the class is first loaded. Each key is the class's simple name, such as "A_major",
 * which is the same string each scale passes to AbstractScale, so a key equals that scale's
 * getName.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.Scale;

import java.util.Map;
import java.util.TreeMap;

public class Scales {
	/**
	 * TreeMap keeps the keys in string order, so iteration runs A_major, A_minor, then AisB_major,
	 * because '_' sorts before 'i'.
	 */
	public static Map<String, Scale> INSTANCES = new TreeMap<String, Scale>();
	
	static {
		// Runs once at class load, so the map is already filled when any code first reads
		// INSTANCES.
		Scales.initInstances();
	}
	
	/**
	 * Calling this again puts fresh instances under the same keys, replacing the earlier objects
	 * that callers may still hold.
	 */
	public static void initInstances() {
		//major
		INSTANCES.put(A_major.class.getSimpleName(), new A_major());
		INSTANCES.put(H_major.class.getSimpleName(), new H_major());
		INSTANCES.put(C_major.class.getSimpleName(), new C_major());
		INSTANCES.put(D_major.class.getSimpleName(), new D_major());
		INSTANCES.put(E_major.class.getSimpleName(), new E_major());
		INSTANCES.put(F_major.class.getSimpleName(), new F_major());
		INSTANCES.put(G_major.class.getSimpleName(), new G_major());
		
		//minor
		INSTANCES.put(A_minor.class.getSimpleName(), new A_minor());
		INSTANCES.put(H_minor.class.getSimpleName(), new H_minor());
		INSTANCES.put(C_minor.class.getSimpleName(), new C_minor());
		INSTANCES.put(D_minor.class.getSimpleName(), new D_minor());
		INSTANCES.put(E_minor.class.getSimpleName(), new E_minor());
		INSTANCES.put(F_minor.class.getSimpleName(), new F_minor());
		INSTANCES.put(G_minor.class.getSimpleName(), new G_minor());
		
		//special
		INSTANCES.put(AisB_major.class.getSimpleName(), new AisB_major());
		INSTANCES.put(CisDes_major.class.getSimpleName(), new CisDes_major());
		INSTANCES.put(DisEs_major.class.getSimpleName(), new DisEs_major());
		INSTANCES.put(GisAs_major.class.getSimpleName(), new GisAs_major());
		INSTANCES.put(FisGes_major.class.getSimpleName(), new FisGes_major());
	}
}
