/*
 * Runs one user's session on a meal-ordering keypad terminal, keeping that session in fields
 * between successive doAction calls. A frame whose reader string is "81" carries a chip: the first
 * valid chip logs the user in and loads credit, and the next one logs the user out. Frames with
 * reader "01" carry a key code. decodeLastButtonTouched turns it into a button number, and
 * setObjednavkaTerminal turns that into a weekday, a week offset or a piece count. Buttons 16 and
 * 26 then cancel or place an order for the day the computed interval points to, after deadline,
 * menu, credit and course-relation checks. Results go to the display rows and the log, and
 * nullData clears the session.
 */
package galrirex.term;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import galrirex.comm.Limit;
import galrirex.util.DateFunction;

/**
 * The button state lives in the inherited lastButtonTouched plus the counters below; the logout
 * paths clear them through nullData, so the next user starts with no day, meal or quantity.
 */
public class TerminalObjednavka extends TerminalBaseObjednavka implements TerminalCommonInterface{
	private TerminalData terminalData;
	
	/**
	 * Counts how many times in a row the same button was pressed, starting at 0 on the first
	 * press; doAction resets it when a different button arrives.
	 */
	private int numberOfButtonTouched;
	
	/**
	 * Selected weekday, 1 for Monday through 7 for Sunday, or 0 while none is chosen; the cancel
	 * and order paths refuse to run while it is 0.
	 */
	private int dayOfWeek=0;
	/**
	 * Raw repeat count of the last day button; read it through getDayIncrement, which turns it
	 * into whole weeks ahead.
	 */
	private int dayIncrement=0;
	/**
	 * Raw repeat count of the last meal button; getMessIncrement adds one, so the first press
	 * means one piece.
	 */
	private int  messIncrement=0;
	
	
	/**
	 * Fills the inherited terminal fields from the arguments and starts with no answer pending and
	 * an empty Display; terminalData is only used for weekday names.
	 */
	public TerminalObjednavka(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol){
		setHasAnswer(false);
		adress=adr;
		this.type=type;
		this.hasTerminalGraphicalDisplay=hasTerminalGraphicalDisplay;
		this.placeID=placeID;
		terminal_id=id;
		resetLockedTerminalAfter=ra;
		setDisplay(new Display());
		setVolume(vol);
		
		terminalData=new TerminalData();
	}
	
	/**
	 * Clears every per-user value (chip, meal, day, week offset, quantity, repeat count, user) so
	 * doAction treats the next frame as a fresh session; an exception is logged and swallowed, so
	 * a failure part way through leaves the later fields uncleared.
	 */
	public void nullData(){
		try{
			setHasAnswer(false);
			setChipCode(null);
			setStrReader(null);
			
			setTempDisplayText(null);
			setMeal(0);
			setChipReadedForObjednavkaTerminal(null);
			getDisplay().nullDisplay();
	
			dayOfWeek=0;
			dayIncrement=0;
			messIncrement=0;
			
			numberOfButtonTouched=0;
			
			setUser(null);
		}
		catch (Exception e) {
			logger.error("Chyba nulovani dat terminalu");
		}
	}
	
