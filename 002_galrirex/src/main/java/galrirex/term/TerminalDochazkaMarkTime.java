/*
 * Handles attendance terminal frames once the base checks pass: a frame from reader "01" is a
 * button press, one from reader "81" is a chip read, and a frame from any other reader falls
 * through to return 1. A button press decodes the button code into lastButtonTouched, turns it
 * into the direction held in state and looks up the passage type held in typPruchodu. A chip read
 * that passes its check and matches a user inserts one row into zw_commes from those two fields,
 * unless state is 0. Both fields outlive a single frame, so the button must come before the chip;
 * nullData clears typPruchodu but never state.
 */
package galrirex.term;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import galrirex.database.DBManager;
import galrirex.database.SQLParam;

public class TerminalDochazkaMarkTime extends TerminalBaseButton implements TerminalCommonInterface
{
	private TerminalData terminalData;
	private int numberOfButtonTouched;
	/**
	 * Direction used by the next chip read. Buttons 1 and 6 set it to 1 and 2, and any other
	 * button leaves it unchanged. It starts at 1 and survives nullData, so successive chip reads
	 * reuse the last chosen direction.
	 */
	private int state = 1;
	/**
	 * Passage type written as type_id. It is 0 until a button with a mapping in rtr_buttons is
	 * pressed, and nullData sets it back to 0 after each stored passage.
	 */
	private int typPruchodu = 0;

	/**
	 * Separate connection configured from databaseMarktime.xml, used for user lookups, type texts
	 * and the insert. Button mappings come from the inherited dbmanager instead.
	 */
	private DBManager dbMSSQL;
	/**
	 * -1 means no user has been resolved for the current chip.
	 */
	private int userID;

	public TerminalDochazkaMarkTime(int adr, int type, boolean hasGraphicalDisplay,int placeID, int term_id, int resetLockedTerminalAfter, String volume)
	{
		setHasAnswer(false);
		this.adress = adr;
		this.type = type;
		this.hasTerminalGraphicalDisplay = hasGraphicalDisplay;
		this.placeID = placeID;
		this.terminal_id = term_id;
		this.resetLockedTerminalAfter = resetLockedTerminalAfter;

		this.setDisplay(new Display());
		this.setVolume(volume);

		this.terminalData = new TerminalData();

		// If the settings cannot be loaded, the error is only logged and dbMSSQL stays null.
		try{
			dbMSSQL = new DBManager("src/galrirex/setting/databaseMarktime.xml");
		}catch (Exception e){//pokud se nezdari nacist databazi
			logger.error("Nepodarilo se nacist nastaveni databaze pro terminal MarkTime");
		}
	}

	/**
	 * Clears per-read data after a stored passage or a logout, so the next frame starts without a
	 * chip, user or type. Any exception is printed and swallowed.
	 */
	public void nullData()
	{
		try{
			this.setHasAnswer(false);
			this.setChipCode(null);
			this.setStrReader(null);
			this.setTempDisplayText(null);
			this.setMeal(0);
			this.numberOfButtonTouched = 0;
			this.typPruchodu = 0;
			this.setUser(null);
			userID = -1;
		}catch (Exception e)
		{
			System.out.println("Chyba nulovani dat terminalu");
		}
	}


