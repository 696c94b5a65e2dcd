/*
 * Holds the per-terminal state behind TerminalCommonInterface. It mostly stores and returns
 * fields, and subclasses read its protected fields, such as the database manager, global settings,
 * place and terminal ids, directly. addCycles is the one method with logic: it counts cycles and
 * unlocks the terminal after a configurable number of them. Collaborators are set through setters,
 * and initialize must run before the string converter is used.
 */
package galrirex.term;

import org.apache.log4j.Logger;

import galrirex.comm.GlobalSetting;
import galrirex.comm.MainPort;
import galrirex.database.DBManager;
import galrirex.user.User;
import galrirex.util.StringConvertor;

public abstract class TerminalCommonModel implements TerminalCommonInterface{

    /**
     * The logger is fetched under the MainPort class, so every terminal logs through that one
     * logger.
     */
    protected static Logger logger = Logger.getLogger(MainPort.class);
    /**
     * This field is static, so it holds one printer device shared by all terminals. Any terminal's
     * setPrinter call changes it for all of them.
     */
    protected static String printerDevice = "/dev/lp0";
    protected int resetLockedTerminalAfter = 20;
    protected int adress;
    protected int type;
    private boolean hasAnswer = false;
    private boolean lock = false;
    protected int lockedCycles = 0;
    protected int placeID;
    private User user = null;
    /**
     * The volume starts as the string "-1" until setVolume is called.
     */
    private String volume = "-1";
    private boolean requestOldData = false;
    private byte[] commByte = null;
    private long lastClockSetTime;
    protected boolean hasTerminalGraphicalDisplay;
    private Display display;
    private byte segment = 0;
    private int mealBeep;
    private byte beepLength;
    private String strReader;
    private String chipCode;
    private int chipID = 0;
    protected int sourceAdress;
    protected int terminal_id;
    protected StringConvertor sc;
    protected DBManager dbmanager;
    protected GlobalSetting gs;
    protected boolean printer = false;

    public void setUser(User u) {
        user = u;
    }
    public User getUser() {
        return user;
    }
    public int getAdress() {
        return adress;
    }
    public void setHasAnswer(boolean ans) {
        hasAnswer = ans;
    }
    public boolean getHasAnswer() {
        return hasAnswer;
    }
    public int getType() {
        return type;
    }
    public byte[] getCommByte() {
        return commByte;
    }
    public void setCommByte(byte[] commOrder) {
        commByte = commOrder;
    }
    public void setLock(boolean l) {
        lock = l;
    }
    public  boolean getLock() {
        return lock;
    }
    public int getLockedCycles() {
        return lockedCycles;
    }
    /**
     * With the default threshold of 20, calls raise lockedCycles from 0 to 21. The 22nd call sees
     * 21 > 20, clears the counter and unlocks. The counter runs whether or not the terminal is
     * locked.
     */
    public void addCycles() {
        if(lockedCycles>resetLockedTerminalAfter) {
            lockedCycles=0;
            lock=false;
        } else {
            ++lockedCycles;
        }
    }
    public void setResetAfter(int ra) {
        resetLockedTerminalAfter=ra;
    }
    public void setLastClockSetTime(long timeWhenSet) {
        lastClockSetTime = timeWhenSet;
    }
    public long getLastClockSetTime() {
        return lastClockSetTime;
    }
    public void setDisplay(Display d) {
        display = d;
    }
    public Display getDisplay() {
        return display;
    }
    public void setSegment(byte seg) {
        segment = seg;
    }
    public byte getSegment() {
        return segment;
    }
    public boolean getHasTerminalDisplay() {
        return hasTerminalGraphicalDisplay;
    }
    public void setRequestOldData(boolean rqOldData) {
        requestOldData = rqOldData;
    }
    public boolean getRequestOldData() {
        return requestOldData;
    }
    public void setMealBeep(int num) {
        mealBeep = num;
    }
    public int getMealBeep() {
        return mealBeep;
    }
    public void setVolume(String vol) {
        volume = vol;
    }
    public String getVolume() {
        return volume;
    }
    public void setBeepLength(byte bl) {
        beepLength = bl;
    }
    public byte getBeepLength() {
        return beepLength;
    }
    public void setStrReader(String reader) {
        strReader = reader;
    }
    public String getStrReader() {
        return strReader;
    }
    public void setChipCode(String cc) {
        chipCode = cc;
    }
    public String getChipCode() {
        return chipCode;
    }
    public void setChipID(int id) {
        chipID = id;
    }
    public int getChipID() {
        return chipID;
    }
    public void setSourceAddress(int src) {
        sourceAdress = src;
    }
    public int getSourceAdress() {
        return sourceAdress;
    }
    public int getTerminalID() {
        return terminal_id;
    }
    public int getPlaceID() {
        return placeID;
    }
    public void setGlobalSetting(GlobalSetting globalSetting) {
        gs = globalSetting;
    }
    public void setDBManager(DBManager db) {
        dbmanager = db;
    }
    public void setPrinter(boolean printer, String printerDevice) {
        this.printer=printer;
        // The device is written to the shared static field, while the printer flag stays per
        // instance.
        TerminalCommonModel.printerDevice= printerDevice;
    }
    /**
     * sc stays null until initialize runs, so any use of the converter before it would fail.
     */
    public void initialize() {
        sc = new StringConvertor();
    }
       
}