	/**
	 * Handles one received frame. It returns 1 when the frame was processed, -2 when a key was
	 * ignored or refused (the reason is left in the temp display text), or the code from
	 * basePrimaryCheck or extendedPrimaryCheck when that check fails. Key frames only prompt for a
	 * chip until a chip frame has stored the user.
	 */
	@Override
	public int doAction(byte[] byteBuffer){
		int pchk=basePrimaryCheck(byteBuffer);
		if(pchk==1){
			// A -2 from sendMessesIgnoreVolume ends the call before the frame is interpreted.
			int smess=sendMessesIgnoreVolume();
			if(smess==-2){
				return smess;
			}
		
			if(getStrReader().compareTo("01")==0){
				
				// Key "00" logs out at once, even when no chip is in session.
				if(getChipCode().substring(0, 2).compareTo("00")==0){
					decodeLastButtonTouched("00");
					nullData();
					getDisplay().setLogout(true);
					return -2;
				}
				else if(getChipCode().substring(0, 2).compareTo("06")==0){
					if(!gs.getSaturdaySunday()){
						return -2;
					}
				}
				
				// A repeat of the same button raises the counter and any other button resets it to
				// 0. For example, pressing 1, 1, 1 gives counts 0, 1, 2, which
				// setObjednavkaTerminal turns into Monday of this week, next week and the week
				// after.
				if(getChipReadedForObjednavkaTerminal()!=null){
					int lbt=getLastButtonTouched();
					decodeLastButtonTouched(getChipCode().substring(0, 2));
					if(getLastButtonTouched()==lbt){
						incrementNumberOfButtonTouched();
					}
					else{
						setNumberOfButtonTouched(0);
					}
					
				// setObjednavkaTerminal returns a positive value only for meal, quantity, cancel
				// and order buttons; day buttons return 0, so after choosing a day the prompt asks
				// for a meal.
				if(setObjednavkaTerminal()>0&&getDayOfWeek()!=0){
					if(getLastButtonTouched()!=16&&getLastButtonTouched()!=26){
						// getMealOnButton is skipped for cancel (16) and order (26), so those two
						// act on the meal left by the earlier meal press.
						getMealOnButton();	
					}
					// The quantity is the meal button's repeat count plus one, so a second press
					// of the same meal button shows ":2ks".
					setTempDisplayText(getTempDisplayText()+":"+getMessIncrement()+"ks");
					// Row 7 first gets a price for interval 0; the block below overwrites it with
					// the price for the real date once the interval is known.
					getDisplay().setEXPosition(sc.addWhiteSpacesTo16(sumMealPriceString(getMessIncrement(), 0, getMeal())+" Kc"), 7);
				
				}else if(getDayOfWeek()==0){
					setTempDisplayText("Zvolte den");
				}else{
					setTempDisplayText("Zvolte jidlo");
				}
				
				Calendar cal=null;
				try{
					cal=Calendar.getInstance();
					// Maps Calendar's Sunday-first numbering to Monday=1 through Sunday=7 so it
					// lines up with dayOfWeek.
					int currentDayOfWeek;
					if(cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY){
						currentDayOfWeek=7;
					}else{
						currentDayOfWeek=cal.get(Calendar.DAY_OF_WEEK)-1;
					}
					// number of days from today to the selected weekday
					int interval;
					// A weekday earlier than today wraps into next week, and each week from
					// getDayIncrement adds 7 days. Example with today Wednesday (3): Monday chosen
					// once gives 7-3+1 = 5, Friday gives 5-3 = 2, and Wednesday gives 0, meaning
					// today. The calendar moves by the same amount, so the date shown matches
					// interval.
					if(getDayOfWeek()<currentDayOfWeek){
						cal.add(Calendar.DAY_OF_WEEK, ((7-currentDayOfWeek)+getDayOfWeek())+(7*getDayIncrement()));
						interval=(7-currentDayOfWeek)+getDayOfWeek()+(7*getDayIncrement());
					}else{
						cal.add(Calendar.DAY_OF_WEEK, ((getDayOfWeek()-currentDayOfWeek))+(7*getDayIncrement()));
						interval=((getDayOfWeek()-currentDayOfWeek))+(7*getDayIncrement());
					}	
					
					// This is the same price call as above, but with interval, so the price for
					// the chosen date replaces the one written earlier.
					if(setObjednavkaTerminal()>0&&getDayOfWeek()!=0){
						getDisplay().setEXPosition(sc.addWhiteSpacesTo16(sumMealPriceString(getMessIncrement(), interval, getMeal())+" Kc"), 7);
					}
					// The user's existing orders for that day replace the prompt only after a day
					// button (numbers below 10) and only when such orders exist.
					if(hasUserSpecifiedOrdered(interval, -1)!=-1&&getLastButtonTouched()<10){
						String temp=getUserOrderes(interval);
						// A listing longer than 16 characters is split at the first ';' at index
						// 11 or later. For example, "AB:1;CD:2;EF:1;GH:1;" gives "AB:1;CD:2;EF:1"
						// as text and "GH:1" on row 7, with the trailing ';' dropped; a failure
						// writing row 7 is ignored.
						if(temp!=null&&temp.length()>16){
							setTempDisplayText(temp.substring(0, temp.indexOf(";", 11)));
							try{
								getDisplay().setEXPosition(sc.addWhiteSpacesTo16(temp.substring(temp.indexOf(";", 11)+1, temp.length()-1)), 7);
							}catch(Exception e){
							}
						}else{
							setTempDisplayText(temp);
						}
					}
					// Row 3 shows the weekday name and short local date of the target day, and row
					// 4 shows the place name with the week number.
					DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
					getDisplay().setEXPosition(sc.addWhiteSpacesTo16(getTD().getWeekDayName(getDayOfWeek())+" "+df.format(cal.getTime())), 3);
					getDisplay().setEXPosition(sc.addWhiteSpacesTo16(getPlaceName()+"  *"+cal.get(Calendar.WEEK_OF_YEAR)+"*"), 4);
					setInformationDisplayNM(true);
					// Cancelling needs a chosen day and meal, an unexpired cancel deadline and,
					// when gs enables relations, passing relation checks; then cancelSpecifiedDay
					// must succeed for the chosen quantity.
					if(getLastButtonTouched()==16){
						if(getDayOfWeek()==0){
							logger.info(getTerminalID()+" "+"*Rus* StrId:"+getUser().getId()+" pri ruseni nevybral den a pokusil se zrusit");
							setTempDisplayText("Nevybran den");
							setInformationDisplayNM(true);
							return -2;
						}else if(getMeal()==0){
							logger.info(getTerminalID()+" "+"*Rus* StrId:"+getUser().getId()+" pri ruseni nevybral jidlo a pokusil se zrusit");
							setTempDisplayText("Nevybrano jidlo");
							setInformationDisplayNM(true);
							return -2;
						}else{
							DateFunction dFunc=new DateFunction();
							Limit limit=getLimit(getMeal(),getPlaceID() , interval, cal);
							// A missing limit row counts as a passed deadline, as on the classic terminal.
							if(limit==null||dFunc.isDatePrevious(""+limit.getCancelTimeTo(), limit.getDaysZrusit())){
								logger.info(getTerminalID()+" "+"*Rus* StrID: "+getUser().getId()+" || Po limitu");
								setTempDisplayText("Po limitu");
								setInformationDisplayNM(false);
								return -2;
							}else{					
								// With relations on, a null list refuses the cancel. A relation
								// whose getRelationChod() is the chosen meal marks it as related;
								// any other relation marks it as main and recomputes auto, so only
								// the last such relation decides auto.
								if(gs.getUseRelations()){
									List<Relation> relations=getMealRelations(getMeal(), getPlaceID(), interval);
									if(relations==null){
										setTempDisplayText("Nelze zrusit");
										setInformationDisplayNM(true);
										return -2;
									}
									Iterator<Relation> i= relations.iterator();
									Relation tempRelation=null;
									boolean relChod=false;
									boolean mainChod=false;
									boolean auto=false;
									int subPocetHlavnich=0;
									int countZavislost=0;
									for (; i.hasNext();)
									{
										
										tempRelation = i.next();
										if(tempRelation.getRelationChod()==getMeal()){
											relChod=true;
										}else{
											// auto is set when getPocetZavisly() minus the amounts
											// of earlier relations exceeds
											// getPocetHlavni()*getCount() less the pieces being
											// cancelled; for example, 2 - 0 > 1*2 - 1 = 1, so auto
											// is set.
											if((tempRelation.getPocetZavisly())-subPocetHlavnich>(((tempRelation.getPocetHlavni()*tempRelation.getCount()))-getMessIncrement())){
												auto=true;
											}else{
												auto=false;
											}
											subPocetHlavnich=subPocetHlavnich+(tempRelation.getPocetHlavni()*tempRelation.getCount());
											mainChod=true;
										}
										countZavislost++;
									}
									// An empty relation list counts as a main course with nothing
									// linked.
									if(countZavislost==0){
										mainChod=true;
									}
									
									if(relChod==false&&mainChod==false){
										logger.info(getTerminalID()+" "+"*Rus* StrID: "+getUser().getId()+" || Zavisly chod");
										setTempDisplayText("Zavisly chod");
										setInformationDisplayNM(true);
										return -2;
									}else if(mainChod&&auto){
										if(cancelSpecifiedDay(interval, tempRelation.getRelationChod(), getMessIncrement())==-1){
											logger.info(getTerminalID()+" "+"*Rus* StrID: "+getUser().getId()+" || Nelze zrusit");
											setTempDisplayText("Nelze zrusit");
											setInformationDisplayNM(true);
											return -2;
										}
									}	
									i=null;
									relations.clear();
									relations=null;
								}
								// The chosen meal itself is cancelled last, and -1 is the only
								// failure value checked.
								if(cancelSpecifiedDay(interval, getMeal(), getMessIncrement())!=-1){
									logger.info(getTerminalID()+" "+"***ZRUSENO*** dni:"+interval+" | ChdId:"+getMeal());
									setTempDisplayText("Zruseno "+getMessIncrement()+"ks");
									setInformationDisplayNM(true);
									
								}else{
									logger.info(getTerminalID()+" "+"*Rus* StrID: "+getUser().getId()+" || Nelze zrusit");
									setTempDisplayText("Nelze zrusit");
									setInformationDisplayNM(true);
									return -2;
								}
							}
						}
					}
					// Ordering is refused, in this order: for no day or no meal; for an existing
					// order of that type, or more than one piece, when gs allows one meal per day;
					// for a missing menu entry or an exceeded maximum when gs checks the menu; for
					// a passed order deadline or missing limit row; and for -3 from checkCredit.
					if(getLastButtonTouched()==26){
						if(getDayOfWeek()==0){
							logger.info(getTerminalID()+" "+"*Obj* StrId:"+getUser().getId()+" pri objednavani nevybral den a pokusil se objednat");
							setTempDisplayText("Nevybran den");
							setInformationDisplayNM(true);
							return -2;
						}else if(getMeal()==0){
							logger.info(getTerminalID()+" "+"*Obj* StrId:"+getUser().getId()+" pri objednavani nevybral jidlo a pokusil se objednat");
							setTempDisplayText("Nevybrano jidlo");
							setInformationDisplayNM(true);
							return -2;
						}else if(hasUserTypeOrdered(interval, getMeal())&&gs.getOnlyOneMessPerDay()){
							logger.info(getTerminalID()+" "+"*Obj* StrID: "+getUser().getId()+" || Jiz objednano");
							setTempDisplayText("Jiz objednano");
							setInformationDisplayNM(true);
							return -2;
						}else if(getMessIncrement()>1&&gs.getOnlyOneMessPerDay()){
							logger.info(getTerminalID()+" "+"*Obj* StrID: "+getUser().getId()+" || Mnoho kusu");
							setTempDisplayText("Mnoho kusu");
							setInformationDisplayNM(true);
							return -2;
						}else if(isSpecifiedJidelnicek(interval, getMeal())==-1&&gs.getCheckJidelnicek()){
							logger.info(getTerminalID()+" "+"*Obj* StrID: "+getUser().getId()+" || Neni jidelnicek");
							setTempDisplayText("Neni jidelnicek");
							setInformationDisplayNM(true);
							return -2;
						}else if(getOrderedMessesCount(interval, getMeal())+getMessIncrement()>getMaxMesses(interval, getMeal())&&gs.getCheckJidelnicek()){
							logger.info(getTerminalID()+" "+"*Obj* StrID: "+getUser().getId()+" || Vycerpan limit");
							setTempDisplayText("Vycerpan limit");
							setInformationDisplayNM(true);
							return -2;
						}else{
							DateFunction dFunc=new DateFunction();
							Limit limit=getLimit(getMeal(),getPlaceID() , interval, cal);
							if(limit==null||dFunc.isDatePrevious(""+limit.getMakeOrderTimeTo(), limit.getDaysObjednat())){
								setTempDisplayText("Po limitu");
								setInformationDisplayNM(true);
								return -2;
							}else{
								if(checkCredit(getMessIncrement(), interval, getMeal())==-3){
									setTempDisplayText("Neni kredit");
									setInformationDisplayNM(true);
									return -2;
								}else{
									// A relation whose getRelationChod() is the meal allows it as
									// related only if the pieces fit: getPocetZavisly() plus the
									// new pieces, minus earlier amounts, must not exceed
									// getPocetHlavni()*getCount(), as in 1 + 1 - 0 <= 1*2. A
									// relation whose getMainChod() is the meal marks it as main,
									// and getAuto() on any of them turns auto on.
									if(gs.getUseRelations()){
										List<Relation> relations=getMealRelations(getMeal(), getPlaceID(), interval);
										if(relations==null){
											setTempDisplayText("Nelze objednat");
											setInformationDisplayNM(true);
											return -2;
										}
										Iterator<Relation> i= relations.iterator();
										Relation tempRelation=null;
										boolean relChod=false;
										boolean mainChod=false;
										boolean auto=false;
										int subPocetHlavnich=0;
										int countZavislost=0;
										for (; i.hasNext();)
										{
											
											tempRelation = i.next();
											if(tempRelation.getRelationChod()==getMeal()){
												if((tempRelation.getPocetZavisly()+getMessIncrement())-subPocetHlavnich<=(tempRelation.getPocetHlavni()*tempRelation.getCount())){
													relChod=true;
												}
												subPocetHlavnich=subPocetHlavnich+(tempRelation.getPocetHlavni()*tempRelation.getCount());
											}
											if(tempRelation.getMainChod()==getMeal()){
												if(tempRelation.getAuto()){
													auto=true;
												}
												mainChod=true;
											}
											countZavislost++;
										}
										
										if(countZavislost==0){
											mainChod=true;
										}
										
										// A related course whose pieces do not fit, or a meal in
										// neither role of a non-empty list, is refused.
										if(relChod==false&&mainChod==false){
											setTempDisplayText("Zavisly chod");
											setInformationDisplayNM(true);
											return -2;
										}
										else if(mainChod&&auto){
											if(checkCredit(getMessIncrement(), interval, tempRelation.getRelationChod())==-3){
												logger.info(getTerminalID()+" "+"*Obj* StrID: "+getUser().getId()+" || Neni kredit");
												setTempDisplayText("Neni kredit");
												setInformationDisplayNM(true);
												return -2;
											}else if(orderSpecifiedDay(interval, tempRelation.getRelationChod(), getMessIncrement())==-1){
												logger.info(getTerminalID()+" "+"*Obj* StrID: "+getUser().getId()+" || Nelze objednat");
												setTempDisplayText("Nelze objednat");
												setInformationDisplayNM(false);
												return -2;
											}
										}
										i=null;
										relations.clear();
										relations=null;
									}
									
									// The chosen meal is ordered after any auto-ordered related
									// course, with the same quantity.
									if(orderSpecifiedDay(interval, getMeal(), getMessIncrement())!=-1){
										logger.info(getTerminalID()+" "+"***OBJEDNANO*** dni:"+interval+" | ChdId:"+getMeal()+" | kusu:"+getMessIncrement());
										setTempDisplayText("Objednano "+getMessIncrement()+"ks");
										setInformationDisplayNM(true);
										
									}else{
										logger.info(getTerminalID()+" "+"*Obj* StrID: "+getUser().getId()+" || Nelze objednat");
										setTempDisplayText("Nelze objednat");
										setInformationDisplayNM(false);
										return -2;
									}
								}
							}	
						}
					}
				}finally{
					cal=null;
				}		
			}else{
				// Key presses without a logged-in chip clear the display and ask for a chip.
				getDisplay().setClear(true);
				getDisplay().setEXPosition(sc.addWhiteSpacesTo16("Priloz cip!!!"), 6);
				return -2;
			}
		}else if(getStrReader().compareTo("81")==0){
				// extendedPrimaryCheck gives 1 for a known chip, 0 for an unknown one and other
				// values for a bad command; the last two are returned to the caller.
				int echk=extendedPrimaryCheck();
				if(echk==1){
					// A chip touch while a session is open ends that session whichever chip it is,
					// and returns 1.
					if(getChipReadedForObjednavkaTerminal()!=null){
						setChipReadedForObjednavkaTerminal(null);
						decodeLastButtonTouched("00");
						nullData();
						logger.info(getTerminalID()+" "+"***KONEC OBJEDNAVANI***");
						setTempDisplayText("Uzivatel odhlasen");
						getDisplay().setLogout(true);
						return 1;
					}else{
						// The first chip opens the session; a failed credit lookup is only logged,
						// and ordering still goes on.
						setChipReadedForObjednavkaTerminal(getChipCode());
						try {
							getCredit(getUser().getId());
						} catch (SQLException e) {
							logger.error("Nepodarilo se vypocitat kredit uzivatele",e);
						}
						setTempDisplayText("Zvolte den");
						setInformationDisplayNM(true);
					}
				}else if(echk==0){
					getDisplay().nullDisplay();
					setTempDisplayText("Cip nenalezen");
					// Row 1 shows the unknown chip's raw code.
					getDisplay().setEXPosition(sc.addWhiteSpacesTo16(getChipCode()),1);
					setInformationDisplayNM(true);
					return echk;
				}else{
					setTempDisplayText("Chybny povel");
					setInformationDisplayNM(true);
					return echk;
				}
			}
		}else{
			return pchk;	
		}
		return 1;
	}
	

