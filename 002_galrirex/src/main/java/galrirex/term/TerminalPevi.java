/*
 * Checks the chip read on the terminal against tChips and, if it is found, stores a request row in
 * tRequests holding the chip number, the current time, a Type code derived from the mode, and the
 * reader string. The mode comes from the constructor or setMode: 1 gives "01", 2 gives "02", and
 * any other value gives an empty Type. The outcome is reported through the segment code: 14 for an
 * unknown chip, 8 for a stored request, 29 for an SQL failure.
 */
package galrirex.term;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import galrirex.database.SQLParam;

public class TerminalPevi extends TerminalBase implements TerminalCommonInterface {
	private int mode;

	public TerminalPevi(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int mode, int id, int ra,String vol){ 
		setHasAnswer(false);
	    
		this.mode=mode;
		this.adress =adr; 
		this.type=type;
		this.hasTerminalGraphicalDisplay=hasTerminalGraphicalDisplay;
		this.placeID= placeID;
		this.terminal_id = id;
		this.resetLockedTerminalAfter = ra;
		
		setMealOrder(new MealOrder(0, 0));
		setDisplay(new Display());
		setVolume(vol);
	}
	
	/**
	 * Resets the answer flag, chip code, reader and user so values from one frame are not carried
	 * into the next; any exception is printed rather than rethrown.
	 */
	public void nullData(){
		try{
			setHasAnswer(false);
			setChipCode(null);
			setStrReader(null);
			setUser(null);
		}
		catch (Exception e) {System.out.println("Chyba nulovani dat terminalu");}
	}
	
	public void setMode(int mode){
		this.mode=mode;
	}
	
	public int getMode(){
		return this.mode;
	}

	
	@Override
	public int doAction(byte result[]) {
		
		// Any result other than 1 from the base check is returned unchanged, so the chip and
		// reader fields are read only after it passes.
		int pchk = basePrimaryCheck(result);
		if(pchk!=1) return pchk;
		
		logger.info(getTerminalID()+" "+"Overuji cip");
		// An SQL error in the lookup also yields -1, so the caller sees it the same way as an
		// unknown chip, with return 0.
		if(this.isPeviChipInDatabase(getChipCode())==-1){
			setSegment((byte) 14);
			return 0;
		}
		
		logger.info(getTerminalID()+" "+"Cip overen");
		
		String strTerminalMode ="";
		switch(getMode()){
			case 1:{
				strTerminalMode="01";
				break;
			}
			case 2:{
				strTerminalMode="02";
				break;
			}
		}
		
		try{
			List<SQLParam> params =new ArrayList<SQLParam>();
			params.add(new SQLParam("ChipNumber", getChipCode(), "string"));
			params.add(new SQLParam("Type", strTerminalMode, "string"));
			params.add(new SQLParam("Reader", getStrReader(), "string"));

			dbmanager.doPreparedStatement("INSERT INTO tRequests (ChipNumber, Date, Type, Reader) Values (?,NOW(),?,?)", params);
			
			setSegment((byte) 8);

			logger.info(getTerminalID()+" "+"Pridavam pruchod do pozadavku");

		}
		catch(SQLException ex){
			logger.error("Chyba v prepared statementu",ex);
			setSegment((byte) 29);
			return -1;
		}
		setSegment((byte) 8);
		
		return 1;
	}
	
	/**
	 * Metoda zodpoveda jestli se cip nachazi v databazi
	 * @param chipCode kod cipu
	 * @return vrati -1 pokud cip nebyl nalezen nebo nastala chyba, jinak 1
	 */
	private int isPeviChipInDatabase(String chipCode){
		ResultSet rs = null;
		Statement stm =  dbmanager.getStatement(); 
		PreparedStatement pstm = null;
		try {
			
			// The scrollable type is what allows the beforeFirst call below; only whether a row
			// exists decides the result.
			pstm = stm.getConnection().prepareStatement("SELECT ID FROM tChips WHERE ChipNumber = ?",
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			pstm.setString(1, chipCode);
			rs=pstm.executeQuery();

			rs.beforeFirst();
			if(rs.next()){
				rs.getInt("Id");
			}else{
				logger.info(getTerminalID()+" "+"Cip: "+chipCode+ " nebyl nalezen v databazi");
				return -1;
			}		
		} 
		catch (SQLException ex){ 
			logger.error("Neznama chyba pri vyhledavani prikazu v databazi.",ex);
			return -1;
		}finally{
			// Each close has its own try, so a failure closing the result set still lets the
			// prepared statement and the statement be closed.
			try{if(rs!=null) rs.close();}catch(SQLException sqle){}
			rs=null;
			try{if(pstm!=null) pstm.close();}catch(SQLException sqle){}
			pstm=null;
			try{stm.close();}catch(SQLException sqle){}
			stm=null;
		}
		return 1;
	}
	
}
