/*
 * Carries one menu row that links a meal to a terminal by key values, plus its beep, segment, cook
 * and vydejOd/vydejDo fields. It is a plain holder with a getter and a setter for every field and
 * no checks on any value.
 */
package galrirex.gui;

/**
 * Trida pro ulozeni jednoho radku jidla
 * <br>
 * zde jsou ulozena pouze cizi klice (FK)
 */
public class GUIMeal {

    /**
     * Row id in the menu, distinct from meal_id, which identifies the meal itself; getMealsID and
     * getMealID return these two different values.
     */
    private int mealsID; //ID radku v menu
    private int meal_id;
    private int terminal_id;
    private int beep;
    private int segment;
    private String cook;
    private int moreBeep;
    /**
     * vydejOd and vydejDo are kept as raw strings; nothing here parses them or checks that one
     * comes before the other.
     */
    private String vydejOd;
    private String vydejDo;

    /**
     *
     * @param mealsID ID radku v menu
     * @param meal_id ID jidla
     */
    public GUIMeal(int mealsID, int meal_id, int terminal_id, int beep, int segment, String cook,
            int moreBeep, String vydejOd, String vydejDo) {
        this.mealsID = mealsID;
        this.meal_id = meal_id;
        this.terminal_id = terminal_id;
        this.beep = beep;
        this.segment = segment;
        this.cook = cook;
        this.moreBeep = moreBeep;
        // The two strings are assigned in reverse order of the parameter list, which has no
        // effect; callers must still pass vydejOd before vydejDo, since both are String and a swap
        // compiles.
        this.vydejDo = vydejDo;
        this.vydejOd = vydejOd;
    }

    public void setMealsID(int mealsID) {
        this.mealsID = mealsID;
    }

    public int getMealsID() {
        return mealsID;
    }

    public void setMealID(int meal_id) {
        this.meal_id = meal_id;
    }

    public int getMealID() {
        return meal_id;
    }

    public void setTerminalID(int terminalId) {
        this.terminal_id = terminalId;
    }

    public int getTerminalID() {
        return terminal_id;
    }

    public void setBeep(int beep) {
        this.beep = beep;
    }

    public int getBeep() {
        return beep;
    }

    public void setSegment(int segment) {
        this.segment = segment;
    }

    public int getSegment() {
        return segment;
    }

    public void setCook(String cook) {
        this.cook = cook;
    }

    public String getCook() {
        return cook;
    }

    public void setMoreBeep(int moreBeep) {
        this.moreBeep = moreBeep;
    }

    public int getMoreBeep() {
        return moreBeep;
    }

    public void setVydejOd(String vydejOd) {
        this.vydejOd = vydejOd;
    }

    public String getVydejDo() {
        return vydejDo;
    }

    public void setVydejDo(String vydejDo) {
        this.vydejDo = vydejDo;
    }

    public String getVydejOd() {
        return vydejOd;
    }
}
