package galrirex.term;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import galrirex.comm.MainPort;
import galrirex.user.User;
import galrirex.util.StringConvertor;

/**
 * Base for terminal handling. It parses a terminal frame, finds the chip and the diner, fills the
 * display rows from the database and marks meals as issued. The subclass supplies the display, the
 * database manager and the settings.
 */
public abstract class TerminalBase extends TerminalCommonModel implements TerminalCommonInterface {
    /**
     * The logger is bound to MainPort.class, so this class logs under MainPort's logger name.
     */
    protected static Logger logger = Logger.getLogger(MainPort.class);
    private String command;
    /**
     * Frames for this terminal carry this address. A repeated frame carries it plus 50, so 51
     * here.
     */
    private int myAddress = 1;
    /** interval v kolika dnech vydavam */
    private int interval;
    /** mealOrder pro ukladani podrobnosti id objednavky ... */
    private MealOrder mealOrder;
    private String tempDisplayText;
    /** adresa terminalu, ktery poslal data */
    private byte address;
    
    /**
     * @param value
     */
    protected void setInterval(final int value) {
        interval = value;
    }
    
    /**
     * @return int
     */
    protected int getInterval() {
        return interval;
    }
    
    /** Nastavi mealOrder...
     * @param mealOrder the mealOrder to set
     */
    protected void setMealOrder(final MealOrder mealOrder) {
        this.mealOrder = mealOrder;
    }

    /**
     * @return the mealOrder
     */
    protected MealOrder getMealOrder() {
        return mealOrder;
    }
    
    /**
     * Nastavi pomocny retezec, ktery je pouzivan pro tisk na display pri vystupu.
     * Implicitne je vracen pomocny retezec na null. To zajisti, ze na display se budou
     * pouze zobrazovat objednavky (pokud ma uzivatel nektere). Pokud ma byt na display
     * zobrazen dodatecny text, tak je implementovana metoda nastavujici tento prodluzovaci
     * text.
     * @param text
     */
    protected void setTempDisplayText(final String text) {
        tempDisplayText = text;
    }
    
    /**
     * @return the tempDisplayText
     */
    protected String getTempDisplayText() {
        return tempDisplayText;
    }

    /**
     * Provede zakladni overeni vstupnich dat a zjistuje, ktery terminal posila
     * prikazy.
     * @param byteBuffer obsahoval prijmuta data z klienta.
     * @return stav overeni primarniho terminalu
     */
    
    protected int basePrimaryCheck(byte[] byteBuffer) {
        //Vytvoreni polozky data, a osetreni nespravneho formatu dat od klienta
        //------------------------------------------------------------------------
        byte[] trimmed = null;
        String hex = null;
        try {
            //#########Zpracovani jednoultivych polozek##########################
            
            //#########Reseni adresy posilajiciho ###############################
            address = byteBuffer[0];
            
            //############Zjisteni prikazu#######################################
            //Nyni se vybere dany prikaz ze zadaneho retezce. Velikost byte je
            //2. 0 byte je adresa, 1 byte je delka dat a 2 byte je prikaz
            //N-Null
            //H-heart beat
            command = new String(byteBuffer, 2, 1);
            
            //Vymazu promenou tempDisplayText, protoze uz ji nepotrebuji
            setTempDisplayText(null);
            
            //Nastaveni dispalye na null
            getDisplay().nullDisplay();
            
            //#############Zisteni delky dat####################################
            //Jaka je celkova velikost dat od klienta. 
            //Zjistim delku dat. Na druhem bytu (byteBuffer[1]) je ulozena
            //celkova velikost dat
            int length = byteBuffer[1];
                               
            //Dynamicke vytvoreni a jejich naplneni dat. Nyni se zne jaka je
            //delka dat vytvori data w znamy lenght
            trimmed = new byte[length];
            
            //Nakopirovani celeho bufferu, kolik je v nem platnych dat
            //(lenght). Toto je pomoci systemove metody
            //arraycopy(zdroj,indexOpd,cil,indexDo,velikostCpy)
            System.arraycopy(byteBuffer, 0, trimmed, 0, length);
                        
            //############### Zjisteni kodu cipu ####################           
            //Z trimmed (cele pole dat vcetne adresy, prikazu a delky)
            //prevede cela data ve formatu byte na retezec znaku
            hex = StringConvertor.toHexString(trimmed);
           
            // At two hex digits per byte, more than 14 characters means a frame of at least 8
            // bytes. Characters 6 to 13 are then bytes 3 to 6, the four bytes after the header.
            if (hex.length() > 14) {
                //Na indexu 6 je ulozen kod stravnika. Ma 8 hexa cifer.
                setChipCode(hex.substring(6, 14));
                
                //#####vlozeni casu ze hlavnim modulu#############
                //vkladani do databaze
                if (gs.isWatchTerminals()) {
                    // The watch stamp is written only for frames that carried a chip code.
                    updateWatchDatabase();
                }
                return 1;
            } else {
                logger.fatal("Nastala kriticka chyba pri komunikaci."
                        + " Byl ocekavan kod cipu, ale pravdepodobne "
                        + "nebyl v retezci prijat. Zkontrolujte prosim delku retezce: " + hex);
                return -1;
            }
        } finally {
            trimmed = null;
            hex = null;
            byteBuffer = null;
        }
    }

    /** Nastavi vystupni data terminalu, pokud je ziskan RestMess
     * @return int
     */
    protected int sendMessesIgnoreVolume() {
        //Nastavim parametry a ziskam zobrazovane zpravy na display a
        //popisanim ramecku vybereme pozici 1. Nastavuji display 
        //protoze je po baterii vymazan a skenovani jiz neni tak rychle
        //jako u otevrenych dveri.
        
        //Dodelat vyber pozice podle id_meals
        if (getChipCode().substring(0, 2).compareTo("7a") == 0) {
            // Chip codes starting with 7a or 43 only refresh rows 4 and 5 with the portion counts
            // and return -2, so nothing is sent on. The match is case-sensitive, so only lowercase
            // hex matches.
            getDisplay().setClear(true);
            //Zobrazim stav porci
            try {
                // An SQL error is ignored and the method still returns -2.
                getDisplay().setEXPosition(getRestMess(1), 4);
                getDisplay().setEXPosition(getRestMess(2), 5);
            } catch (SQLException e) {
            }
            
            //Nemusim vubec posilat data do rxBuffer, 7a uid.
            return -2;
        } else if (getChipCode().substring(0, 2).compareTo("43") == 0) {
            getDisplay().setClear(true);
            //Zobrazim stav porci
            try {
                getDisplay().setEXPosition(getRestMess(1), 4);
                getDisplay().setEXPosition(getRestMess(2), 5);
            } catch (SQLException e) {
            }
            
            //Jeslti posila 43 uid, tak se nemusim zajimat o data.
            return -2;
        } else if (getChipCode().substring(0, 2).compareTo("7b") == 0) {
            //7B je kod tlacitka, ktere vymaze display.
            
            getDisplay().setClear(true);
            // 7b only clears the display. Every other prefix returns 0 and is handled as a normal
            // chip.
            return -2;
        } else {
            //Je to normalni cip, tak ho akceptuji.
            return 0;
        }
    }

