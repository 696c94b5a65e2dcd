/*
 * Declares the contract shared by every terminal: its address and type, the current user, the
 * communication bytes, lock and cycle counting, the display and beep settings, and the injected
 * settings, database manager and printer. doAction handles an incoming command, and initialize
 * prepares the terminal. TerminalCommonModel gives the stored-field implementation of most of
 * these members.
 */
package galrirex.term;

import galrirex.comm.GlobalSetting;
import galrirex.database.DBManager;
import galrirex.user.User;

public interface TerminalCommonInterface {
    public abstract void nullData();
    public abstract void setUser(User u);
    public abstract User getUser();
    public abstract int getAdress();
    public abstract int getType();
    public abstract void setHasAnswer(boolean ans);
    public abstract boolean getHasAnswer();
    public abstract byte[] getCommByte();
    public abstract void setCommByte(byte[] commByte);
    public abstract void setLock(boolean l);
    public abstract  boolean getLock();
    public abstract int getLockedCycles();
    /**
     * In TerminalCommonModel, each call advances the lock counter and releases the lock once the
     * counter passes the setResetAfter threshold.
     */
    public abstract void addCycles();
    public abstract void setResetAfter(int ra);
    public abstract void setLastClockSetTime(long timeWhenSet);
    public abstract long getLastClockSetTime();
    public abstract Display getDisplay();
    public abstract void setSegment(byte segment);
    public abstract byte getSegment();
    public abstract boolean getHasTerminalDisplay();
    public abstract void setRequestOldData(boolean s);
    public abstract boolean getRequestOldData();
    public abstract void setMealBeep(int s);
    public abstract int getMealBeep();
    public abstract void setVolume(String s);
    public abstract String getVolume();
    public abstract void setBeepLength(byte s);
    public abstract byte getBeepLength();
    public abstract void setStrReader(String reader);
    public abstract String getStrReader();
    public abstract int doAction(byte[] commByte);
    public abstract void setGlobalSetting(GlobalSetting gs);
    public abstract void setDBManager(DBManager db);
    public abstract void setPrinter(boolean printer, String printerDevice);
    public abstract void initialize();
    
}
