/*
 * Translates numeric terminal type codes into Czech display labels and exposes the ordered list of
 * known codes, so a selection index can be turned back into a code.
 */
package galrirex.gui;

/**
 * Pomocna trida, vyfasuje veci jako seznam terminalu atp. 
 */
public class GUIUtils {
    
    public static final String VYDEJOVY_TERMINAL = "výdejový";
    public static final String OBJEDNAVKOVY_KLASIK_TERMINAL = "objednávkový klasik";
    public static final String INFORMACNI_TERMINAL = "informační";
    public static final String MINUTKOVY_TERMINAL = "minutkový";
    public static final String OBJEDNAVKOVY_NOVY_TERMINAL = "objednávkový nový";
    public static final String DOCHAZKOVY_MARKTIME_TERMINAL = "docházka MarkTime";
    public static final String PEVI_TERMINAL = "pevi";
    public static final String NEURCENO_TERMINAL = "neurčeno";
    /**
     * Order matters: index 0 is type 1 and index 6 is type 1024, the same codes getTerminalName
     * and Router handle.
     */
    private static final int[] TERMINAL_TYPES = {1, 2, 3, 4, 5, 100, 1024};
    
    public String getTerminalName(int type) {
        switch(type){
            case 1: return GUIUtils.VYDEJOVY_TERMINAL;
            case 2: return GUIUtils.OBJEDNAVKOVY_KLASIK_TERMINAL;
            case 3: return GUIUtils.INFORMACNI_TERMINAL; 
            case 4: return GUIUtils.MINUTKOVY_TERMINAL;
            case 5: return GUIUtils.OBJEDNAVKOVY_NOVY_TERMINAL;
            case 100: return GUIUtils.DOCHAZKOVY_MARKTIME_TERMINAL;
            case 1024: return GUIUtils.PEVI_TERMINAL;
            // Any code outside the seven listed gets the "neurčeno" label.
            default: return GUIUtils.NEURCENO_TERMINAL;
        }
    }
    
    public int getSelectedTerminalType(int itemID){
        // itemID must be 0 to 6; e.g. 5 returns 100, while 7 throws
        // ArrayIndexOutOfBoundsException.
        return GUIUtils.TERMINAL_TYPES[itemID];
    }
    
    public int[] getTerminalTypesArray(){
        // Returns the shared array itself, so callers must not write into it.
        return GUIUtils.TERMINAL_TYPES;
    }
    
    
}