	private void incrementNumberOfButtonTouched(){
		numberOfButtonTouched++;
	}
	
	private void setNumberOfButtonTouched(int num){
		numberOfButtonTouched=num;
	}
	
	private int getNumberOfButtonTouched(){
		return numberOfButtonTouched;
	}
	
	private void setDayOfWeek(int day){
		dayOfWeek=day;
	}
	
	private int getDayOfWeek(){
		return dayOfWeek;	
	}
	private TerminalData getTD(){
		return terminalData;	
	}
	/**
	 * Quantity in pieces: the stored repeat count plus one, so it is never below 1.
	 */
	private int getMessIncrement(){
		return	messIncrement+1;
	}
	
	/**
	 * Turns a two-character key code, ignoring case, into a button number: "01" to "07" become 1
	 * to 7, "0a" to "0f" become 11 to 16, "1a" to "1f" become 21 to 26, "2a" to "2f" become 31 to
	 * 36, and "7a" becomes 100. An unknown code leaves lastButtonTouched unchanged, so doAction
	 * counts it as a repeat of the previous button.
	 */
	private void decodeLastButtonTouched(String lastButtonTouched) {		
		if(lastButtonTouched.equalsIgnoreCase("00")){
			setLastButtonTouched(0);
		}
		if(lastButtonTouched.equalsIgnoreCase("01")){
			setLastButtonTouched(1);
		}
		if(lastButtonTouched.equalsIgnoreCase("02")){
			setLastButtonTouched(2);	
		}
		if(lastButtonTouched.equalsIgnoreCase("03")){
			setLastButtonTouched(3);
		}
		if(lastButtonTouched.equalsIgnoreCase("04")){
			setLastButtonTouched(4);
		}
		if(lastButtonTouched.equalsIgnoreCase("05")){
			setLastButtonTouched(5);	
		}
		if(lastButtonTouched.equalsIgnoreCase("06")){
			setLastButtonTouched(6);
		}
		if(lastButtonTouched.equalsIgnoreCase("07")){
			setLastButtonTouched(7);
		}
		if(lastButtonTouched.equalsIgnoreCase("0a")){
			setLastButtonTouched(11);
		}
		if(lastButtonTouched.equalsIgnoreCase("0b")){
			setLastButtonTouched(12);
		}
		if(lastButtonTouched.equalsIgnoreCase("0c")){
			setLastButtonTouched(13);
		}
		if(lastButtonTouched.equalsIgnoreCase("0d")){
			setLastButtonTouched(14);
		}
		if(lastButtonTouched.equalsIgnoreCase("0e")){
			setLastButtonTouched(15);
		}
		if(lastButtonTouched.equalsIgnoreCase("0f")){
			setLastButtonTouched(16);
		}
		if(lastButtonTouched.equalsIgnoreCase("1a")){
			setLastButtonTouched(21);
		}
		if(lastButtonTouched.equalsIgnoreCase("1b")){
			setLastButtonTouched(22);
		}
		if(lastButtonTouched.equalsIgnoreCase("1c")){
			setLastButtonTouched(23);
		}
		if(lastButtonTouched.equalsIgnoreCase("1d")){
			setLastButtonTouched(24);	
		}
		if(lastButtonTouched.equalsIgnoreCase("1e")){
			setLastButtonTouched(25);
		}
		if(lastButtonTouched.equalsIgnoreCase("1f")){
			setLastButtonTouched(26);
		}
		if(lastButtonTouched.equalsIgnoreCase("2a")){
			setLastButtonTouched(31);
		}
		if(lastButtonTouched.equalsIgnoreCase("2b")){
			setLastButtonTouched(32);
		}
		if(lastButtonTouched.equalsIgnoreCase("2c")){
			setLastButtonTouched(33);	
		}
		if(lastButtonTouched.equalsIgnoreCase("2d")){
			setLastButtonTouched(34);
		}
		if(lastButtonTouched.equalsIgnoreCase("2e")){
			setLastButtonTouched(35);
		}
		if(lastButtonTouched.equalsIgnoreCase("2f")){
			setLastButtonTouched(36);
		}
		if(lastButtonTouched.equalsIgnoreCase("7a")){
			setLastButtonTouched(100);
		}
		lastButtonTouched=null;
	}

