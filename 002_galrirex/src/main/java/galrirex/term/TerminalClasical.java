package galrirex.term;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import galrirex.comm.Limit;
import galrirex.database.SQLParam;
import galrirex.util.DateFunction;

/**
 * Terminal - implementuje rozhrani TerminalCommonInterface
 * trida reprezentuje objednavkovy terminal pro jednoduche objednavani
 * jidel pomoci pipani a tlacitek pro zmenu dnu nebo ovladani informacniho displeje
 */
public class TerminalClasical extends TerminalBaseObjednavka implements TerminalCommonInterface{
	/**
	 * konstanta udávající maximální počet symbolu
	 */
	private static int maxSymbols = 5;
	/**
	 * konstanta udávající implicitní hodnotu tydne
	 */
	private static int impliciteWeek = 1;
	/**
	 * promenna udavajici cislo aktualne vybraneho chodu
	 */
	private int chodNumber;
	/**
	 * promenna udavajicci aktualne vybrany tyden
	 */
	private int weekNumber = impliciteWeek;
	/**
	 * promenna udavajici cislo aktualne nastaveneho dne
	 */
	private int requestedDayNumber;
	/**
	 * pole obsahuje seznam symbolu, schematickych zastupcu jidel
	 */
	private String[][] chodSymbol;

	/**
	 * standardni konstruktor
	 */
	public TerminalClasical(){
	}
	
	/**
	 * Konstruktor třídy. Na zazačátku je vždy nastaveno, že přečtená informace (čip) je nevalidní (setHasAnswer)
	 * Metoda nastaví základní konstanty objektu.
	 * Zavola metodu init pro inicializaci symbolů
	 * Nastavi display a volume
	 *
	 *	@param adr To je adresa terminalu v síti RS485.
	 *	@param type Udává typ terminalu. (čislo z tabulky tTypyTerminalu)
	 *  @param hasTerminalGraphicalDisplay Flag udávající, zda má terminal přidán displej.
	 *	@param placeID Vydejna ID
	 * 	@param id Udavajici terminal_id (db)
	 * 	@param ra Udavajici dobu, po které se ukončí aktuální stav programu
	 * 	@param vol Nastaveni hlasitosti
	 */
	public TerminalClasical( int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol){
		//na zacatku je to blbe
		setHasAnswer( false);
	    //	nastav adresu
		this.adress = adr;
		// nastav typ terminalu
		this.type = type;
		//	nastav zda terminal ma graficky display
		this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
		// nastav vydejnu
		this.placeID = placeID;
		// nastav terminal_id
		this.terminal_id =   id;
		// doba prodlevy
		this.resetLockedTerminalAfter = ra;

		//inicializuj symboly
		this.init( "false", "false", "true", "false", "false"); // implicitne neco je vybrano

        //vytvor novy display
        this.setDisplay( new Display());
        //nastav volume
        this.setVolume( vol);
	}
	
	/**
	 * Metoda nastaví defaultní hodnoty
	 */
	public void nullData(){
		// Any exception is only printed, so a reset can end halfway, for example without the
		// default symbols.
		try{
			//na zacatku je to blbe
			setHasAnswer( false);
			// nastav carovy kod na null
			setChipCode( null);
			// nastav stranu readeru na null
			setStrReader( null);
			// vymaz zpravu pro display
			setTempDisplayText( null);
			
			setMeal( 0);
			setUser( null);

			// nastav na null precteny ciz pro objednavku
			setChipReadedForObjednavkaTerminal( null);
			
			//default text na displej
			getDisplay().nullDisplay();
			// Returns to next week after logout.
			weekNumber = impliciteWeek;

			// Same default as the constructor: only "O" is selected.
			init( "false", "false", "true", "false", "false"); // implicitne neco je vybrano
		}
	    catch( Exception e){
			System.out.println( "Chyba nulovani dat terminalu");
	    }
	}