    /**
     * This method makes extended first check.
     * It extracts needed data and tests them.
     * @return stav rozsireneho primarniho terminalu. 
     */
    protected int extendedPrimaryCheck() {
        // Return codes: -4 is a repeat of the same chip. -2 means the frame is for another
        // address. 0 means an unknown chip or no user created, with the error text already on the
        // display. 1 means a user was created for command H. -1 means any other command.
        try {
            boolean repeated = false;
            // This lookup runs before setChipID, so the check below compares this frame's chip
            // with the chip id kept from the previous frame.
            int icid = isChipInDatabase(getChipCode());
            // The same chip in a repeated frame returns -4, so the caller resends the previous
            // answer. A different chip falls through and is handled as new data.
            if (sendedTwice(address)) {
                repeated = true;
                if (icid == getChipID()) {
                    logger.warn("Cipy se rovnaji, opravdu musim poslat stara data");
                    //Tady musim poslat stara data...
                    return -4;
                } else {
                    logger.warn("Cipy se nerovnaji, Neprijata data");
                    //tady musim poslat neprijata data
                }
            }

            if (repeated || isForMe(address)) {

                setChipID(icid);

                //Overeni, jestli existuje cip v databazi.
                if (getChipID() == -1) {
                    //Data se uz nebudou posilat.
                    //Musim pridat pro jistotu mezery, aby se radka neorezala
                    setSegment((byte) 14);
                    getDisplay().nullDisplay();
                    // Row 1 gets the chip code padded to 16. Row 3 gets 14 characters, the segment
                    // byte and a zero char.
                    getDisplay().setEXPosition(sc.addWhiteSpacesTo16(
                            getChipCode()), 1);
                    getDisplay().setEXPosition(sc.addWhiteSpacesTo14(
                            "Cip nenalezen")
                            + (char) getSegment()
                            + (char) 0, 3);
                    logger.info("Neznamy cip");
                    return 0;
                }

                if (command.compareTo("H") == 0) {
                    if (createUser(icid) == 1) {
                        return 1;
                    } else {
                        //Data se uz nebudou posilat.
                        //Musim pridat pro jistotu mezery, aby se radka neorezala
                        setSegment((byte) 14);
                        // This branch does not null the display first. It relies on
                        // basePrimaryCheck having done so for this frame.
                        getDisplay().setEXPosition(sc.addWhiteSpacesTo16(
                                getChipCode()), 1);
                        getDisplay().setEXPosition(sc.addWhiteSpacesTo14(
                                "Cip nenalezen")
                                + (char) getSegment()
                                + (char) 0, 3);

                        logger.error("Nebylo mozne vytvorit objekt uzivatele. Pravdepodobne nastala nekonzistence v programu");
                        return 0;
                    }
                }
            } else {
                //Zprava neni adresovana pro me.
                //Tato neprijata data nemazu.
                return -2;
            }

            setSegment((byte) 14);
            nullData();
            logger.error("Neznamy prikaz: " + command);
            return -1;
        } finally {
            // command is cleared on every exit, so basePrimaryCheck must run again before the next
            // extended check, or compareTo meets a null.
            command = null;
        }
    }

    /**
     * This method makes extended first check for mark time.
     * It extracts needed data and tests them.
     * @return int stav rozsireneho primarniho terminalu. 
     */
    protected int extendedPrimaryCheckForMarkTime() {
        // Same address and repeat rules as extendedPrimaryCheck, but with no chip lookup. It
        // returns 1 for H, -2 for another address and -1 for any other command.
        try {

            boolean repeated = false;
                        
            if (sendedTwice(address)) {
                repeated = true;
            }

            if (repeated || isForMe(address)) {
                //_________COMMAND________
                if (command.compareTo("H") == 0) {
                    return 1;
                }
            } else {
                //Zprava neni adresovana pro me.
                return -2;
            }

            setSegment((byte) 14);
            nullData();
            logger.error("Neznamy prikaz: " + command);
            return -1;
        } finally {
            command = null;
        }
    }

    /**
     * @param adress
     * @return True pokud je objekt urcen pro mne, jinak false.
     */
    private boolean isForMe(final byte adress) {
        //Parametr adress zde zastupuje adresu terminalu (interni UniversalRouteru) 
        //a myAddress je pro moji arkadu
        if (myAddress == adress) {
            return true;
        }
        
        return false;
    }

    /**
     * @param adress
     * @return True pokud je objekt posilan podruhe, jinak false.
     */
    private boolean sendedTwice(final byte adress) {
        //Opakovane poslana data maji adresu zvysenou o 50
        if (myAddress == adress - 50) {
            return true;
        }
        
        return false;
    }
    