	/**
	 * Converts the day button's repeat count into weeks ahead. Weekdays use the count directly.
	 * The weekend button alternates Saturday and Sunday, so half the count is the week: counts 0,
	 * 1, 2, 3 give Saturday and Sunday of this week, then Saturday and Sunday of next week. With
	 * no day chosen, the result is 0.
	 */
	private int getDayIncrement(){
		if(getDayOfWeek()>=1&&getDayOfWeek()<=5){
			return dayIncrement;
		}else if(getDayOfWeek()>=6&&getDayOfWeek()<=7){
			return dayIncrement/2;
		}
		else{
			return 0;
		}
	}
	
	/**
	 * Applies the last button to the session and reports its kind: -2 for key 0 and any code
	 * without a case (7 and 100 included), 0 after storing a day and week count, and otherwise the
	 * button number itself.
	 */
	private int setObjednavkaTerminal(){	
		switch(getLastButtonTouched()){
			case 0: return -2;
			
			case 1:{
				setDayOfWeek(1);
				dayIncrement=getNumberOfButtonTouched();
				break;
			}
			case 2:{
				setDayOfWeek(2);
				dayIncrement=getNumberOfButtonTouched();
				break;
			}
			case 3:{
				setDayOfWeek(3);
				dayIncrement=getNumberOfButtonTouched();
				break;
			}
			case 4:{
				setDayOfWeek(4);
				dayIncrement=getNumberOfButtonTouched();
				break;
			}
			case 5:{
				setDayOfWeek(5);
				dayIncrement=getNumberOfButtonTouched();
				break;
			}
			case 6:{
				dayIncrement=getNumberOfButtonTouched();
				// Even counts pick Saturday and odd counts pick Sunday.
				if(getNumberOfButtonTouched()%2==0){
					setDayOfWeek(6);
				}
				if(getNumberOfButtonTouched()%2==1){
					setDayOfWeek(7);
				}
				break;
			}
			case 11:{
				// Meal buttons store the repeat count as the quantity; a first press on a new
				// button resets it to 0, that is, one piece.
				messIncrement=getNumberOfButtonTouched();
				return getLastButtonTouched();	
			}
			case 12:{
				messIncrement=getNumberOfButtonTouched();
				return getLastButtonTouched();	
			}
			case 13:{
				messIncrement=getNumberOfButtonTouched();
				return getLastButtonTouched();	
			}
			case 14:{
				messIncrement=getNumberOfButtonTouched();
				return getLastButtonTouched();	
			}
			case 15:{
				messIncrement=getNumberOfButtonTouched();
				return getLastButtonTouched();	
			}
			case 16:{
				// Cancel and order leave the current quantity and meal as they are.
				return getLastButtonTouched();	
			}
			case 21:{
				messIncrement=getNumberOfButtonTouched();
				return getLastButtonTouched();	
			}
			case 22:{
				messIncrement=getNumberOfButtonTouched();
				return getLastButtonTouched();	
			}
			case 23:{
				messIncrement=getNumberOfButtonTouched();
				return getLastButtonTouched();	
			}
			case 24:{
				messIncrement=getNumberOfButtonTouched();
				return getLastButtonTouched();	
			}
			case 25:{
				messIncrement=getNumberOfButtonTouched();
				return getLastButtonTouched();	
			}
			case 26:{
				return getLastButtonTouched();	
			}
			case 31:{
				messIncrement=getNumberOfButtonTouched();
				return getLastButtonTouched();	
			}
			case 32:{
				messIncrement=getNumberOfButtonTouched();
				return getLastButtonTouched();	
			}
			case 33:{
				messIncrement=getNumberOfButtonTouched();
				return getLastButtonTouched();	
			}
			case 34:{
				messIncrement=getNumberOfButtonTouched();
				return getLastButtonTouched();	
			}
			case 35:{
				messIncrement=getNumberOfButtonTouched();
				return getLastButtonTouched();	
			}
			case 36:{
				messIncrement=getNumberOfButtonTouched();
				return getLastButtonTouched();	
			}
			default: {return -2;}
		}
		return 0;
	}
		
	
	/**
	 * Lists the user's orders at this place for that day, one ';'-terminated entry per row. Up to
	 * two rows use the course text and piece count, as "A 1ks;"; more rows use the short code, as
	 * "A:1;". A row whose VydanoKusu reaches Kusu shows *Vy* instead. No rows give an empty
	 * string, and an SQL error gives null.
	 */
	private String getUserOrderes(int interval){  //interval == number of days from today
		ResultSet rs = null;
		Statement stm = dbmanager.getStatement();
		try {
			// Switches the connection's character set to utf8 before the query.
			stm.execute("SET NAMES 'utf8'");
			
			String sql=	"select * from tobjednavky,tchody WHERE Stravnik_Id = " + getUser().getId() + " AND " +
					"Vydejna_Id = " + getPlaceID() + " AND " +
					"Datum = DATE_ADD(CURDATE(), INTERVAL " +interval+" DAY)" +
					" AND tchody.chod_id=tobjednavky.chod_id";
			
			rs = stm.executeQuery(sql);
			sql=null;
			// The rows are counted in a first pass and read again after rewinding, so dbmanager
			// must hand out a statement with scrollable results; on a forward-only one,
			// beforeFirst throws and the method returns null.
			rs.beforeFirst();
			int pocetZaznamu=0;
			while(rs.next()){
				pocetZaznamu++;		
			}
			rs.beforeFirst();
			String result="";
			while (rs.next()) {
				if(rs.getInt("Kusu")>rs.getInt("VydanoKusu")){
					if(pocetZaznamu<=2){
						result=result+""+sc.latin1ToUTF(rs.getString("chodtxt"))+" "+rs.getInt("Kusu")+"ks;";
						}
					else{
						result=result+""+rs.getString("ZkratkaChodu")+":"+rs.getInt("Kusu")+";";
					}
					
				}else{
					if(pocetZaznamu<=2){
						result=result+""+sc.latin1ToUTF(rs.getString("chodtxt"))+" *Vy*;";	
					}
					else{
						result=result+""+rs.getString("ZkratkaChodu")+":*Vy*;";
					}					
				}				
			}	
			return result;			
		}catch (SQLException ex) {
			logger.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.",ex);	
		}finally{
			// The result set and statement are closed on every path, and close errors are ignored.
			try {
			if (rs != null) rs.close();
			} catch (SQLException ignore) {
				}
			rs = null;
			try {
				stm.close();
				} catch (SQLException ignore) {
			}
			stm = null;
		}	
		return null;
	}

	
	/**
	 * Looks up the text for getPlaceID() in tvydejny; a missing row or an SQL error gives an empty
	 * string, and row 4 then shows only the week number.
	 */
	private String getPlaceName(){
		ResultSet rs = null;
		Statement stm = dbmanager.getStatement();
		try {
			rs = stm.executeQuery("SELECT * FROM tvydejny " +
					"WHERE Vydejna_Id = "+getPlaceID()+"");	
			rs.beforeFirst();
			if (rs.next()) {
				return rs.getString("VydejnaTxt");
			}
			else{
				logger.error("Nebyla nalezena vydejna id: "+getPlaceID());
				return "";
			}
		} catch (SQLException ex) {
			logger.error("Neznama chyba pri vyhledavani prikazu v databazi.",ex);
			return "";
		}finally{
			try {
				if (rs != null) rs.close();
			} catch (SQLException ignore) {
			}
			rs = null;
			try {
				stm.close();
			} catch (SQLException ignore) {
			}
			stm = null;
		}
	}
	
