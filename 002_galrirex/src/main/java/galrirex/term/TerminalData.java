/*
 * Maps day numbers 1 to 7 and variant numbers 0 to 3 to fixed Czech display texts, and returns a
 * fallback text for any other number.
 */
package galrirex.term;

public class TerminalData {
	public String getWeekDayName(int day){
		switch (day){
			case 1: return "Pondeli";
			case 2: return "Utery";
			case 3: return "Streda";
			case 4: return "Ctvrtek";
			case 5: return "Patek";
			case 6: return "Sobota";
			case 7: return "Nedele";
		}
		return "Chyba";
	}
	
	public String getVariantName(int variant){
		switch (variant){
			case 0: return "Zvolte variantu";
			case 1: return "Snidane";
			case 2: return "Obed";
			case 3: return "Vecere";
			
			
		}
		return "Spatne tlacitko";
	}
}