	/**
	  Zakladni zpracovavaci funkce
	  @param byteBuffer
	 * @return 1 = OK
	 * 0 = cip nenalezen
	 * -2 = odhlaseni
	 * jinak navratova hodnota kontrol
	 */
	public int doAction(byte[] byteBuffer)
	{
		// Any result other than 1 from the inherited frame check is passed straight back.
		int ret = basePrimaryCheck(byteBuffer);
		if (ret != 1)
		{
			return ret;
		}

		// pokud je dim hotov, tak posila potvrzeni
		ret = sendMessesIgnoreVolume();
		// A -2 from sendMessesIgnoreVolume ends processing with that code.
		if (ret == -2) {
			return ret;
		}

		// Reader "01" carries a button press in the first two characters of the chip code, so the
		// chip code must be non-null and at least two characters long or substring throws.
		if (getStrReader().compareTo("01")==0)
		{
			// Code "00" is a logout: the data is cleared and -2 returned, so
			// decodeLastButtonTouched never receives "00" from here.
			if (getChipCode().substring(0, 2).compareTo("00")==0)
			{
				nullData();

                // nastaveni priznaku odhlaseni na displeji
				this.getDisplay().setLogout(true);

				return  -2;
			}
			else
			{
				this.getLastButtonTouched();//zisskani aktualniho tlacitka
				// For example, "0b" becomes button 12 and "06" becomes 6; an unrecognised code
				// leaves the previous button number in place.
				decodeLastButtonTouched(getChipCode().substring(0, 2));
				//Vynulovani poctu stisku a nastaveni Stavu a Pruchodu
				this.setNumberOfButtonTouched(0);
				// Button 1 yields state 1, button 6 yields state 2, and any other button keeps the
				// current state.
				state = getState();

				if (state == 0) // pokud jede z poloziek menu
				{
				this.setTempDisplayText("Prichod/odchod");
				this.getDisplay().setEXPosition(sc.addWhiteSpacesTo16(this.getTempDisplayText()), 1);                      
				}
				else // pokud jede z tlacitek
				{
					//skenovano z tlacitka
					if (getTypeOnButtonFromMarkTime() != -1)// pokud je vubec neco namapovano do DB
					{
						typPruchodu = getTypeOnButtonFromMarkTime();
						this.getDisplay().setEXPosition(sc.addWhiteSpacesTo16(getTypeStringValueFromMarkTime(typPruchodu)), 2);
					}
					this.getDisplay().setEXPosition(sc.addWhiteSpacesTo16(getStateStringValue(state)), 1);
				}
			}
		}


		// Checked independently of the button branch, but a button frame leaves strReader at "01",
		// so at most one branch runs per frame.
		if (getStrReader().compareTo("81") == 0)
		{
			// overeni zda je vubec povoleno nacitat cipy na terminalu
      ret = extendedPrimaryCheckForMarkTime();

                          
			if (ret != 1)
			{
				setTempDisplayText("Chybny povel");
				getDisplay().setEXPosition(sc.addWhiteSpacesTo16(getTempDisplayText()), 1);

				return ret;
			}

			// A lookup error also gives -1, so it is reported the same way as an unknown chip.
			userID = getUserIDFromMarkTime();
			// kdyz je userID == -1 pak user neexistuje
			if ( userID == -1 )
			{
				setTempDisplayText("Cip nenalezen");
				getDisplay().setEXPosition(sc.addWhiteSpacesTo16(getTempDisplayText()), 1);
				getDisplay().setEXPosition(sc.addWhiteSpacesTo14(getChipCode()), 2);

				return 0;
			}
			else // pokud user existuje
			{
				// With state 0 nothing is stored and the read data is not cleared.
				if (state == 0)
				{
          getDisplay().setEXPosition(sc.addWhiteSpacesTo16("Prichod/odchod"), 1);
				}
				else
				{
					this.getDisplay().setEXPosition(sc.addWhiteSpacesTo16(getUserNameFromMarkTime()), 1);                            

					// Each value is passed as a string with a type name. For example, state 2
					// after button 6, with type 5 mapped in rtr_buttons, gives inOut 2 and type_id
					// 5.
					List<SQLParam> params = new ArrayList<SQLParam>();
					params.add( new SQLParam("inOut", "" + state, "int") );	
					params.add( new SQLParam("type_id", "" + typPruchodu, "int") );
					params.add( new SQLParam("chipCode", "" + getChipCode(), "string") );
					params.add( new SQLParam("user_id", "" + userID, "int") );
					try {
						// getdate() takes the timestamp on the SQL Server side. A failed insert is
						// logged and answered as an error, and the read data stays.
						dbMSSQL.doPreparedStatement("INSERT into zw_commes (date, inOut, type_id, chipCode, user_id) VALUES (getdate()," +
                     		 	 "?,?,?,?)", params);
					}catch (SQLException e) {
						logger.error("Nepodarilo se zapsat pruchod do MarkTime", e);
						return -1;
					}finally {
						params.clear();
						params = null;
					}
					// Clearing here resets typPruchodu and the chip but keeps state, so the next
					// chip read reuses the same direction.
					nullData();
				}
			}
		}
		// Reached after a button frame, a stored passage, a state-0 read or a frame from another
		// reader.
		return 1;
	}

		private void setNumberOfButtonTouched(int number){
			this.numberOfButtonTouched = number;
		}

		/**
		 * Reads the button number set by decodeLastButtonTouched. Only buttons 1 and 6 change the
		 * direction; every other number returns the current value.
		 */
		private int getState(){
			switch (this.getLastButtonTouched()){
				case 1: return 1;
				case 6: return 2;
			}
			return this.state;
		}