	/**
	 * Metoda nastaví základní konstanty symbolů.
	 *
	 * @param sn odpovídá nastaveni symbolu S a zaroven Sd
	 * @param sd nepouzito, symbol Sd se ridi hodnotou sn
	 * @param ob odpovídá nastaveni symbolu O (obed/hlavni chod)
	 * @param so odpovídá nastaveni symbolu So
	 * @param ve odpovídá nastaveni symbolu V (vecere)
	 */
	private void init( String sn, String sd, String ob, String so, String ve){
		// Column 0 is the symbol, column 1 is the "true"/"false" selection flag and column 2 is
		// "enable"/"disable". Only row 2 ("O") is enabled, so order and cancel act on that symbol
		// alone whatever is selected. The array is rebuilt on every call, so a choice made with
		// 2a-2e lasts until the next choice or nullData.
		chodSymbol = new String[maxSymbols][3];
		this.chodSymbol[0][0] = "S";
		this.chodSymbol[1][0] = "Sd";

		this.chodSymbol[2][0] = "O";

		this.chodSymbol[3][0] = "So";

		this.chodSymbol[4][0] = "V";

		this.chodSymbol[0][1] = sn;
		// Sd deliberately takes sn, so the sd argument has no effect.
		this.chodSymbol[1][1] = sn;

		this.chodSymbol[2][1] = ob;

		this.chodSymbol[3][1] = so;

		this.chodSymbol[4][1] = ve;

		this.chodSymbol[0][2] = "disable";
		this.chodSymbol[1][2] = "disable";

		this.chodSymbol[2][2] = "enable";

		this.chodSymbol[3][2] = "disable";

		this.chodSymbol[4][2] = "disable";
	}