    /**
     * @param order cislo radku 1 2.
     * @throws SQLException 
     * @return String
     */
    private String getRestMess(final int order) throws SQLException {
        ResultSet rs = null;
        
        String query;
        
        String restMess = "";
        
        Statement stm = dbmanager.getStatement();
        
        String[] meals;
        
        // Row 1 shows show positions 1, 5, 2 and 6, and row 2 shows 3, 7, 4 and 8, in that order
        // from left to right.
        if (order == 1) {
            meals = new String[] {"1", "5", "2", "6"};
        } else {
            meals = new String[] {"3", "7", "4", "8"};
        }
        
            logger.debug(getTerminalID()
                + " " + "Pocitam vydane kusy");
        try {
            // Each position adds a four-character field, so a row has 16 characters. A position
            // with no rtr_messes row or no orders adds "0000".
            for (int i = 0; i < 4; i++) {
                rs = stm.executeQuery(
                    "SELECT * FROM rtr_messes WHERE "
                    + "showposition=" + meals[i] + " AND terminal_id = "
                    + getTerminalID());
                rs.beforeFirst();

                if(rs.next()) {
                    int meal_id = rs.getInt("meal_id");
                    boolean showrest = rs.getBoolean("showrest");

                    // This is closed before the next query runs on the same statement. Only the
                    // first rtr_messes row per position is used.
                    rs.close();
                    
                    query = "select "        
                    + "sum(tobjednavky.kusu) objednano, "
                    + "sum(tobjednavky.vydanokusu) vydano, " 
                    + "sum(tobjednavky.kusu) - sum(tobjednavky.vydanokusu) zbyvavydat, " 
                    + "tobjednavky.chod_id, tkategorie.velikostporce, tobjednavky.vydejna_Id " 
                    + "from tobjednavky left join tstravnici on (tobjednavky.stravnik_id = tstravnici.stravnik_id) "  
                    + "left join tkategorie on (tstravnici.kategorie_id = tkategorie.kategorie_id) " 
                    + "left join tchody on (tobjednavky.chod_id=tchody.chod_id) " 
                    + "where datum = CURDATE() "
                    + "AND tchody.chod_id = " + meal_id + " "
                    + "AND tobjednavky.Vydejna_Id = " + getPlaceID() + " "
                    + "and (((tobjednavky.datum <=tstravnici.platnostdo) or "
                    + "(tstravnici.platnostdo IS NULL) or (tstravnici.platnostdo = '0000-00-00')) "
                    + "and (tobjednavky.datum >=tstravnici.platnostod)) "
                    + "group by chod_id, velikostporce, vydejna_id";
                    
                    rs = stm.executeQuery(query);
                    rs.beforeFirst();

                    // Rows are grouped by course, portion size and place. Only the first group is
                    // read, so when portion sizes differ the other groups are not counted.
                    if(rs.next()) {
                        // With showrest the remaining pieces are shown, otherwise the issued
                        // pieces. For example, 10 ordered and 4 issued shows 6 or 4.
                        if (showrest) {
                            restMess = restMess
                            + sc.addZerosToFourChars(rs.getString(
                                "zbyvavydat"));
                        } else {
                            restMess = restMess + sc.addZerosToFourChars(
                                rs.getString(
                                    "vydano"));
                        }
                    } else {
                        restMess = restMess + "0000";
                    }
                } else {
                    restMess = restMess + "0000";
                }

            }

            return restMess;
        } finally {
            try {
                if (rs != null) rs.close();
            } catch (SQLException e) {
            }
            rs = null;
            query = null;
            restMess = null;
            try {
                stm.close();
            } catch (SQLException e) { 
            }
            stm = null;
            meals = null;
        }
    }
    
    /**Zjisti, zda cip je zaregistrovan v databazi a vrati jeho id
     * v databazi. Jestli se nejedna o zadny cip, tak je vracen parametr -1. Hodnota
     * pouze kladna cisla cislo.
     * @param chipCode
     * @return int
     */
    private int isChipInDatabase(final String chipCode) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        logger.debug("Hledam cip v databazi");
        try {
            // Chips with CipStav 2 are excluded. The Cip_Id of the first matching row is returned.
            rs = stm.executeQuery(
                "SELECT * FROM tcipy WHERE CipKod = '" + chipCode
                + "' AND CipStav<>2");
            rs.beforeFirst();

            if(rs.next()) {
                return rs.getInt("Cip_Id");
            } else {
                logger.info(getTerminalID()
                    + " " + "Cip: " + chipCode + " nebyl nalezen v databazi");
            }
            
            return -1;
        } catch (SQLException ex) {
            logger.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
            // A database error gives the same -1 as an unknown chip.
            return -1;
        } finally {
            try {
                if (rs != null) rs.close();
            } catch (SQLException e) {
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
        }

    }
        
    /**Updatuje cas v databazi.
     * 
     */
    private void updateWatchDatabase() {
        Statement stm = dbmanager.getStatement();
        try {
            if (gs.isWatchTerminals()) {
                stm.execute(
                    "UPDATE rtr_terminals SET watchStamp=NOW() WHERE ID=" 
                    + getTerminalID());
            }
        } catch (SQLException ex) {
            logger.error("Neznama chyba pri ukladani updateWatch do databaze.",
                ex);
        } finally {
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
        }
    }
    
    /**
     * Nastavi informace na display pri vyvolani prikazu vydat.
     */
    protected void setInformationDisplay() {
        try {
            getDisplay().nullDisplay();
            
            // The credit is fetched before the name. An SQLException from getCredit skips the
            // name, row 3 and rows 4 and 5.
            if (getUser() != null) {
                getDisplay().setEXPosition(
                        sc.addKredit("" + getCredit(getUser().getId())), 2);

                String str = getUser().getName();
                getDisplay().setEXPosition(sc.addWhiteSpacesTo16(str), 1);
                logger.debug(getTerminalID() + " *Display*"
                    + " dpos:1 " + sc.addWhiteSpacesTo16(str));
            }

            // Row 3 holds the temp text padded to 14, the segment byte and a zero char.
            String str = sc.addWhiteSpacesTo14(getTempDisplayText()) 
            + (char) getSegment() + (char) 0;
            getDisplay().setEXPosition(str, 3);
            logger.debug(getTerminalID()
                    + " *Display*"
                    + " dpos:3 " + str);
            str = null;
            
            //Nastaveni restu porci           
            if (gs.getRunMesses()) {
                // Rows 4 and 5 show portion counts only when runMesses is enabled.
                getDisplay().setEXPosition(getRestMess(1), 4);
                getDisplay().setEXPosition(getRestMess(2), 5);
            }
        } catch (SQLException e) {
            logger.error("Nepodarilo se nastavit informace na display", e);
        }
    }

