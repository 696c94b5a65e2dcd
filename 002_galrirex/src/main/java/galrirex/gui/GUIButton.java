package galrirex.gui;

/**
 * Trida pro ulozeni jednoho radku z tabulky tlacitek
 * <br>
 * Tlacitko je vazano na terminal a na jidlo, zde jsou ulozena pouze cizi klice (FK)
 */
public class GUIButton {

    private int buttonID; //ID tlacitka (PK)
    private int terminalID; //ID terminalu (FK)
    private int button;
    private int mealID; //ID jidla (FK)

    /**
     * Arguments follow the field order: button PK, terminal FK, button, meal FK. buttonID is set
     * only here, and this class has no accessor for it.
     */
    public GUIButton(int buttonId, int terminalId, int button, int mealId) {
        this.buttonID = buttonId;
        this.terminalID = terminalId;
        this.button = button;
        this.mealID = mealId;
    }

    public void setTerminalID(int terminalID) {
        this.terminalID = terminalID;
    }

    public int getTerminalID() {
        return terminalID;
    }

    public void setButton(int button) {
        this.button = button;
    }

    public int getButton() {
        return button;
    }

    public void setMealID(int mealID) {
        this.mealID = mealID;
    }

    public int getMealID() {
        return mealID;
    }


}
