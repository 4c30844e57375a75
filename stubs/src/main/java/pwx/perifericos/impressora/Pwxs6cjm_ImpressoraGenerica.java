/*
 * Stand-in for the outside printer library's generic printer: the names of the installed printers,
 * through javax.print (CUPS on Linux).
 */
package pwx.perifericos.impressora;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class Pwxs6cjm_ImpressoraGenerica {

	public String[] getNomesImpressoras() {
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		String[] names = new String[services.length];
		for (int i = 0; i < services.length; i++) {
			names[i] = services[i].getName();
		}
		return names;
	}
}