		/**
		 * Maps two-character codes, ignoring case, to button numbers. "00" to "07" keep their
		 * digit value, and a letter a to f after digit N gives 10*(N+1) plus 1 to 6, so "1c" gives
		 * 23 and "2f" gives 36; "7a" alone gives 100. At most one test matches, and no match
		 * leaves the stored number unchanged.
		 */
		private void decodeLastButtonTouched( String lastButtonTouched){
			if (lastButtonTouched.equalsIgnoreCase("00")) {
				this.setLastButtonTouched(0);
			}
			if (lastButtonTouched.equalsIgnoreCase("01")) {
				this.setLastButtonTouched(1);
			}
			if (lastButtonTouched.equalsIgnoreCase("02")) {
				this.setLastButtonTouched(2);
			}
			if (lastButtonTouched.equalsIgnoreCase("03")) {
				this.setLastButtonTouched(3);
			}
			if (lastButtonTouched.equalsIgnoreCase("04")) {
				this.setLastButtonTouched(4);
			}
			if (lastButtonTouched.equalsIgnoreCase("05")) {
				this.setLastButtonTouched(5);
			}
			if (lastButtonTouched.equalsIgnoreCase("06")) {
				this.setLastButtonTouched(6);
			}
			if (lastButtonTouched.equalsIgnoreCase("07")) {
				this.setLastButtonTouched(7);
			}
			if (lastButtonTouched.equalsIgnoreCase("0a")) {
				this.setLastButtonTouched(11);
			}
			if (lastButtonTouched.equalsIgnoreCase("0b")) {
				this.setLastButtonTouched(12);
			}
			if (lastButtonTouched.equalsIgnoreCase("0c")) {
				this.setLastButtonTouched(13);
			}
			if (lastButtonTouched.equalsIgnoreCase("0d")) {
				this.setLastButtonTouched(14);
			}
			if (lastButtonTouched.equalsIgnoreCase("0e")) {
				this.setLastButtonTouched(15);
			}
			if (lastButtonTouched.equalsIgnoreCase("0f")) {
				this.setLastButtonTouched(16);
			}
			if (lastButtonTouched.equalsIgnoreCase("1a")) {
				this.setLastButtonTouched(21);
			}
			if (lastButtonTouched.equalsIgnoreCase("1b")) {
				this.setLastButtonTouched(22);
			}
			if (lastButtonTouched.equalsIgnoreCase("1c")) {
				this.setLastButtonTouched(23);
			}
			if (lastButtonTouched.equalsIgnoreCase("1d")) {
				this.setLastButtonTouched(24);
			}
			if (lastButtonTouched.equalsIgnoreCase("1e")) {
				this.setLastButtonTouched(25);
			}
			if (lastButtonTouched.equalsIgnoreCase("1f")) {
				this.setLastButtonTouched(26);
			}
			if (lastButtonTouched.equalsIgnoreCase("2a")) {
				this.setLastButtonTouched(31);
			}
			if (lastButtonTouched.equalsIgnoreCase("2b")) {
				this.setLastButtonTouched(32);
			}
			if (lastButtonTouched.equalsIgnoreCase("2c")) {
				this.setLastButtonTouched(33);
			}
			if (lastButtonTouched.equalsIgnoreCase("2d")) {
				this.setLastButtonTouched(34);
			}
			if (lastButtonTouched.equalsIgnoreCase("2e")) {
				this.setLastButtonTouched(35);
			}
			if (lastButtonTouched.equalsIgnoreCase("2f")) {
				this.setLastButtonTouched(36);
			}
			if (lastButtonTouched.equalsIgnoreCase("7a")) {
				this.setLastButtonTouched(100);
			}
			lastButtonTouched = null;
		}

		private String getStateStringValue(int state){
			switch(state){
				case 1: return ">>\u00a0Prichod";
				case 2: return "Odchod >>";
			}
			return "! Neznamy !";
		}