    /**
     * This method returns credit for this id from database.
     * @param idStravnik
     * @throws SQLException
     * @return double precision kredit
     */
    protected double getCredit(final int idStravnik) throws SQLException {
        String query;
        ResultSet rs = null;

        Statement stm = dbmanager.getStatement();

        if(!gs.getUseDonation()) {
            // Balance is the account-type payments (DruhPlatbyKonto above 0) plus the latest
            // closing balance up to now, minus the priced orders inside the diner's validity. For
            // example, 200 + 20 - 3 x 50 = 70.
            query = "SELECT TStrav.Stravnik_Id, "
                + "IFNULL(TPohled.Objed1DPH,0)*(-1) "
                + "+ IFNULL(TPlat.Castka,0) "
                + "+ IFNULL(TUzav.ZustatekKontaUz,0) AS ZustatekKonta "         
                //Tahle cast dela subquery z tabulky TStravnici
                + "FROM (SELECT DISTINCT TS.Stravnik_Id "
                + "FROM tstravnici AS TS WHERE stravnik_id="
                + idStravnik + ") as TStrav"
                //Tahle cast dela dalsi subquery  z tabulek TCenik, TStravnici,
                //TObjednavky i Tchody  a tyto
                //polozky vraci: TS.Stravnik_Id, SUM(TObj.Kusu * TCen.CenaDPH) AS Objed1DPH
                + " LEFT JOIN (SELECT TS.Stravnik_Id, "
                + "SUM(IFNULL(TObj.Kusu,0) * TCen.Cena1VcetneDPH) AS "
                + "Objed1DPH"
                + " FROM tcenik AS TCen LEFT JOIN tstravnici AS TS"
                + " ON"
                + " (TS.Kategorie_Id = TCen.Kategorie_Id)"
                + " LEFT JOIN tobjednavky AS TObj"
                + " ON (TS.Stravnik_Id = TObj.Stravnik_Id)"
                + " AND (TCen.Chod_Id = TObj.Chod_Id)"
                + " and ((TCen.PlatnostCenyOd <= TObj.Datum) "
                + "and  "
                + "((TCen.PlatnostCenyDo >= TObj.Datum) or "
                + "(TCen.PlatnostCenyDo is null )))"
                + " LEFT JOIN tchody AS TCh"
                + " ON (TCh.Chod_Id = TObj.Chod_Id)"
                + " WHERE (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL)"
                + " OR (TS.PlatnostDo = \"0000-00-00\")) AND (TObj.Datum >=TS.PlatnostOd))"
                + " AND (TS.Stravnik_Id = " + idStravnik + ")"
                + " GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) AS TPohled"
                + " ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id)"
                //Tahle cast vraci konecne hodnoty TUzav.Stravnik_ID, TUzav.ZustatekKontaUz
                + " LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz"
                + " FROM tuzaverka AS TUz"
                + " WHERE (TUz.DatumUzaverky <= Now()) AND TUz.Stravnik_Id = " + idStravnik
                //DESC = Sestupne serazeni.
                + " ORDER BY TUz.DatumUzaverky DESC"
                //Limit 1 vraci jeden jediny zaznam = posledni zaznam
                + " LIMIT 1) AS TUzav"
                //dokonceni polozek ve vraceni dlouholetych hodnot k tomuto klientovi
                + " ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id)"
                //Provedu subquery, ktere vrati SUMU plateb
                + " LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka"
                + " FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP"
                + " ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id)"
                + " AND TPL.Stravnik_Id = "
                + idStravnik + " "
                + " WHERE (TDP.DruhPlatbyKonto >0) "
                + " GROUP BY TPL.Stravnik_Id) AS TPlat"
                + " ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id)";
        } else {
            // Donation mode prices KusuC1 at Cena1VcetneDPH and KusuC2 at Cena2VcetneDPH. It takes
            // the diner id from getUser() rather than idStravnik, so a user must be set.
            query = "SELECT TStrav.Stravnik_Id, IFNULL(TPohled.Objed1DPH,0)*(-1) "
                + "+ IFNULL(TPlat.Castka,0) "
                + "+ IFNULL(TUzav.ZustatekKontaUz,0) AS ZustatekKonta FROM "
                //Tahle cast dela subquery z tabulky TStravnici
                + "(SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS "
                + "WHERE stravnik_id="
                + getUser().getId() + ") as TStrav"
                //Tahle cast dela dalsi subquery  z tabulek TCenik, TStravnici,
                //TObjednavky i Tchody; cena se pocita zvlast pro KusuC1 a KusuC2
                + " LEFT JOIN (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.KusuC1,0) * "
                + "TCen.Cena1VcetneDPH) + "
                + "SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS "
                + "Objed1DPH "
                + "FROM tcenik AS TCen LEFT JOIN tstravnici AS TS "
                + "ON (TS.Kategorie_Id = TCen.Kategorie_Id) "
                + " LEFT JOIN tobjednavky AS TObj "
                + "ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND "
                + "(TCen.Chod_Id = TObj.Chod_Id) and "
                + "((TCen.PlatnostCenyOd <= TObj.Datum) "
                + "and  "
                + "((TCen.PlatnostCenyDo >= TObj.Datum) or "
                + "(TCen.PlatnostCenyDo is null ))) "
                + "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id)"
                + " WHERE (((TObj.Datum <=TS.PlatnostDo) OR "
                + "(TS.PlatnostDo IS NULL) OR "
                + "(TS.PlatnostDo = '0000-00-00')) "
                + "AND (TObj.Datum >=TS.PlatnostOd))"
                + " AND (TS.Stravnik_Id = " + getUser().getId() + ") "
                + "GROUP BY TS.Stravnik_Id "
                + "ORDER BY TS.Stravnik_Id) AS TPohled "
                + "ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "
                //Tahle cast vraci konecne hodnoty TUzav.Stravnik_ID, TUzav.ZustatekKontaUz
                + "LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz"
                + " FROM tuzaverka AS TUz"
                + " WHERE (TUz.DatumUzaverky <= current_date) AND TUz.Stravnik_Id = " + getUser().getId()
                //DESC = Sestupne serazeni.
                + " ORDER BY TUz.DatumUzaverky DESC LIMIT 1) AS TUzav "
                //dokonceni polozek ve vraceni dlouholetych hodnot k tomuto klientovi
                + "ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id)"
                //Provedu subquery, ktere vrati SUMU plateb
                + " LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka"
                + " FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP"
                + " ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) "
                + "AND TPL.Stravnik_Id = "
                + getUser().getId() + " "
                + "WHERE (TDP.DruhPlatbyKonto >0)"
                + " GROUP BY TPL.Stravnik_Id) AS TPlat"
                + " ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id)";
        }
        
        try {
            rs = stm.executeQuery(query);

            if (rs.next()) {
                return rs.getDouble("ZustatekKonta");
            }
            // No row comes back only when the id is missing from tstravnici. Callers receive this
            // as an SQLException.
            throw new SQLException(
                  "Nenalezen zaznam pro tohoto stravnika v tPlatby. Jedna se "
                + "bud o stravnika, ktery nemuze mit zadne platby,"
                + "nebo o chybu v databazi");
        } finally {
            try {
                if (rs != null) rs.close();
            } catch (SQLException e) {
            }
            rs = null;
            query = null;
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
        }
    }
    
