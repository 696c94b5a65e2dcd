/*
 * Answers a chip read with the state of the holder's meal order and issues nothing. doAction
 * passes the frame through the base check, the pending-message send and the extended check, and
 * lets hasUserOrdered set the order status from the chip ID. It then turns that status into a
 * display segment, a text and a return code.
 */
package galrirex.term;

public class TerminalInformacni extends TerminalBase implements TerminalCommonInterface {
	
	//constructor
	public TerminalInformacni(int adr, int type, boolean hasGraphicalDisplay, int placeID, int term_id, int resetLockedTerminalAfter, String volume){
		this.setHasAnswer(false);
		this.adress = adr;
		this.type = type;
		this.hasTerminalGraphicalDisplay = hasGraphicalDisplay;
		this.placeID = placeID;
		this.terminal_id = term_id;
		this.resetLockedTerminalAfter = resetLockedTerminalAfter;
		// Created up front so that nullData and doAction can read and reset the order status
		// without a null check.
		this.setMealOrder(new MealOrder(0, 0));		
		this.setDisplay(new Display());
		this.setVolume(volume);
	}
	
	@Override
	public void nullData(){
		try{
			this.setHasAnswer(false);
			this.setChipCode(null);
			this.setStrReader(null);
			this.setTempDisplayText(null);
			this.setUser(null);
			this.getMealOrder().setStatus(0);
			this.getDisplay().nullDisplay();
		}catch(Exception e){
			logger.fatal("!!!!! Chyba nulovani dat terminalu !!!!!");
		}
	}
	
	public int doAction(byte[] byteBuffer){
		int ret = basePrimaryCheck(byteBuffer);
		if (ret != 1){
			return ret;
		}
		// pokud je dim hotov posila potvrzeni
		ret = sendMessesIgnoreVolume();
		if ( ret == -2) return ret;
		
		ret = extendedPrimaryCheck();
		if (ret != 1){
			return ret;
		}
		hasUserOrdered(this.getChipID());

		// Status -99 returns -1, the statuses -3, -2 and -1 return 0, and the default returns 1.
		switch(this.getMealOrder().getStatus()){
			case -99: 	this.setSegment((byte)29);		//ERRSYS
						this.setTempDisplayText("Syst. chyba");
						this.setInformationDisplay();
						return -1;
			case -3: 	this.setSegment((byte)11);	//NOT_VALID
						this.setTempDisplayText("Jiny terminal");
						this.setInformationDisplay();
						return 0;
			case -2: 	this.setSegment((byte)15);	//EATEN
						this.setTempDisplayText("Uz vydano");						
						this.setInformationDisplay();
						this.getDisplay().setEXPosition(sc.addWhiteSpacesTo16(this.getMealOrder().getMealName()), 1);
						return 0;
			case -1:	this.setSegment((byte)0);	//NONE
						this.setTempDisplayText("NEOBJEDNANO");
						this.setInformationDisplay();
						return 0;
			// Any other status, including 0 and unlisted negatives, takes the same path in both
			// arms, setting no new text and returning 1.
			default:	if (this.getMealOrder().getStatus() > 0){
						this.setInformationDisplay();
						return 1;
					}else{
						this.setInformationDisplay();
						return 1;
					}
		}
	}
	
}
