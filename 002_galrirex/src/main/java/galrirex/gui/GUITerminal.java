/*
 * Mirrors one row of the terminal table as plain fields with a getter and a setter each; no value
 * is validated.
 */
package galrirex.gui;

/**
 * Trida pro ulozeni jednoho radku z tabulky terminalu
 */
public class GUITerminal {

    private int terminalID; //ID terminalu (PK)
    private int address;
    /**
     * Holds the same codes that GUIUtils.getTerminalName turns into labels and Router maps to
     * terminal classes, e.g. 1024 is labelled "pevi".
     */
    private int type; //typ terminalu
    /**
     * Router reads the Mode column only when it builds a type 1024 terminal.
     */
    private int mode;
    /**
     * Router selects terminals by this same instance number column.
     */
    private int instanceNumber;
    /**
     * Held as an int here, whereas Router reads the same column through ResultSet.getBoolean.
     */
    private int hasGraphicalDisplay;
    private int placeID; //ID vydejny (FK)

    public GUITerminal(int terminalID, int address, int type, int mode,
            int instanceNumber, int hasGraphicalDisplay, int placeID) {

        this.terminalID = terminalID;
        this.address = address;
        this.type = type;
        this.mode = mode;
        this.instanceNumber = instanceNumber;
        this.hasGraphicalDisplay = hasGraphicalDisplay;
        this.placeID = placeID;
    }
    //getters & setters
    public void setTerminalID(int terminalID) {
        this.terminalID = terminalID;
    }

    public int getTerminalID() {
        return terminalID;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getAddress() {
        return address;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setInstanceNumber(int instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    public void setHasGraphicalDisplay(int hasDisplay) {
        this.hasGraphicalDisplay = hasDisplay;
    }

    public int getHasGraphicalDisplay() {
        return hasGraphicalDisplay;
    }

    public void setPlaceID(int placeID) {
        this.placeID = placeID;
    }

    public int getPlaceID() {
        return placeID;
    }
}