    /**
     * Vytvori objekt uzivatele.
     * @param chipCode int kod cipu
     * @return int
     */
    private int createUser(final int chipCode) {
        // The parameter is a chip id (Cip_Id), as returned by isChipInDatabase. On success it sets
        // the user from the first diner valid today (the last day of validity included) and returns
        // 1. With no match it sets the user to null and returns -1. An SQL error returns -1 and
        // leaves the user as it was.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        logger.debug("Vytvarim objekt uzivatele");
        
//----------------------------------------------
//ID,Jmeno,Prijmeni,cipid,LockDownPurse,LockDownPursePrice,Kategorie_Id
//ve ClientInfo musi byt vse, ze tabulky je potreba min: stravnik_id
//jmeno prijmeni, kategorie_id, Overdraft
//----------------------------------------------        
        try {
            // The connection charset is set before reading names, which are then passed through
            // latin1ToUTF.
            stm.execute("SET NAMES 'utf8'");
            //REQUEST
            rs = stm.executeQuery(
                    "SELECT tstravnici.*, "
                    + "tstravnicistat.StravnikJmeno, "
                    + "tstravnicistat.StravnikPrijmeni "
                    + "FROM tstravnici LEFT JOIN tstravnicistat ON "
                    + "tstravnici.Stravnik_Id=tstravnicistat.Stravnik_Id  "
                    + "WHERE Cip_Id = "
                    + chipCode
                    + " AND tstravnici.platnostOd <= NOW() "
                    + "AND (tstravnici.platnostDo >= CURDATE() OR "
                    + " tstravnici.platnostDo = '0000-00-00' "
                    + "OR tstravnici.platnostDo IS null)");

            rs.beforeFirst();
            if(rs.next()) {
                setUser(new User(
                    sc.latin1ToUTF(rs.getString("StravnikJmeno")),
                    sc.latin1ToUTF(rs.getString("StravnikPrijmeni")),
                    rs.getInt("Stravnik_Id"),
                    rs.getInt("Kategorie_Id"),
                    rs.getBoolean("simulacekr"),
                    rs.getDouble("limitkr")));
                
                logger.info(getTerminalID() + " "
                    + "Byl nalezen uzivatel s timto cipem UsrId: "
                    + getUser().getId());
            } else {
                setUser(null);
                logger.info(getTerminalID() + " "
                    + "Neexistuje osoba s cipem cislo: "
                    + chipCode);
                return -1;
            }
        } catch (SQLException e) {
            logger.error(getTerminalID()
                + "Nebyl nalezen zadny uzivatel s udanym cipem");
            
            return -1;
        } finally {
            try {
                if (rs != null) rs.close();
            } catch (SQLException e) {
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
        }
        
        return 1;
    }

    
    /**Metoda prepocita a nastavi nove ceny pro dane jidlo dle platby.
     * Ceny se pocitaji takto, dotuji se pouze jidla, ktery je dotovana
     * kategorie. Kategorie dotaci staci nastavit v tabulce Tchody.
     * Limit dotacich porci je nastaven v tabulce Stravnici.
     * Puvodni dotovany bylo pocitano tak,ze se porcovaly jednotlive kusy
     * do jednotlivych objednavek. Ted jsem omezen na kusu, takze dik 
     * tomuto algoritmu to jde pocitat hromadne.
     * Algoritmus je tohle:
     * 1. prestanu na zaznamy v tabulce objdnavky rozdelim do skupin podle datumu a dama
     * 2. Roluju je podle toho, zda je jidlo dotovane nebo ne.
     *    2.1. Nedotovane ignoruji celkem, nemusim je updatovat.
     *    2.2. Dotovane pocitam asi takhle:
     *         2.2.1. Jestli je pocet dotovanych kusu vyssi nebo rovno poctu kusu objednavky tak dotuju maximalni mnostvi, tj. C1 = mnozstvi objednavky.
     *         2.2.2. Jinak to plnim pres pocet pred. Rozhoduji se podle parametru PS a POS (pocet kusu dot na den a objednavku).
     *                2.2.2.1. Je-li PS <> 0 a POS <> 0.
     *                         2.2.2.1.1. Provnam PS a POS. Nejmensi z nich pouziji az bude jedno z nich rovna 0.
     *                                    2.2.2.1.1.1. Z te vyplnim C1 a PS nebo POS snizim o zapocítanou polozku.
     *                                                 Pokud nemam mnozstvi v C1, omezujici je mnozstvi objednavky, naplnim C1 na mnozstvi objednavky a C2 na 0.
     *                2.2.2.2. Je-li PS = 0 a POS = 0.
     *                         2.2.2.2.1. Do C1 dam 0 a zbytek do C2
     *                2.2.2.3. Je-li POS = 0.
     *                         2.2.2.3.1. jobjednavky rozpocitam do C2.
     *                2.2.2.4. ostatni - PS = 0.
     *                         2.2.2.4.1. Z te vyplnim jen C1 a PS nebo POS snizim o zapocítanou polozku.
     *                                    Pokud nemam mnozstvi v C1, omezujici je mnozstvi objednavky, 
     *                                    naplnim C1 na mnozstvi objednavky a C2 na 0. 
     * @param interval
     */
    protected boolean rewritePrices(final int interval) {
        // stm reads the rows and stm1 runs the updates, so the open ResultSet is not closed by an
        // update.
        Statement stm = dbmanager.getStatement();
        Statement stm1 = dbmanager.getStatement();
        ResultSet rs = null;

        int objednavka_id = 0;
        
        //Promenne kalkulacniho algoritmusu dotaci
        int tmDat = -1;
        int tmTyp = -1;
        int mxKusuTyp = 0;
        int mxKusuDot = 0;
        int pocDot = 0;
        int pocDotTyp = 0;
        int resultKusuC1 = 0;
        int resultKusuC2 = 0;
        
        
        try{
            // This reads the current user's orders for CURDATE() plus interval days, priced at the
            // one-piece row of the price list. Rows come ordered by order id before course type.
            rs = stm.executeQuery(
                    "SELECT TObj.objednavka_id, TCen.dotchod, "
                    + " TS.stravnik_id, extract(day from datum) as Day,"
                    + "tkategorie.pocetdot, "
                    + " TCh.TypChodu, TCen.PocetKusuDo, TCh.ChodTxt, TObj.Kusu,"
                    + " TObj.KusuC1,  TObj.KusuC2, TCen.Cena1VcetneDPH,"
                    + " SUM(IFNULL(TObj.KusuC1,0) * "
                    + "TCen.Cena1VcetneDPH) AS Celkem "
                    + " FROM tcenik AS TCen"
                    + " LEFT JOIN tstravnici AS TS"
                    + " ON (TS.Kategorie_Id = TCen.Kategorie_Id)"
                    + " AND (TCen.PocetKusu = 1) " /* jasne tady PocetKusu =1, protoze w tavbulce TObjed zadam "dotaci" na prvni chod*/
                    + " LEFT JOIN tobjednavky AS TObj "
                    + " ON (TS.Stravnik_Id = TObj.Stravnik_Id)"
                    + " AND (TCen.Chod_Id = TObj.Chod_Id)"
                    + " and (TS.stravnik_id = " + getUser().getId() + ") "
                    + " and ((TCen.PlatnostCenyOd <= TObj.Datum) "
                    + "and   ((TCen.PlatnostCenyDo >= TObj.Datum) "
                    + "or (TCen.PlatnostCenyDo is null )))"
                    + " LEFT JOIN tkategorie "
                    + " on TS.kategorie_id = tkategorie.kategorie_id"
                    + " LEFT JOIN tchody AS TCh"
                    + " ON (TCh.Chod_Id = TObj.Chod_Id)"
                    + " WHERE (TObj.Datum = DATE_ADD(CURDATE(),INTERVAL "
                    + interval + " DAY))"
                    + " AND (((TObj.Datum <=TS.PlatnostDo) OR "
                    + "(TS.PlatnostDo IS NULL) OR "
                    + "(TS.PlatnostDo = '0000-00-00') ) "
                    + "AND (TObj.Datum >=TS.PlatnostOd))"
                    + "GROUP BY  TObj.Datum, TS.Kategorie_Id, TCh.ChodTxt,"
                    + "TS.Stravnik_Id, TObj.vydejna_id "
                    + "ORDER BY TS.Stravnik_Id, TObj.Datum, TObj.objednavka_id, "
                    + "TCh.TypChodu");
        
            //Update se provadi druhym Statementem, aby se nezavrel ResultSet.
                    
            rs.beforeFirst();
            logger.debug("Prepocet zahajen");
            while(rs.next()) {
                //zde probiha samotny prepocet podle algoritmu uvedenem v hlavicce metody.
                
                //Ziskani zakladni hodnoty pro cely prubeh algoritmu
                objednavka_id = rs.getInt("objednavka_id");
                int dat = rs.getInt("Day");
                int typ = rs.getInt("TypChodu");
                int kusu = rs.getInt("Kusu");
                
                // Only the day of month is compared. The query covers a single date, so this
                // resets only on the first row.
                if (tmDat != dat) {
                    //Novy den: nastavim maximalni pocty dotovanych kusu
                    mxKusuDot = rs.getInt("pocetDot");
                    mxKusuTyp = rs.getInt("pocetKusuDo");
                    
                    //nastavam si POT promennou
                    pocDot = mxKusuDot;
                    pocDotTyp = mxKusuTyp;
                    
                    //nastavim promennoutypu a datum dat
                    tmTyp = typ;
                    tmDat = dat;
                }
                
                // The type quota restarts whenever the type differs from the previous row, so
                // types that interleave in order-id order each restart it.
                if (tmTyp != typ) {
                    //Je stejny den, ale jiny typ chodu - pocet kusu typu se nastavi na default.
                    pocDotTyp = rs.getInt("pocetKusuDo");
                    tmTyp = typ;
                }
                
                //Nyni vim vsechno co potrebuji a mohu pouzit algoritmus z hlavicky metody
                if (rs.getBoolean("DotChod") && kusu <= pocDot) {
                    // A type limit of 0 with none left gives no subsidy for this course.
                    if (pocDotTyp == 0 && mxKusuTyp == 0) {
                        //zde je splnen bod 2.2.2.2.1. 
                        //Do C1 dam 0 a zbytek do C2
                        resultKusuC1 = 0;
                        resultKusuC2 = kusu;
                    } else {
                        //zde je splnen bod 2.2.2.1. nebo 2.2.2.3. nebo 2.2.2.4. 
                        //vratim od to co je dotovatelne podle maximalniho poctu kusu
                        if (kusu <= pocDotTyp) {
                            resultKusuC1 = kusu;
                            resultKusuC2 = 0;
                            pocDotTyp -= kusu;
                        } else if (kusu > pocDotTyp) {
                            //dotovat lze jen pocDotTyp, zbytek jde do C2
                            resultKusuC1 = pocDotTyp;
                            resultKusuC2 = kusu - pocDotTyp;
                            pocDotTyp = 0; 
                        }
                        
                        //nastavim pocet
                        pocDot = pocDot-resultKusuC1;
                    }
                } else if (rs.getBoolean("DotChod")) {
                    //uz mam dane maximu vycerpane ale stejne tu davam
                    if (pocDot == 0 && mxKusuDot == 0) {
                        //zde je splnen 2.2.2.2.
                        //Je-li PS = 0 a POS = 0.
                        //Do C1 dam 0 a zbytek do C2
                        resultKusuC1 = 0;
                        resultKusuC2 = kusu;
                    } else {
                        //zde je splnen 2.2.2.3. 
                        //Je-li POS = 0. (tam je tu vetve splnena i pro POS < PS)
                        //jobjednavky rozpocitam do C2.
                        if (pocDotTyp > pocDot) {
                            resultKusuC1 = pocDot;
                            resultKusuC2 = kusu - pocDot;
                        } else {
                            resultKusuC1 = pocDotTyp;
                            resultKusuC2 = kusu - pocDotTyp;
                        }
                        
                        pocDot = 0;    
                    }
                } else {
                    //Nedotovane jidlo: vsechny kusy jdou do C2
                    resultKusuC1 = 0;
                    resultKusuC2 = kusu;
                }
                
                //UPADTE SQL query
                stm1.execute("UPDATE tobjednavky SET KusuC1 = " 
                    + resultKusuC1
                    + ", "
                    + "KusuC2 = "  
                    + resultKusuC2
                    + " WHERE objednavka_id ="
                    + objednavka_id);
            }
        } catch (SQLException e) {
            logger.error("Chypa pri uprave poctu dotovanych kusu", e);
            return false;
        } finally {
            try {
                if (rs != null) rs.close();
            } catch (SQLException e) {
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
            try {
                stm1.close();
            } catch (SQLException e) {
            }
            stm1 = null;
        }
        
        return true;
    }

    /**Metoda prebira cip a zobrazuje na displayi.
     * @param clear if true display is clear before this executing. 
     */
    protected void setInformationDisplayNM(final boolean clear) {
        try {
            // Unlike setInformationDisplay, the display is not nulled. The clear flag decides, and
            // the temp text goes to row 6 only when it is set.
            getDisplay().setClear(clear);
            
            if (getUser() != null) {
                getDisplay().setEXPosition(
                        sc.addKredit("" + getCredit(getUser().getId())), 2);

                getDisplay().setEXPosition(
                        sc.addWhiteSpacesTo16(getUser().getName()), 1);
                logger.debug(getTerminalID() + " *Display*"
                        + " dpos:1 " + getUser().getName());
            }

            if (getTempDisplayText() != null) {
                getDisplay().setEXPosition(
                        sc.addWhiteSpacesTo16(
                                getTempDisplayText()), 6);
                logger.debug(getTerminalID()
                        + " *Display*"
                        + " dpos:6 " + getTempDisplayText());
            }
        } catch (SQLException e) {
            logger.error("Nepodarilo se nastavit informace na display", e);
        }
    }
    
    /**Method check if user ordered meal. All ordered meal are stored to object
     * mealOrder. 
     * @param chipCode user id
     * @return true if the query succeeded.
     */
    protected boolean hasUserOrdered(final int chipCode) {
        String query;
        ResultSet rs = null;
        int pocetZaznamu;
        int order;
        Statement stm = dbmanager.getStatement();
        
        try {
            //REQUEST SQL
            stm.execute("SET NAMES 'utf8'");
            
            // This selects today's orders of the current user at this place whose course is a
            // template variant and whose template window holds the current time. Grouping by
            // chod_id keeps one row per course, and the result is sorted by last issue time,
            // newest first.
            query =
                "select vydej.* from (select tobjednavky.objednavka_id, tobjednavky.stravnik_id, tchody.cislochodu, tchody.chodTxt, tchody.ZkratkaChodu, tstravnici.kategorie_id,tobjednavky.datum,rtr_sablony.priority,tobjednavky.kusu,tobjednavky.vydanokusu, tobjednavky.chod_id,tobjednavky.VydejPosledniCas,vydejod,vydejdo from (tobjednavky, rtr_sablony) "
                + "left join tstravnici on ((rtr_sablony.id_kategorie = 0) "
                + "or (rtr_sablony.id_kategorie = tstravnici.kategorie_id)) "
                + "LEFT JOIN tchody ON tobjednavky.Chod_Id = tchody.Chod_Id "
                + "where rtr_sablony.id_misto = "
                + getPlaceID() + " and tobjednavky.stravnik_id = "
                + getUser().getId() + " and tobjednavky.datum = CURDATE() "
                + "and curtime() between time(rtr_sablony.vydejod) and time(rtr_sablony.vydejdo) "
                + "and (curdate() >= tstravnici.platnostod and (curdate() <= tstravnici.platnostdo) "
                + "or tstravnici.platnostdo = '00-00-00' or tstravnici.platnostdo is null)"
                + "and tobjednavky.chod_id = rtr_sablony.variant "
                + "and tobjednavky.vydejna_id = rtr_sablony.id_misto "
                + "and tobjednavky.stravnik_id = tstravnici.stravnik_id "
                + " order by priority desc) as vydej group by chod_id "
                + "ORDER BY VydejPosledniCas DESC";
            
            rs = stm.executeQuery(query);
            rs.beforeFirst();
            
            //Spocitam nevydane objednavky a sestavim jejich seznam pro log
            pocetZaznamu = 0;
            String seznamObjednavek = "";
            while(rs.next()) {

                // The first pass only counts unissued orders (Kusu above VydanoKusu) and builds
                // the list that is logged below.
                if (rs.getInt("Kusu") > rs.getInt("VydanoKusu")) {
                    pocetZaznamu++;
                    seznamObjednavek += " | " + "Obj:"
                        + rs.getInt("Objednavka_Id");
                } else {
                    seznamObjednavek += " | " + "Vyd:"
                        + rs.getInt("Objednavka_Id");
                }
            }
            
            // This rewinds for a second pass over the same rows. beforeFirst works only on a
            // scrollable result set, so dbmanager's statements must produce one.
            rs.beforeFirst();

            // Outcomes: 1 means an issuable order was found. -3 means an unissued order exists but
            // not on this terminal. -2 means only issued orders exist. -1 means no order. The SQL
            // error path stores -99.
            int hasOrdered = -1;
            order = 0;
            
            //overeni 
            getCredit(getUser().getId());
            
            //Nyni vkladam data do mealOrder
            while (rs.next()) {
                logger.info(getTerminalID() + " " + "Objednavky UsrId:("
                    + getUser().getId() + "):" + seznamObjednavek); 
                if (rs.getInt("Kusu") > rs.getInt("VydanoKusu")) {
                    logger.info(getTerminalID() + " "
                            + "Nalezena objednavka na den:"
                            + rs.getString("Datum")
                            + " ObjId: " + rs.getInt("Objednavka_Id")
                            + " " + rs.getString("ChodTxt"));

                    //Mam nalezenou objednavku, ktera jeste neni vydana.
                    //Overuju, zda je objednavka povolena na tomto terminalu.
                    if (isTerminalMealAlowed(rs.getInt("Objednavka_Id")) == 1
                            || getType() == 3) {
                        // Each later allowed row overwrites order, so the last allowed unissued
                        // row in query order is kept. A 1 also replaces an earlier -3 or -2.
                        hasOrdered = 1;
                        //Ulozim si ID objednavky pro pozdejsi zmeny
                        order = rs.getInt("Objednavka_Id");
                        // Type 3 with several unissued orders shows segment 29 and joins the short
                        // names with remaining pieces. For example, two courses give "A:1;B:2".
                        if (getType() == 3 && pocetZaznamu != 1) {
                            //Nastaveni segmentu
                            setSegment((byte) 29);
                            if (getTempDisplayText() == null) {
                                setTempDisplayText(rs.getString("ZkratkaChodu") 
                                    + ":"
                                    + (rs.getInt("Kusu") 
                                    - rs.getInt("VydanoKusu")));
                            } else {
                                setTempDisplayText(getTempDisplayText() + ";"
                                    + rs.getString("ZkratkaChodu") + ":"
                                    + (rs.getInt("Kusu") 
                                    - rs.getInt("VydanoKusu")));
                            }
                        } else {
                            //Nastaveni segmentu
                            setSegment(rs.getByte("CisloChodu"));
                            //Vlozeni nazvu chodu na text displaye. Mohou zde
                            //zaroven byt informace o vydavanych kusech.
                            //Zobrazuji zbyvajici kusy
                            if (rs.getInt("Kusu")
                                - rs.getInt("VydanoKusu") > 1) {
                                //zobrazuji zbyv/celk kusu
                                setTempDisplayText(sc.latin1ToUTF(
                                    rs.getString("ChodTxt")) + ":"
                                    + (rs.getInt("Kusu")
                                    - rs.getInt("VydanoKusu")) 
                                    + "/"
                                    +  rs.getInt("Kusu") + "ks");
                            } else {
                                //zobrazuji nazev chodu bez kusu
                                setTempDisplayText(sc.latin1ToUTF(
                                    rs.getString("ChodTxt")));
                            }
                        }
                    } else {
                        //Objednavku nelze na tomto terminalu vydat
                        if (hasOrdered != 1) {
                            logger.info(getTerminalID() + " "
                                + "ObjId: " + rs.getInt("Objednavka_Id")
                                + " neni povoleno na TermId:" + getTerminalID());
                            setSegment((byte) 11);
                            hasOrdered = -3;
                            order = rs.getInt("Objednavka_Id");
                        }
                    }
                } else {
                    // -2 is set only when nothing better has been found yet. The last issue time
                    // and the course go into mealOrder for display.
                    if (hasOrdered != -3 && hasOrdered != 1) {
                        hasOrdered = -2;
                        //mam nalezenou objednavku, ale ta uz je vydana.
                        //Ulozim si ID objednavky pro pozdejsi zmeny
                        order = rs.getInt("Objednavka_Id");
                        getMealOrder().setMealName(
                            rs.getString("VydejPosledniCas")
                            + "--" 
                            + rs.getString("ZkratkaChodu") + ":"
                            + rs.getInt("Kusu") + "ks");
                        getMealOrder().setRequestTime(
                            rs.getString("VydejPosledniCas"));
                        logger.debug(getTerminalID() + " "
                                + "jen vydane: " + order);
                    } else {
                        logger.debug(getTerminalID() + " "
                                + "vydane, ale take v poradku: " + order);
                    }
                }
            }

            logger.info(getTerminalID() + " "
                    + "Vysledek = ObjId: " + order + " rsId:" + hasOrdered);
            // getMealOrder() must be non-null here and in the branches above.
            getMealOrder().setOrder(order, hasOrdered);
            return true;
        } catch (SQLException ex) {
            logger.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", 
                ex);
            getMealOrder().setOrder(0, -99);
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
            query = null;
        }
    }

    /**Method check if terminal can give away selected meal. 
     * @param meal id objednavky
     * @return 1 if it is possible, -1 when it isn't possible, -99 on database error
     */
    private int isTerminalMealAlowed(final int meal) {
        ResultSet rs = null;

        Statement stm = dbmanager.getStatement();
        
        try {
            // An order is allowed when its course is listed for this terminal in rtr_meals and the
            // current time is inside the window. A window with a null or 00:00:00 end always
            // allows it.
            rs = stm.executeQuery(
                    "SELECT * FROM rtr_meals, tobjednavky "
                        + "WHERE tobjednavky.objednavka_id ="
                        + meal
                        + " AND terminal_id = "
                        + getTerminalID()
                        + " AND chod_id = meal_id "
                        + " AND ((curtime() between vydejod AND vydejdo) "
                        + "OR vydejod IS NULL OR vydejdo IS NULL OR "
                        + "vydejod='00:00:00' OR vydejdo='00:00:00')");
            rs.beforeFirst();

            if(rs.next()) {
                return 1;
            } else {
                logger.debug(
                    getTerminalID() + " "
                    + "Jidlo: " + meal + " nelze vydat na tomto terminalu: "
                    + getTerminalID());
            }
            
            return -1;
        } catch (SQLException ex) {
            logger.error("Neznama chyba pri vyhledavani prikazu v databazi.",
                ex);
        } finally {
            try {
                if (rs != null) rs.close();
            } catch (SQLException e) {
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
        }

        // Reached only after an SQL error.
        return -99;
    }

    /**Oznaci objednavku jako vydanou.
     * @param orderId ID objednavky v databazi
     * @return int vzdy 1
     */
    protected int requestMeal(final int orderId) {

        Statement stm = dbmanager.getStatement();
        
        try {
            logger.debug(getTerminalID() + " " +"Stravnik jiz ma objednavku "
                + getInterval() + " dni dopredu.");
            //Zvysim pocet vydanych kusu a ulozim cas vydeje
            stm.executeUpdate("UPDATE tobjednavky SET "
                    + "VydanoKusu=VydanoKusu+1, "
                    + "VydejPrvniDatum = IFNULL(VydejPrvniDatum, CURDATE()), "
                    + "vydejPrvniCas = IFNULL(vydejPrvniCas, CURTIME()), "
                    + "VydejPosledniDatum = CURDATE(), "
                    + "vydejPosledniCas = CURTIME(), "
                    + "VydanoZdroj = 4 "
                    + "WHERE Objednavka_Id="
                    + orderId);
        } catch (SQLException e) {
            logger.error("Nepodarilo se oznacit ");
            // The method returns 1 on failure too, so callers cannot detect a failed update.
            return 1;
        } finally {
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
        }

        return 1;        
    }
}
