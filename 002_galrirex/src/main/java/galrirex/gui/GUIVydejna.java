/*
 * Holds a vydejna id and its text, which toString combines for display.
 */
package galrirex.gui;

public class GUIVydejna {

    private int vydejnaId;
    private String vydejnaTxt;

    public GUIVydejna(int vydejnaId, String vydejnaTxt) {
        this.vydejnaId = vydejnaId;
        this.vydejnaTxt = vydejnaTxt;
    }

    public int getVydejnaId() {
        return vydejnaId;
    }

    public String getVydejnaTxt() {
        return vydejnaTxt;
    }

    @Override
    public String toString() {
        // Id in brackets and then the text, e.g. id 2 with "Jidelna" gives "[2] Jidelna".
        return new StringBuilder()
                .append("[")
                .append(vydejnaId)
                .append("] ")
                .append(vydejnaTxt)
                .toString();
    }
}