		/**
		 * Returns typeText from the zw_types row with this id. It returns "Neznamy" when no row
		 * matches and an empty string on a query error, and closes the result set and statement in
		 * every case.
		 */
		private String getTypeStringValueFromMarkTime(int typeID){
			ResultSet rs = null;

			Statement stm = dbMSSQL.getStatement();

			try{
				rs = stm.executeQuery("SELECT * FROM zw_types WHERE type_id =" + typeID);
				// navrati text pokud existuje vazba
				if (rs.next()){
					return rs.getString("typeText");
				}
				else {
					logger.info("Neexistuje platné propojení s MarkTimem " + typeID);
					return "Neznamy";
				}
			}catch (SQLException e){
				logger.warn("Chyba pri parovani tlacitka s typem pruchodu. Pravdepodobne neni nastaveno");
                return "";
            } finally {
                try { if (rs != null) rs.close(); } catch (SQLException ex) {}
                rs = null;
                try { stm.close(); } catch (SQLException ex) {}
                stm = null;
            }
		}

		/**
		 * Reads meal_id from the rtr_buttons row for this terminal and the last button number,
		 * through the inherited dbmanager connection, and uses that column as the passage type. It
		 * returns -1 when no row exists or the query fails.
		 */
		private int getTypeOnButtonFromMarkTime(){
			ResultSet rs = null;
			Statement stm = dbmanager.getStatement();

			try{
				rs = stm.executeQuery("SELECT * FROM rtr_buttons WHERE terminal_id ="
					+ this.getTerminalID() + " AND" +
					" button =" + this.getLastButtonTouched());
				// Places the cursor before the first row so that next() reads the first match.
				rs.beforeFirst();

				if ( rs.next() ){
					return rs.getInt("meal_id");
				}
				else{
					logger.info(getTerminalID() + " " + "Neni nadefinovana zadna akce na tlacitku " + this.getLastButtonTouched());
					return -1;
				}
			}catch (SQLException e){
				logger.warn("Chyba pri parovani tlacitka s typem pruchodu. Pravdepodobne neni nastaveno");
                return -1;
            } finally {
                try { if (rs != null) rs.close(); } catch (SQLException ex) {}
                rs = null;
                try { stm.close(); } catch (SQLException ex) {}
                stm = null;
            }
    }

		/**
		 * Matches the chip code ignoring case, as getUserIDFromMarkTime does.
		 */
		private String getUserNameFromMarkTime(){
			ResultSet rs = null;
			Statement stm = dbMSSQL.getStatement();
			PreparedStatement ps = null;

			try{
				// kod cipu se predava jako parametr, ne vlozenim do SQL
				ps = stm.getConnection().prepareStatement("SELECT * FROM j03user WHERE upper(j03chipcode) = upper(?)");
				ps.setString(1, getChipCode());
				rs = ps.executeQuery();

				// Only the first matching user's name is returned. An empty string stands for no
				// match or an error and is then shown as a blank first line.
				if (rs.next()){
					return rs.getString("j03Name");
				}
				else {
					logger.info("Nebyl nalezen žádný uživatel s tímto čipem " + this.getChipCode());
					return "";
				}
			}catch (SQLException e){
				logger.error("Neznama chyba pri vyhledavani prikazu v databazi.", e);
                return "";
            } finally {
                // Closes the result set, the prepared statement and the statement that supplied
                // the connection, ignoring any failure on each.
                try { if (rs != null) rs.close(); } catch (SQLException ex) {}
                rs = null;
                try { if (ps != null) ps.close(); } catch (SQLException ex) {}
                ps = null;
                try { stm.close(); } catch (SQLException ex) {}
                stm = null;
            }
		}

		/**
		 * Returns j03ID of the first user whose chip code equals the read one ignoring case, or -1
		 * when none matches or the query fails.
		 */
		private int getUserIDFromMarkTime(){
			ResultSet rs = null;
			Statement stm = dbMSSQL.getStatement();
			PreparedStatement ps = null;

			try{
				// kod cipu se predava jako parametr, ne vlozenim do SQL
				ps = stm.getConnection().prepareStatement("SELECT * FROM j03user WHERE upper(j03chipcode) = upper(?)");
				ps.setString(1, getChipCode());
				rs = ps.executeQuery();

				if (rs.next()){
					return rs.getInt("j03ID");
				}
				else {
					return -1;
				}
			}catch (SQLException e){
				logger.info("Nebyl nalezen žádný uživatel s tímto čipem " + this.getChipCode() + " "+e);
                return -1;
            } finally {
                try { if (rs != null) rs.close(); } catch (SQLException ex) {}
                rs = null;
                try { if (ps != null) ps.close(); } catch (SQLException ex) {}
                ps = null;
                try { stm.close(); } catch (SQLException ex) {}
                stm = null;
            }
		}
}
