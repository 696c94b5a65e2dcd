package galrirex.term;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import galrirex.database.SQLParam;

public class TerminalMinutka extends TerminalBaseButton implements TerminalCommonInterface {


	public TerminalMinutka(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID,int id, int ra,String vol){
		setHasAnswer(false);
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

	@Override
	public void nullData(){
		try{
			setHasAnswer(false);
			setChipCode(null);
			setStrReader(null);
			setTempDisplayText(null);
			setMeal(0);
			setUser(null);
			getMealOrder().setStatus(0);
			this.getDisplay().nullDisplay();
		}
		catch (Exception e) {logger.error("Chyba nulovani dat terminalu");}
	}
	@Override
	public int doAction(byte result[]){	
		int pchk = basePrimaryCheck(result);
		if(pchk!=1) return pchk;

		int smess=sendMessesIgnoreVolume();
		if(smess==-2) return smess;

		if(getStrReader().compareTo("01")==0){//Nastaveni pomoci TS
			decodeLastButtonTouched(getChipCode().substring(0, 2));

			if(getLastButtonTouched()==0){//Zadne tlacitko
				getDisplay().nullDisplay();
			}
			else{
				getMealOnButton();
				getDisplay().nullDisplay();//its done only for show display query 
				getDisplay().setEXPosition(sc.addWhiteSpacesTo14(getTempDisplayText())+'\u0010'+'\u0001', 3);
			}
			return -2;
		}

		if(getStrReader().compareTo("81")==0){// Cipkem objednavam
			//hand check
			int echk = extendedPrimaryCheck();
			if(echk!=1) return echk;

			if(getLastButtonTouched()==0){
				hasUserOrdered(getChipID());

				switch(getMealOrder().getStatus()){
				case -99:
					setSegment((byte) 29);
					logger.info(getTerminalID()+" "+"*Min* StrID: "+getUser().getId()+" || Syst. chyba");
					setTempDisplayText("Syst. chyba");
					setInformationDisplay();
					return -1;
				case -3:
					setSegment((byte) 11);
					logger.info(getTerminalID()+" "+"*Min* StrID: "+getUser().getId()+" || Jiny terminal");
					setTempDisplayText("Jiny terminal");
					setInformationDisplay();
					return 0;
				case -2:
					setSegment((byte) 15);
					logger.info(getTerminalID()+" "+"*Min* StrID: "+getUser().getId()+" || Uz vydano");
					setTempDisplayText("Uz vydano");
					setInformationDisplay();
					getDisplay().setEXPosition(sc.addWhiteSpacesTo16(getMealOrder().getMealName()),1);
					return 0;
				case -1:
					setSegment((byte) 0);
					logger.info(getTerminalID()+" "+"*Min* StrID: "+getUser().getId()+" || NEOBJEDNANO");
					setTempDisplayText("NEOBJEDNANO");
					setInformationDisplay();
					return 0;
				default:
					if(getMealOrder().getStatus()>0){//PROBIHA OBJEDNAVANI
						setInformationDisplay();
						requestMeal(getMealOrder().getOrderNumber());
						if(printer){
							try (PrintStream ps = new PrintStream(new FileOutputStream(printerDevice))) {
								ps.println("-----------------");

								Calendar cal = Calendar.getInstance();
								DateFormat df = DateFormat.getDateInstance(DateFormat.FULL );
								ps.println((sc.internationalToEnglish(df.format(cal.getTime()))+" "+cal.get(Calendar.HOUR_OF_DAY) +":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND)));
								ps.println((sc.internationalToEnglish(getUser().getName()+" "+getUser().getId())));
								ps.println((sc.internationalToEnglish(getTempDisplayText()+" 1 ks")));
								ps.println("Denni suma: "+getDayMoney()+ " Kc");
								cal = null;
							} catch (Exception e) {
								logger.error("Nebylo mozne tisknout", e);
							}
						}
						return 1;
					}
					setInformationDisplay();
					return 1;//SE STOLEM NIC NEDELAT
				}
			}//END NO BUTTON TOUCHED
			//IMPLEMENTACE V MINUTCE
			int checkCredit = checkCredit(1, 0,getMeal());
			if(checkCredit==-3){
				setSegment((byte) 0);
				logger.info(getTerminalID()+" "+"*Min* StrID: "+getUser().getId()+" || Neni kredit");
				setTempDisplayText("Neni kredit");
				setInformationDisplay();
				decodeLastButtonTouched("00");
				return 0;
			}
			if(checkCredit!=1 && checkCredit!=-3){//JEN STRAVNIK
				setSegment((byte) 0);
				logger.info(getTerminalID()+" "+"*Min* StrID: "+getUser().getId()+" || Neni stravnik");
				setTempDisplayText("Neni stravnik");
				setInformationDisplay();
				decodeLastButtonTouched("00");
				return 0;
			}//CISTY STRAVNIK

			if(getMealOnButton()!=1) return -2;//Vybrane jidlo

			if(getOrderedMessesCount(0,getMeal())>=getMaxMesses(0, getMeal())&& gs.getCheckJidelnicek()){
				setSegment((byte) 0);
				logger.info(getTerminalID()+" "+"*Min* StrID: "+getUser().getId()+" || Vycerpan limit");
				setTempDisplayText("Vycerpan limit");
				setInformationDisplay();
				decodeLastButtonTouched("00");
				return 0;
			}//LIMIT

			int ret = orderSpecifiedMinutes(0,getChipID(), getMeal());

			if(printer){
				try (PrintStream ps = new PrintStream(new FileOutputStream(printerDevice))) {
					ps.println("-----------------");
					Calendar cal = Calendar.getInstance();
					DateFormat df = DateFormat.getDateInstance(DateFormat.FULL );
					ps.println((sc.internationalToEnglish(df.format(cal.getTime()))+" "+cal.get(Calendar.HOUR_OF_DAY) +":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND)));
					ps.println((sc.internationalToEnglish(getUser().getName()+" "+getUser().getId())));
					ps.println((sc.internationalToEnglish(getTempDisplayText()+" 1 ks")));
					ps.println("Denni suma: "+getDayMoney()+ " Kc");
					cal = null;
				} catch (Exception e) {
					logger.error("Nebylo mozne tisknout", e);
				}
			}

			return ret;

		}
		return 1;
	}//END OF doAction

	private void decodeLastButtonTouched(String lastButtonTouched){
		if(lastButtonTouched.equalsIgnoreCase("00")) {
			setLastButtonTouched(0);
			setSegment((byte) 16);
		}
		if(lastButtonTouched.equalsIgnoreCase("01")) {
			setLastButtonTouched(1);
			setSegment((byte) 1);
		}
		if(lastButtonTouched.equalsIgnoreCase("02")) {
			setLastButtonTouched(2);
			setSegment((byte) 2);
		}
		if(lastButtonTouched.equalsIgnoreCase("03")) {
			setLastButtonTouched(3);
			setSegment((byte) 3);
		}
		if(lastButtonTouched.equalsIgnoreCase("04")) setLastButtonTouched(4);
		if(lastButtonTouched.equalsIgnoreCase("05")) setLastButtonTouched(5);

		if(lastButtonTouched.equalsIgnoreCase("0a")) {
			setLastButtonTouched(11);
			setSegment((byte) 4);
		}
		if(lastButtonTouched.equalsIgnoreCase("0b")) {
			setLastButtonTouched(12);
			setSegment((byte) 5);
		}
		if(lastButtonTouched.equalsIgnoreCase("0c")) {
			setLastButtonTouched(13);
			setSegment((byte) 6);
		}
		if(lastButtonTouched.equalsIgnoreCase("0d")) setLastButtonTouched(14);
		if(lastButtonTouched.equalsIgnoreCase("0e")) setLastButtonTouched(15);
		if(lastButtonTouched.equalsIgnoreCase("0f")) setLastButtonTouched(16);

		if(lastButtonTouched.equalsIgnoreCase("1a")) {
			setLastButtonTouched(21);
			setSegment((byte) 7);
		}
		if(lastButtonTouched.equalsIgnoreCase("1b")) {
			setLastButtonTouched(22);
			setSegment((byte) 8);
		}
		if(lastButtonTouched.equalsIgnoreCase("1c")) {
			setLastButtonTouched(23);
			setSegment((byte) 9);
		}
		if(lastButtonTouched.equalsIgnoreCase("1d")) setLastButtonTouched(24);
		if(lastButtonTouched.equalsIgnoreCase("1e")) setLastButtonTouched(25);
		if(lastButtonTouched.equalsIgnoreCase("1f")) setLastButtonTouched(26);

		if(lastButtonTouched.equalsIgnoreCase("7a")) setLastButtonTouched(100);

		lastButtonTouched=null;
	}


	/**
	 * Metoda provede objednavani jednoho obeda a jeho vydani.
	 * @param interval pocet dni od dneska, na ktery se objednava
	 * @param chipCode kod cipu stravnika
	 * @param mealid id objednavaneho chodu
	 * @return 1 pri uspechu, -1 pokud se nepodarilo prepsat ceny, -99 pri chybe SQL
	 */
	private int orderSpecifiedMinutes(int interval, int chipCode, int mealid){
		Statement stm =  dbmanager.getStatement(); 
		try {
			int hasUserSpecifiedOrdered =  hasUserSpecifiedOrdered(interval,mealid);
			if(hasUserSpecifiedOrdered>1){//MA NA TU DANOU DOBU
				logger.info(this.getTerminalID() + " "+"Stravnik jiz ma objednavku "+interval+" dni dopredu.");
				//Stravnikovi vydame jeste jeden obed
				stm.executeUpdate("UPDATE tobjednavky SET VydanoKusu=VydanoKusu+1, VydejPrvniDatum = CURDATE(), vydejPrvniCas = CURTIME(),VydejPosledniDatum = CURDATE(), vydejPosledniCas = CURTIME() WHERE Objednavka_Id="+hasUserSpecifiedOrdered);
			}
			if(hasUserSpecifiedOrdered<-1){//PREDDAVKOVANO
				logger.info(this.getTerminalID() + " "+"Stravnik jiz ma objednavku "+interval+" dni dopredu.");
				//Stravniku kupime jeste jeden obed
				stm.executeUpdate("UPDATE tobjednavky, tchody SET VydanoKusu=VydanoKusu+1, Kusu=Kusu+1, VydejPrvniDatum = CURDATE(), vydejPrvniCas = CURTIME(),VydejPosledniDatum = CURDATE(), vydejPosledniCas = CURTIME() WHERE tchody.Chod_Id = tobjednavky.Chod_Id AND Objednavka_Id="+(-1)*hasUserSpecifiedOrdered);
			}
			else if(hasUserSpecifiedOrdered==-1){//JESTE NEMA OBJEDNANO, OBJEDNAME MU
				logger.info(this.getTerminalID() + " "+"Stravnik jeste nema na nasledujici den.");

				List<SQLParam> params = new ArrayList<SQLParam>();
				params.add(new SQLParam("Stravnik_Id", ""+this.getUser().getId(), "int"));
				params.add(new SQLParam("Vydejna_Id", ""+this.getPlaceID(), "int"));
				params.add(new SQLParam("Chod_Id", ""+mealid, "int"));

				logger.info(this.getTerminalID() + " "+"Objednavam "+interval+" dni dopredu.");

				dbmanager.doPreparedStatement("INSERT into tobjednavky (Stravnik_Id, Kategorie_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id,Kusu, CasObj, ZdrojObj_Id, DatumObj, VydanoKusu, VydejPrvniDatum, VydejPosledniDatum, VydejPrvniCas, VydejPosledniCas) VALUES (?,0,0,?,DATE_ADD(CURDATE(), INTERVAL "+interval+" DAY),"+ "?,1,CURTIME(),4,CURDATE(), 1,CURDATE(),CURDATE(),CURTIME(),CURTIME())", params);
				params.clear();
				params=null;
			}

			if(gs.getUseDonation()){
				if(rewritePrices(interval)==false) {
					return -1;
				}
			}
			setInformationDisplay();
			
			decodeLastButtonTouched("00");
			
			return 1;
		} 
		catch (SQLException ex){ 
			logger.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.",ex);
			return -99;
		}finally{
			try{stm.close();}catch(SQLException sqle){}
			stm=null;
		}
	}



	/**
	 * Metoda vraci celkovou castku za dnes vydana jidla
	 * @return soucet cen vydanych kusu, 0 pokud neni nic vydano
	 * @throws SQLException
	 */
	private double getDayMoney() throws SQLException {
		ResultSet rs =null;
		Statement stm =  dbmanager.getStatement(); 
		String query =  "select sum(ifnull(tobj.vydanokusu,0) * tcen.cena1vcetnedph) as celkem from tcenik as tcen " +
		"left join tstravnici as ts on (ts.kategorie_id = tcen.kategorie_id) " +
		"left join tobjednavky as tobj on (ts.stravnik_id = tobj.stravnik_id) and (tcen.chod_id = tobj.chod_id) " +
		"left join tchody as tch on (tch.chod_id = tobj.chod_id) " +
		"where  (tobj.datum = CURDATE()) and (((tobj.datum <=ts.platnostdo) or (ts.platnostdo is null) or (ts.platnostdo = \"0000-00-00\") ) and (tobj.datum >=ts.platnostod)) " +
		"and ((tcen.platnostcenyod <= tobj.datum) and  ((tcen.platnostcenydo >= tobj.datum) or (tcen.platnostcenydo is null ))) and (tcen.pocetkusu = 1)";

		try {
			rs = stm.executeQuery(query);
			if(rs.next()){
				if(rs.getObject("celkem") != null)
					return rs.getDouble("celkem");
				else
					return 0;		
				
			}
			else{
				throw new SQLException("Nepodarilo se vypocitat denni sumu.");
			}
		} finally{
			try{if(rs!=null) rs.close();}catch(SQLException sqle){}
			rs=null;
			query=null;
			stm.close();
			stm=null;
		}
	}
}