	/**
	 * Builds "S: n* B: m* " padded to 16 characters by sc. n sums Kusu over all the user's orders,
	 * and m sums the unissued pieces (Kusu-VydanoKusu) on dates after today. Example: orders of 3
	 * and 2 pieces, the second dated after today with 1 issued, give "S: 5* B: 1* ".
	 */
	private String getSummedOrders(){
		Statement stm = dbmanager.getStatement();
		ResultSet rs = null;
		try {
			String ret="S: ";
			rs = stm.executeQuery("SELECT SUM(Kusu) as PocetObjednavekCelkem FROM tobjednavky WHERE stravnik_id="+ getUser().getId() +" GROUP BY stravnik_id");
			if (rs.next()) {
				// A missing group or a null sum is shown as 0, so a user with no orders gets "S:
				// 0* B: 0* ".
				if(rs.getString("PocetObjednavekCelkem")==null){
					ret=ret+"0* ";
				}else{
					ret=ret+rs.getString("PocetObjednavekCelkem")+"* ";
				}
				// The first result set is closed before the same Statement runs the second query.
				rs.close();
			}else{
				ret=ret+"0* ";
			}
			ret=ret+"B: ";
			rs = stm.executeQuery("SELECT SUM((Kusu-VydanoKusu)) as PocetObjednavekBude FROM tobjednavky WHERE stravnik_id="+getUser().getId()+" AND VydanoKusu<Kusu AND datum>CURDATE() GROUP BY stravnik_id");
			if (rs.next()) {
				if(rs.getString("PocetObjednavekBude")==null){
					ret=ret+"0* ";
				}else{
					ret=ret+rs.getString("PocetObjednavekBude")+"* ";
				}
				rs.close();
			}else{
				ret=ret+"0* ";
			}
			return sc.addWhiteSpacesTo16(ret);
		} catch (SQLException e) {
			logger.error("Nepodarilo se sumarizovat objednavky",e);
			// Any SQL error returns null instead of a string.
			return null;
		}finally{
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ignore) {
				}
			}
			rs = null;
			try {
				stm.close();
			} catch (SQLException ignore) {
			}
			stm = null;
		}
	}
}