	/**
	 * hlavni metoda terminalu, ktera rozdeluje program podle
	 * zjisteneho stavu terminalu. Nejprve se provede nejakta
	 * zakladni kontrola platnosti pipnuteho cipu <em>(basePrimaryCheck)</em>,
	 * poté se zpracuje, zda uživatel zmáčkl stisknul tlačítko. Nakonec je
	 * zkontrolována priloha cipu.
	 *
	 * Jestliže uživatel zmáčkl tlačítko, je volala metoda decodeLastButtonTouched,
     * která rozkóduje jaké tlačítko bylo stisknuto.
     *
     * Pokud ano, je contrlována validnost objednávaného jídla
     * (použito i hledání limitu), zapisuje se objednání nebo
     * odhlašování jídla.
     *
	 * Prislusne display je plnen jidly a zobrazuje aktualni stav
	 * objednavkoveho programu.
	 *
	 * @return návratová hodnota je souhrnná (součástí je návratová
     * hodnota basePrimaryCheck a extendedPrimaryCheck)
     *
     * @see #basePrimaryCheck(byte[] )
     * @see #extendedPrimaryCheck()
	 */
	public int doAction( byte[] byteBuffer){
		// kontrola primarniho cipu - pokud kontrola neprosla, vrat vhodnou hodnotu
        int pchk = basePrimaryCheck( byteBuffer);
		// 1 means the basic check passed. Any other value goes straight back to the caller.
		if( pchk != 1) return pchk;
		
		// zpravy pro terminaly bez hlasitosti
		int smess = sendMessesIgnoreVolume();
		if( smess == -2){
		    return smess;
		}
		
		// Reader side "01" means a button press, and the first two characters of the chip code are
		// the button code. Side "81" means a chip was read.
		if ( this.getStrReader().compareTo( "01") == 0) {					// jestliže byla stistknuta některé z tlačítek
			this.decodeLastButtonTouched( this.getChipCode().substring( 0, 2));	// zjisti, které
			
			//odhlasit
			if( this.getLastButtonTouched() == 0){							//jestliže bylo zmáčknuto tlačítko odhlášení
				// nullData also resets the week and the symbol selection, so the next login starts
				// with next week and "O" selected.
				this.nullData();												// odhlaš uživatele
				this.getDisplay().setLogout( true);
				return -2;
			}
			
			// control for priloz cip
			if ( this.getChipReadedForObjednavkaTerminal() == null){			// zobraz text přilož čip - není uživatel přihlášen
				this.getDisplay().setClear( true);
				this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( "Priloz cip!!!"), 6);
				return -2;
			}
			
			int interval = 0;
			Calendar cal;
			try{
				// vypocti interval k pozadovanemu dni
		        cal = Calendar.getInstance();
				int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
				// Calendar counts Sunday as 1 and Saturday as 7. This remaps to Monday 1 through
				// Sunday 7, so Wednesday (4) becomes 3 and Sunday becomes 7.
				if( currentDayOfWeek == Calendar.SUNDAY) currentDayOfWeek = 7;
				else  currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
				
				// Days ahead of today for the chosen weekday. Example: today Wednesday (3), Monday
				// button (1), weekNumber 1 gives 1 - 3 + 7 = 5. With weekNumber 0 it gives -2, the
				// Monday already past.
				interval = requestedDayNumber - currentDayOfWeek + (7*weekNumber);
				cal.add(Calendar.DAY_OF_WEEK, interval);
				
				int result = 0;
				//jidlo pro dany den
				if ( this.getLastButtonTouched() > 0 && this.getLastButtonTouched() <= 6){
					// Buttons 1-6 only cancel the unissued order for the day. Nothing is ordered
					// for them.
					for( int i = 0; i < maxSymbols; i++){
						if ( this.chodSymbol[i][1].equalsIgnoreCase("true") && this.chodSymbol[i][2].equalsIgnoreCase("enable")){
							//kontrola jetli nebyl prekrocen cas pro objednani
							DateFunction dFunc = new DateFunction();
							Limit limit = this.getLimit( this.getChodId( this.chodSymbol[i][0]), this.getPlaceID(), interval, cal);
							// A missing limit row counts the same as a passed deadline, so the day
							// cannot be changed.
							if( (limit == null) || dFunc.isDatePrevious( ""+ limit.getMakeOrderTimeTo(), limit.getDaysObjednat())){
								//nastav informacni display
								this.setTempDisplayText( "Po limitu");
								
								// When weekends are shown, row 8 already holds Thursday and the
								// credit, so the message goes to the information display instead.
								if(gs.getSaturdaySunday()){
									this.setInformationDisplayNM( true);
								}
								else{
									this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( this.getTempDisplayText()), 8);
								}
							
								// result is not reset between symbols, so one failed check stops
								// cancel and order for every later symbol in this press. The
								// remaining checks still run and may overwrite the display text.
								result = -2;
							}
						
							//cancel specified day if result == 0
							if( result == 0) this.cancelSpecifiedDay( interval, i);
						}
					}
				}
				
				//jestlize bylo stisknuto dalsi tlacitko, objednavej
				// nebo posun den doprava (a opacne) - tlacitka Sn,Obeo,..
				if ( this.getLastButtonTouched() > 10 && this.getLastButtonTouched() < 16 || this.getLastButtonTouched() > 20 && this.getLastButtonTouched() < 26){
					// Buttons 11-15 and 21-25 cancel and then order, while 16 and 26 fall outside
					// both ranges and only refresh the display. The unissued order for the day is
					// deleted first. The insert then writes it again with Kusu 1.
					for( int i = 0; i < maxSymbols; i++){
						if ( this.chodSymbol[i][1].equalsIgnoreCase("true") && this.chodSymbol[i][2].equalsIgnoreCase("enable")){
							// kontrola jidelnicku
							logger.debug( "Kontroluji jidelnicky");
							if ( gs.getCheckJidelnicek() &&  (this.isSpecifiedJidelnicek( interval, this.getChodId( this.chodSymbol[i][0])) == -1)){
								this.setTempDisplayText( "Neni jidelnicek");
								
								if(gs.getSaturdaySunday()){
									this.setInformationDisplayNM( true);
								}
								else{
									this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( this.getTempDisplayText()), 8);
								}
								
								result = -2;
							}
							
							// kontrola limitu
							logger.debug( "Kontroluji limity");
							if ( gs.getCheckJidelnicek() &&  ( this.getOrderedMessesCount( interval, this.getChodId( this.chodSymbol[i][0])) >= this.getMaxMesses(interval, this.getChodId( this.chodSymbol[i][0])))){
								this.setTempDisplayText( "Vycerpan limit");
								
								if(gs.getSaturdaySunday()){
									this.setInformationDisplayNM( true);
								}
								else{
									this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( this.getTempDisplayText()), 8);
								}
								
								result = -2;
							}
							
							// kontrola jetli nebyl prekrocen cas pro objednani
							logger.debug( "Kontroluji casy");
							DateFunction dFunc = new DateFunction();
							Limit limit = this.getLimit( this.getChodId( this.chodSymbol[i][0]), this.getPlaceID(), interval, cal);
							if( (limit == null) || dFunc.isDatePrevious( ""+ limit.getMakeOrderTimeTo(), limit.getDaysObjednat())){
								//nastav informacni display
								this.setTempDisplayText( "Po limitu");
								
								if(gs.getSaturdaySunday()){
									this.setInformationDisplayNM( true);
								}
								else{
									this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( this.getTempDisplayText()), 8);
								}
							
								result = -2;
							}						
							
							//cancel specified day if result == 0
							logger.debug( "Odhlasuji predchozi objednavky");
							if( result == 0) this.cancelSpecifiedDay( interval, i);
							
							logger.debug( "Kontroluji kredit");
							// Only -3 stops the order here. An SQL error (-99) is not treated as
							// missing credit.
							if( this.checkCredit( this.getChodId( this.chodSymbol[i][0]), interval) == -3){ // nema kredit
								this.setTempDisplayText( "Neni kredit");
								
								if(gs.getSaturdaySunday()){
									this.setInformationDisplayNM( true);
								}
								else{
									this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( this.getTempDisplayText()), 8);
								}
								
								result = -2;
							}
							
