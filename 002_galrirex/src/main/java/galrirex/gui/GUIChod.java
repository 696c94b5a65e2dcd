/*
 * Holds one course row with its id, text, showRest value and display position; only showRest can
 * change after construction.
 */
package galrirex.gui;

/**
 * Trida pro ulozeni jednoho chodu (ID, text, zobrazeni zbytku a poradi zobrazeni)
 */
public class GUIChod {

    private int chodId;
    private int showRest;
    private String chodTxt;
    private int showPosition;

    public GUIChod(int chodId, String chodTxt, int showRest, int showPosition) {
        this.chodId = chodId;
        this.chodTxt = chodTxt;
        this.showRest = showRest;
        this.showPosition = showPosition;
    }

    public int getChodId() {
        return chodId;
    }

    public String getChodTxt() {
        return chodTxt;
    }

    @Override
    public String toString() {
        // Puts the id in brackets before the text, e.g. id 3 with text "Polevka" gives "[3]
        // Polevka".
        return new StringBuilder()
                .append("[")
                .append(chodId)
                .append("] ")
                .append(chodTxt)
                .toString();
    }

    public int getShowRest() {
        return showRest;
    }

    public int getShowPosition() {
        return showPosition;
    }

    public void setShowRest(int rest) {
        this.showRest = rest;
    }

}
