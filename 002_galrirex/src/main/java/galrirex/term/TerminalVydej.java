package galrirex.term;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Trida ktera se stara o funkci terminalu pro vydej jidla.
 *
 */
public class TerminalVydej extends TerminalBase implements TerminalCommonInterface {

    /**
     * Konstruktor nastavi objekty pro praci.
     *
     * @param adr adresa terminalu
     * @param type Typ terminalu
     * @param hasTerminalGraphicalDisplay Zdali ma terminal graficky displej
     * @param placeID ID menzy
     * @param id id terminalu z databaze
     * @param ra Cas, po kterem se uzamceny terminal odemkne
     * @param vol nastavena hlasitost zvuku
     */
    public TerminalVydej(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol) {
        // A new terminal starts with no answer and with its own MealOrder and Display, so nullData
        // and doAction can use them without null checks.
        setHasAnswer(false);
        adress = adr;
        this.type = type;
        this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;
        terminal_id = id;
        resetLockedTerminalAfter = ra;
        setMealOrder(new MealOrder(0, 0));
        setDisplay(new Display());
        setVolume(vol);
    }

    /**
     * Nuluje data pro opetovne pouziti objektu terminalu.
     *
     */
    @Override
    public void nullData() {
        // Only the per-read state is cleared; the MealOrder and Display objects are kept and
        // reset. Any exception is only logged, so the caller never learns of a partial reset.
        try {
            setHasAnswer(false);
            setChipCode(null);
            setStrReader(null);
            setTempDisplayText(null);
            setUser(null);
            getMealOrder().setStatus(0);
            getDisplay().nullDisplay();
        } catch (Exception e) {
            logger.fatal("!!!!! Chyba nulovani dat terminalu !!!!!");
        }
    }

    /**
     * Provadi logiku funkce terminalu. Kontroluje data z terminalu, zjisti
     * stav objednavky uzivatele a nastavi odpoved pro terminal.
     *
     * @param byteBuffer prijata data
     * @return vysledek kontrol, pokud neprosly; -1 systemova chyba, 0 jidlo se
     * nevydava, 1 jidlo se vydava
     */
    public int doAction(byte[] byteBuffer) {
        // Checks run in this order and each failing result is returned unchanged: the primary
        // check must give 1, sending messages aborts only on -2, and the extended check must give
        // 1.
        int pchk = basePrimaryCheck(byteBuffer);
        if (pchk != 1) {
            return pchk;
        }

        int smess = sendMessesIgnoreVolume();
        if (smess == -2) {
            return smess;
        }
        int echk = extendedPrimaryCheck();
        if (echk != 1) {
            return echk;
        }

        hasUserOrdered(getChipID());//zjisti stav objednavky uzivatele
        // Statuses -99, -3, -2 and -1 end the action; any other status counts as ordered and the
        // meal is issued.
        switch (getMealOrder().getStatus()) {
            case -99:  // systemova chyba
                setSegment((byte) 29);
                logger.info(getTerminalID() + " " + "*Vydej* StrID: " + getUser().getId() + " || Syst. chyba");
                setTempDisplayText("Syst. chyba");
                setInformationDisplay();
                return -1;
            case -3:  // prihlasen k jinemu terminalu
                setSegment((byte) 11);
                logger.info(getTerminalID() + " " + "*Vydej* StrID: " + getUser().getId() + " || Jiny terminal");
                setTempDisplayText("Jiny terminal");
                setInformationDisplay();
                return 0;
            case -2:  //Uz vydano
                setSegment((byte) 15);
                setTempDisplayText("Uz vydano");
                logger.info(getTerminalID() + " " + "*Vydej* StrID: " + getUser().getId() + " || Uz vydano");
                setInformationDisplay();
                // For an already issued meal, the meal name fitted to exactly 16 characters is
                // also sent for display position 1.
                getDisplay().setEXPosition(sc.addWhiteSpacesTo16(getMealOrder().getMealName()), 1);
                return 0;
            case -1:  //Neobjednano
                setSegment((byte) 0);
                setTempDisplayText("NEOBJEDNANO");
                logger.info(getTerminalID() + " " + "*Vydej* StrID: " + getUser().getId() + " || NEOBJEDNANO");
                setInformationDisplay();
                return 0;
            default:  // objednano => vydat
        }

        setInformationDisplay();
        logger.info(getTerminalID() + " " + "*Vydej* StrID: " + getUser().getId() + " || Vydavam ObjId:" + getMealOrder().getOrderNumber());
        // The beep count is set before the meal is requested. It is 1 when no row matches and -99
        // after an SQL error, and either is passed on unchanged.
        setMealBeep(getMealBeep(getMealOrder().getOrderNumber()));

        requestMeal(getMealOrder().getOrderNumber());
        return 1;
    }

    /**
     * Ziska hodnotu kolikrat ma danne jidlo pisnout pri vydavani objednavky.
     * Tato funkce je take privatni a usnadnuje praci tridy.
     *
     * @param objednavka
     * @return pocet pisknuti, 1 pokud neni nalezen, -99 pokud dojde k chybe pri dotazu
     */
    private int getMealBeep(int objednavka) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();

        try {
            rs = stm.executeQuery("SELECT moreBeep FROM rtr_meals "
                    + "LEFT JOIN tobjednavky ON rtr_meals.meal_id = tobjednavky.chod_id "
                    + "WHERE Objednavka_Id = " + objednavka + " AND rtr_meals.terminal_id= " + getTerminalID());

            // Only the first row matching this order and this terminal is read.
            if (rs.next()) {
                return rs.getInt("moreBeep");
            } else {
                logger.info(getTerminalID() + " " + "Nezjisten pocet piskani-nastavuje se na 1");
                rs.close();
                return 1;
            }
        } catch (SQLException ex) {
            logger.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally {
            // The result set and statement are closed on every path. Closing the result set again
            // after the else branch has no effect in JDBC.
            try {
                if (rs != null) {
                    rs.close();
                }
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
}