							//process order if result == 0
							logger.debug( "Zapisuji objednavky");
							if( result == 0) this.orderSpecifiedDay( interval, i);
						}
					}
				}
				
				//jestlize bylo zmacknuto tlacitko vyberu chodu, zobraz vybrany chod
				if ( this.getLastButtonTouched() > 30 && this.getLastButtonTouched() <= 36){
					// For 31-35, decodeLastButtonTouched has just set the name of the chosen set.
					// For 36 the previous text stays.
					this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( this.getTempDisplayText()), 8);
				}
				
				//aktualizuj display
				else{
					// false leaves row 8 free for the error text or the week label written just
					// below.
					this.refreshDisplayOrders( false);
					
					//informacni display, jestlize result != 0, do result se ukladaji minusove hodnoty
					if( result != 0) this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( this.getTempDisplayText()), 8);
					else{
						// zobrazim na terminalu tyny
						this.refreshWeeks();
					}
				}		
				
			}
			finally{
				// nastav eventualni reference
				cal = null;
			}
		} // konec
		
		// jestlize byla stistknuta strana 2
		if ( this.getStrReader().compareTo( "81") == 0){					// jestliže byl je detekován čip
			int echk = this.extendedPrimaryCheck();
			if( echk != 1){
				// detekovan validni cip v knihovne a nezaznamenan v db
				if( echk == 0){
					this.getDisplay().nullDisplay();
					this.setTempDisplayText( "Cip nenalezen");
					this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( this.getChipCode()), 1);
				}
				else{
					this.setTempDisplayText( "Chybny povel");
				}
				
				this.setInformationDisplayNM( true);
				return echk;
			}
			
			//jestli je setChipReaded <> null a znovu se snazi prihlasit - odhlaseni
			if( this.getChipReadedForObjednavkaTerminal() != null){
				this.setChipReadedForObjednavkaTerminal( null);
				this.decodeLastButtonTouched( "00");
				
				this.nullData();
				this.setTempDisplayText( "Uzivatel odhlasen");
				this.getDisplay().setLogout( true);
				return 1;
			}
			
			// Storing the chip is what logs the user in. refreshDisplayOrders(true) also fills row
			// 8 for this first view.
			this.setChipReadedForObjednavkaTerminal( this.getChipCode()); // zapis cip do ridici struktury
			this.refreshDisplayOrders( true);		// zobraz objednane jidlo
		}
		
		return 1;
	}

	/**
	 * metoda vykresli info o aktualnim tydnu. (zatim tem nebo pristim)
	 */
	private void refreshWeeks()
	{
		if ( weekNumber == 0){ // tenhle tyden
			this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( "Tento tyden"), 8);
		}
		else if( weekNumber == 1){ // pristi tyden
			this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( "Pristi tyden"), 8);
		}
		else{ // jinak vypis aktualni tyden
			this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( "Tyden za " + weekNumber +" "), 8);
		}
	}
	
	/**
	 * Metoda kontroluje stav kreditu uzivatele. Cena jidla se zjistuje jen tehdy,
	 * jestlize stravnik ma vyplnenu kontrolu kreditu.
	 *  
	 * @param chodID 
	 * @param interval 
	 * @return final status (check credit)
	 */
	protected int checkCredit( int chodID, int interval){
		try{
			double mealPrice;
			// kontrola kreditu
			//if jestli ma stravnik kontrolu kreditu
			if( this.getUser().getCheckKredit()){
				//ziskej cenu jidla z databaze
				mealPrice = this.getMealPrice( chodID, this.getUser().getId(), interval, 1);
			}
			else mealPrice = -10000;
			
			// jestlize ma stravnik dostatek kreditu
			if ( this.getCredit( this.getUser().getId()) >= mealPrice){
				//vrat jako vysledek 1
				return 1;
			}
			else {
				logger.info( this.getTerminalID() + " " + "Uzivatel nema dostatek kreditu na objednani tohoto jidla." );
				return -3;
			}
		}
		catch( SQLException e){
			logger.error( "Nebylo mozne zkontrolovat uzivateli kredit", e);
			return -99;
		}
	}
	
	/**
	 * Metoda provede odhlasení jídla, resp. smaže záznam v tabulce
	 * tObjednavky.
	 * 
	 * @param interval - interval pro který je provedena objednávka
	 * @param i - index ve struktuře chodSymbol
	 * @return final result bind
	 */
	protected int cancelSpecifiedDay( int interval, int i){
		// odhlas prechozi objednavku
		Statement stm = dbmanager.getStatement();
		try{
			// condition for chod schopny volby
			if ( this.chodSymbol[i][1].equalsIgnoreCase("true") && this.chodSymbol[i][2].equalsIgnoreCase("enable")){
				// Only unissued rows (VydanoKusu = 0) are removed. The date offset must match the
				// interval computed in doAction.
				stm.executeUpdate( "DELETE tobjednavky FROM tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id WHERE SymbolTerminalu = '" + this.chodSymbol[i][0] + "' AND "
						+ "stravnik_id="    + this.getUser().getId() + " AND "
						+ "datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) AND "
						+ "VydanoKusu = 0"
		    	);
		    	
				// Recalculation runs only when donations are on. If it fails, the method returns
				// -1, but the delete already done stays in place.
				if( gs.getUseDonation() == true){
			    	// prepocti kusy
			    	if( rewritePrices( interval) == false){
				    	// konec
				    	return -1;
			    	}					
				}
				return 1;
			}
		}
		catch( SQLException ex){
			logger.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
			return -99;
		}
		finally{
	    	try{
	    		stm.close();
	    	} catch ( SQLException sqle){ }    	
	    	stm = null;
		}
    	// konec
    	return 1;
	}
	
	/**
	 * Metoda zapise objednani konkretniho jidla.
	 *
	 * @param interval - interval pro který je provedena objednávka
	 * @param i - index ve struktuře chodSymbol
	 * @return final result bind
	 */
	private int orderSpecifiedDay( int interval, int i){
		// objednejzpecifikovanej den
		// jestli kliknul na nejakot 123, zapis do tabulky tObjednavky identifikace stravnika_id a chod_id nastaveno jen kdyz chod_Id > 0
		Statement stm = dbmanager.getStatement();
		
		try{
	    	// condition for chod schopny volby
			if ( this.chodSymbol[i][1].equalsIgnoreCase("true") && this.chodSymbol[i][2].equalsIgnoreCase("enable")){
				logger.info( this.getTerminalID() + " " + "Stravnik jeste nema na nasledujici den.");
		    	// prida jídlo
		    	
			    //MySQL Only
				List<SQLParam> params = new ArrayList<SQLParam>();
				
				params.add( new SQLParam( "Stravnik_Id", this.getUser().getId() + "", "int"));
				params.add( new SQLParam( "Vydejna_Id", this.getPlaceID() + "", "int"));
				params.add( new SQLParam( "Chod_Id", this.getChodId( this.chodSymbol[i][0]) + "", "int"));
				
				// jestli ma chod cislo
				if( this.getChodId( this.chodSymbol[i][0]) > 0){

					// A repeat order for the same key sets Kusu back to 1 instead of adding a
					// second row.
					this.dbmanager.doPreparedStatement("INSERT into tobjednavky "
					+ "(Stravnik_Id, Kategorie_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id,Kusu, CasObj, ZdrojObj_Id, DatumObj) "
					+ "VALUES (?,0,0,?,DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY),?,1,CURTIME(),4,CURDATE()) ON DUPLICATE KEY UPDATE kusu=1", params);
				}
				params.clear();
    			params = null;

		    	if( gs.getUseDonation() == false){
		    		logger.debug( "Rozpocet neni povolen " +  gs.getUseDonation());
		    		return 1;
		    	}
	    		// prepocet kusu
		    	logger.debug( "Prepocitavam kusy");
		    	if( this.rewritePrices( interval) == false){
		    		return -1;
		    	}
			}
		}
		catch( SQLException ex){
			logger.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
			return -99;
		}
		finally{
	    	try{
	    		stm.close();
	    	} catch ( SQLException sqle){ }    	
	    	stm = null;
		}
    	// konec
    	return 1;
	}
	
	/**
	 * metoda získává chodId z db
	 *
	 * @param symbol
	 * @return chodId from db(DESC: tChody)
	 */
	private int getChodId( String symbol){
		ResultSet rs = null;
		Statement stm = dbmanager.getStatement();
		try{
			// najde chod podle symbolu a cisla chodu
			rs = stm.executeQuery("SELECT * FROM tchody WHERE SymbolTerminalu = '" + symbol + "' "
					+ "AND CisloChodu = " + chodNumber
		    );
			// The cursor is moved before the first row so the next() below reads that first row.
			rs.beforeFirst();
			// pokud existuje chod s timto cislem, precti vlastnosti atributu Chod_id
			if( rs.next()){
				// nastav chodID
				return	rs.getInt( "chod_id");
			}
		}
		catch( SQLException ex){
			logger.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
			return -99;
		}
		finally{
	    	try{
	    		if (rs != null) rs.close();
	    	} catch ( SQLException sqle){ }    	
	    	rs = null;
	    	try{
	    		stm.close();
	    	} catch ( SQLException sqle){ }    	
	    	stm = null;
		}
    	// konec
    	return 0;
	}
	
	/**
	 * prekresleni aktualniho displeje na terminalu
	 *
	 * @param lastLine True pokud kresli posledni radek
	 */
	private void refreshDisplayOrders( boolean lastLine){
		Calendar cal;
		try{
			cal = Calendar.getInstance();
			int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			if( currentDayOfWeek == Calendar.SUNDAY) currentDayOfWeek = 7;
			else currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
			
			//Mam zobrazovat i soboty a nedele
			if(gs.getSaturdaySunday()){
				try{
					//aktualizuj displej(po, pa)
					this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( "Po" + this.composeDayOrders(1 - currentDayOfWeek + ( 7 * weekNumber)) + " Pa" + this.composeDayOrders(5 - currentDayOfWeek + ( 7 * weekNumber)) + " "), 3);
					//aktualizuj displej(ut, so)
					this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( "Ut" + this.composeDayOrders(2 - currentDayOfWeek + ( 7 * weekNumber)) + " So" + this.composeDayOrders(6 - currentDayOfWeek + ( 7 * weekNumber)) + " "), 6);
					//aktualizuj displej(st, ne)
					this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( "St" + this.composeDayOrders(3 - currentDayOfWeek + ( 7 * weekNumber)) + " Ne" + this.composeDayOrders(7 - currentDayOfWeek + ( 7 * weekNumber)) + " "), 7);
					//aktualizuj displej na posledni radce (ct) a kredit
					if( lastLine) this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( "Ct" + this.composeDayOrders(4 - currentDayOfWeek + ( 7 * weekNumber)) + " " + sc.addKredit( this.getCredit( this.getUser().getId()) + "") + " Kc"), 8);
				}
				catch( SQLException e){
					logger.error( "Nepodarilo se vypocitat kredit uzivatele", e);
				}
			}
			else{
				try{
					//aktualizuj displej(po, ct)
					this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( "Po " + this.composeDayOrders(1 - currentDayOfWeek + ( 7 * weekNumber)) + "Ct " + this.composeDayOrders(4 - currentDayOfWeek + ( 7 * weekNumber)) + ""), 3);
					//aktualizuj displej(ut, pa)
					this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( "Ut " + this.composeDayOrders(2 - currentDayOfWeek + ( 7 * weekNumber)) + "Pa " + this.composeDayOrders(5 - currentDayOfWeek + ( 7 * weekNumber)) + ""), 6);
					//aktualizuj displej(st) a kredit
					this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( "St " + this.composeDayOrders(3 - currentDayOfWeek + ( 7 * weekNumber)) + "" + sc.addKredit( this.getCredit( this.getUser().getId()) + "") + " Kc"), 7);
					//aktualizuj displej jmeno
					if( lastLine) this.getDisplay().setEXPosition( sc.addWhiteSpacesTo16( this.getUser().getName()), 8);
				}
				catch( SQLException e){
					logger.error( "Nepodarilo se vypocitat kredit uzivatele", e);
				}
			}
		}
		finally{
			cal = null;
		}
	}
	
	
	/**
	 * skladani zpravy pro display pro daneho studenta a daneho dne 
	 * ziskej objednane jidlo pro konkretniho studenta, z tabulky tObjednavky
	 * ulozene chody jsou serazeny podle PoradiChodu
	 * navic je take controlovan Symbol
	 *
	 * @param interval
	 * @return display message
	 */
	private String composeDayOrders( int interval){
		ResultSet rs = null;
		Statement stm = dbmanager.getStatement();
		// One character per symbol. Enabled symbols start as '0' and the others start as a space.
		char ret[] = new char[maxSymbols];
		
		for( int i = 0; i < maxSymbols; i++){
			if( chodSymbol[i][2] == "enable") ret[i] = '0';
			else ret[i] = ' ';
		}
		try{
		    rs = stm.executeQuery( "SELECT CisloChodu, SymbolTerminalu, VybranySymbol, VydanoKusu FROM tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id WHERE stravnik_id=" + this.getUser().getId() + " AND datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) "
		    		+ "ORDER BY PoradiChodu, CisloChodu");
		    rs.beforeFirst();
			// Rows come in PoradiChodu, CisloChodu order. A later row for the same symbol
			// overwrites an earlier one, so the last one in that order is shown.
			while ( rs.next()){
				//if na symbol - zatím 5
				//jestlize byly uz vydany v danem kuse 
				if ( rs.getString("SymbolTerminalu").equalsIgnoreCase(chodSymbol[0][0])){
					if ( rs.getInt("VydanoKusu") > 0){ // jestlize byl vydan
						// An issued order shows the first character of VybranySymbol. An unissued
						// one shows the first character of CisloChodu.
						ret[0] = rs.getString( "VybranySymbol").charAt(0);
					}
					else{
						ret[0] = rs.getString( "CisloChodu").charAt(0);
					}
				}
				
				if ( rs.getString("SymbolTerminalu").equalsIgnoreCase(chodSymbol[1][0])){
					// if vydan
					if ( rs.getInt("VydanoKusu") > 0){ // jestlize byl vydan
						ret[1] = rs.getString( "VybranySymbol").charAt(0);
					}
					else{
						ret[1] = rs.getString( "CisloChodu").charAt(0);
					}
				}
				
				if ( rs.getString("SymbolTerminalu").equalsIgnoreCase(chodSymbol[2][0])){
					// if vydan
					if ( rs.getInt("VydanoKusu") > 0){ // jestlize byl vydan
						ret[2] = rs.getString( "VybranySymbol").charAt(0);
					}
					else{
						ret[2] = rs.getString( "CisloChodu").charAt(0);
					}
				}
				
				if ( rs.getString("SymbolTerminalu").equalsIgnoreCase(chodSymbol[3][0])){
					// if vydan
					if ( rs.getInt("VydanoKusu") > 0){ // jestlize byl vydan
						ret[3] = rs.getString( "VybranySymbol").charAt(0);
					}
					else{
						ret[3] =rs.getString( "CisloChodu").charAt(0);
					}
				}
				
				if ( rs.getString("SymbolTerminalu").equalsIgnoreCase(chodSymbol[4][0])){
					if ( rs.getInt("VydanoKusu") > 0){ // jestlize byl vydan
						ret[4] = rs.getString( "VybranySymbol").charAt(0);
					}
					else {
						ret[4] = rs.getString( "CisloChodu").charAt(0);
					}
				}
			}
			String dayText = new String( ret);
			ret = null;
			return dayText;
		}
		catch( SQLException ex){
			logger.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
			// Callers concatenate this value, so an SQL error shows up as the text "null" in the
			// day cell.
			return null;
		}
		finally{
			ret = null;
	    	try{
	    		if (rs != null) rs.close();
	    	} catch ( SQLException sqle){ }    	
	    	rs = null;
	    	
	    	try{
	    		stm.close();
	    	} catch ( SQLException sqle){ }    	
	    	stm = null;
		}
	}
	
	/**
	 * metoda dekóduje typ tlačítka.
	 * @param lastButtonTouched typ tlačítka (Strana Reader)
	 */
	private void decodeLastButtonTouched( String lastButtonTouched){
		//odhlaseni uzivatele
		if( lastButtonTouched.equalsIgnoreCase( "00")){
			// An unknown code changes nothing, so lastButtonTouched keeps the value from the
			// previous press.
			this.setLastButtonTouched( 0);
		}
		//jidlo pro dany den
		if( lastButtonTouched.equalsIgnoreCase( "01")){
			this.setLastButtonTouched( 1);
			this.requestedDayNumber=1;
			this.chodNumber = 1;
		}
		if( lastButtonTouched.equalsIgnoreCase( "02")){
			this.setLastButtonTouched( 2);
			this.requestedDayNumber=2;
			this.chodNumber = 1;
		}
		if( lastButtonTouched.equalsIgnoreCase( "03")){
			this.setLastButtonTouched( 3);
			this.requestedDayNumber=3;
			this.chodNumber = 1;
		}
		if( lastButtonTouched.equalsIgnoreCase( "04")){
			this.setLastButtonTouched( 4);
			this.requestedDayNumber=4;
			this.chodNumber = 1;
		}
		if( lastButtonTouched.equalsIgnoreCase( "05")){
			this.setLastButtonTouched( 5);
			this.requestedDayNumber=5;
			this.chodNumber = 1;
		}
		// Saturday is accepted only when weekends are shown. Otherwise "06" leaves the previous
		// button value in place.
		if( lastButtonTouched.equalsIgnoreCase( "06") && gs.getSaturdaySunday()){
			this.setLastButtonTouched( 6);
			this.requestedDayNumber=6;
			this.chodNumber = 1;
		}
		
		//posun den doprava (a opacne) jidla na konkretni den
		if ( lastButtonTouched.equalsIgnoreCase( "0a")){
			this.setLastButtonTouched( 11);
			this.requestedDayNumber=1;
			this.chodNumber = 1;
		}
		if ( lastButtonTouched.equalsIgnoreCase( "0b")){
			this.setLastButtonTouched( 12);
			this.requestedDayNumber=2;
			this.chodNumber = 1;
		}
		if ( lastButtonTouched.equalsIgnoreCase( "0c")){
			this.setLastButtonTouched( 13);
			this.requestedDayNumber=3;
			this.chodNumber = 1;
		}
		if ( lastButtonTouched.equalsIgnoreCase( "0d")){
			this.setLastButtonTouched( 14);
			this.requestedDayNumber=4;
			this.chodNumber = 1;
		}
		if ( lastButtonTouched.equalsIgnoreCase( "0e")){
			this.setLastButtonTouched( 15);
			this.requestedDayNumber=5;
			this.chodNumber = 1;
		}
		if ( lastButtonTouched.equalsIgnoreCase( "0f")){
			this.setLastButtonTouched( 16);
			//prepni tyden => jiny interval
			weekNumber = ++weekNumber % 2;
		}
		
		//jidlo s chodem cislo 2 pro dany den
		if( lastButtonTouched.equalsIgnoreCase( "1a")){
			this.requestedDayNumber=1;
			if ( this.chodNumber > 1 && this.getLastButtonTouched() == 21) this.chodNumber++;
			else this.chodNumber = 2;
			this.chodNumber = 2;
			this.setLastButtonTouched( 21);
		}
		if( lastButtonTouched.equalsIgnoreCase("1b")){
			this.requestedDayNumber=2;
			if ( this.chodNumber > 1 && this.getLastButtonTouched() == 22) this.chodNumber++;
			else this.chodNumber = 2;
			this.chodNumber = 2;
			this.setLastButtonTouched( 22);
		}
		if( lastButtonTouched.equalsIgnoreCase("1c")){
			this.requestedDayNumber=3;
			if ( this.chodNumber > 1 && this.getLastButtonTouched() == 23) this.chodNumber++;
			else this.chodNumber = 2;
			this.chodNumber = 2;
			this.setLastButtonTouched( 23);
		}
		if( lastButtonTouched.equalsIgnoreCase("1d")){
			this.requestedDayNumber=4;
			if ( this.chodNumber > 1 && this.getLastButtonTouched() == 24) this.chodNumber++;
			else this.chodNumber = 2;
			this.chodNumber = 2;
			this.setLastButtonTouched( 24);
		}
		if( lastButtonTouched.equalsIgnoreCase("1e")){
			this.requestedDayNumber=5;
			if ( this.chodNumber > 1 && this.getLastButtonTouched() == 25) this.chodNumber++;
			else this.chodNumber = 2;
			this.chodNumber = 2;
			this.setLastButtonTouched( 25);
		}
		if( lastButtonTouched.equalsIgnoreCase("1f")){
			this.setLastButtonTouched( 26);
		}
		
		//vyber chodu
		if( lastButtonTouched.equalsIgnoreCase("2a")){
			this.setLastButtonTouched( 31);
			this.init( "true", "true", "true", "true", "true");
			this.setTempDisplayText( "Vse");
		}
		if( lastButtonTouched.equalsIgnoreCase("2b")){
			this.setLastButtonTouched( 32);
			this.init( "true", "false", "false", "false", "false");
			this.setTempDisplayText( "Svaciny");
		}
		if( lastButtonTouched.equalsIgnoreCase("2c")){
			this.setLastButtonTouched( 33);
			this.init( "false", "false", "true", "false", "false");
			this.setTempDisplayText( "Obedy");
		}
		if( lastButtonTouched.equalsIgnoreCase("2d")){
			this.setLastButtonTouched( 34);
			this.init( "false", "false", "false", "false", "true");
			this.setTempDisplayText( "Vecere");
		}
		if( lastButtonTouched.equalsIgnoreCase("2e")){
			this.setLastButtonTouched( 35);
			this.init( "true", "false", "false", "false", "false");
			this.setTempDisplayText( "Svaciny");
		}
		if( lastButtonTouched.equalsIgnoreCase("2f")){
			this.setLastButtonTouched( 36);
		}
	}
}
