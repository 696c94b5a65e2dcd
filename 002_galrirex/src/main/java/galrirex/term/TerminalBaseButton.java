package galrirex.term;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;

/**
 * Base class for terminal which use physical buttons
 */
public abstract class TerminalBaseButton extends TerminalBase implements TerminalCommonInterface {

    /**
     * Holds the meal id from the last button lookup that succeeded. A failed lookup leaves it
     * unchanged.
     */
    private int meal = 0;
    private int lastButtonTouched;

    protected void setMeal(int m) {
        this.meal = m;
    }

    protected int getMeal() {
        return this.meal;
    }

    protected int getLastButtonTouched() {
        return this.lastButtonTouched;
    }

    protected void setLastButtonTouched(int lbt) {
        this.lastButtonTouched = lbt;
    }

    /**
     *
     * @param numberOfMeals number of ordered messes
     * @param interval pocet dni dopredu pro zobrazeni ceny
     * @return ceny
     */
    protected String sumMealPriceString(int numberOfMeals, int interval, int meal) {
        // Shows at most two decimals and drops trailing zeros: 12.5 becomes "12.5", 12.0 becomes
        // "12" and 3.456 becomes "3.46".
        DecimalFormat myFormatter = new DecimalFormat("###.##");
        return myFormatter.format(this.sumMealPrice(numberOfMeals, interval, meal));
    }

    /**
     * Prices each portion separately, passing the portion number counted from 1 (as getMealPrice's
     * SQL and TerminalClasical count it) so that donation pricing switches price once a quota is
     * reached. If a lookup fails, the error is logged and the sum of the portions already priced
     * is returned. For example, three portions where the third fails return the first two prices.
     */
    protected double sumMealPrice(int numberOfMeals, int interval, int meal) {
        double mealPrice = 0;
        try {
            for (int i = 0; i < numberOfMeals; i++) {
                mealPrice = mealPrice + getMealPrice(meal, getUser().getId(), interval, i + 1);
            }
        } catch (SQLException e) {
            logger.error("Nepodarilo se vypocitat cenu jidla", e);
        }
        return mealPrice;
    }

    /**
     * Funkce pro nacteni ceny jidla
     *
     * @param cid klic jidla
     * @param idStravnik ID stravnika
     * @param interval pocet dni dopredu ( queried for interval, 0 - dnesni jidlo, 1 - zítřejší jidlo)
     * @return cena jidla
     * @throws SQLException Pokud neexistuje stravník v ceniku
     */
    protected double getMealPrice(int cid, int idStravnik, int interval, int numberOfMeals) throws SQLException {
        // Reads only the first row. If no row exists it throws SQLException, which sumMealPrice
        // catches. The interval picks the day the price must be valid on.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        String query;
        double d;
        // Without donations, only Cena1 valid on the target day is used, and the portion index
        // plays no part.
        if (!(gs.getUseDonation())) {
            query = "SELECT tstravnici.stravnik_id, tcenik.chod_id, tcenik.Cena1VcetneDPH as CenaVcetneDPH FROM tcenik LEFT JOIN tstravnici ON (tstravnici.kategorie_id = tcenik.kategorie_id" +
                    ") AND ((tcenik.platnostcenyod <=  DATE_ADD(CURRENT_DATE(), INTERVAL " + interval + " DAY)) AND" +
                    " ((tcenik.platnostcenydo >=  DATE_ADD(CURRENT_DATE(), INTERVAL " + interval + " DAY))" +
                    " OR (tcenik.platnostcenydo IS NULL))) " +
                    "WHERE tcenik.chod_id = " + cid + " AND tstravnici.stravnik_id = " + idStravnik;
        } else {
            // Cena1 applies only while both the already-ordered count for this terminal symbol
            // plus the index stays within PocetKusuDo and the category count plus the index stays
            // within pocetdot. Otherwise Cena2 applies. Example: PocetKusuDo 2 and one portion
            // already ordered give Cena1 for portion 1 and Cena2 from portion 2. With no orders
            // the sums count as 0.
            query = "SELECT tchody.symbolterminalu, ks1.kus as kkk, ks.kus, IF (DotChod = 1," +
                    "IF (IFNULL(ks1.kus,0)+" + numberOfMeals + " > PocetKusuDo," +
                    " ROUND(Cena2VcetneDPH,2)," +
                    " if (IFNULL(ks.kus,0)+" + numberOfMeals + " > tkategorie.pocetdot," +
                    "ROUND(Cena2VcetneDPH,2),ROUND(Cena1VcetneDPH,2))),ROUND(Cena2VcetneDPH,2)) as " +
                    " CenaVcetneDPH FROM tcenik " +
                    " LEFT JOIN (SELECT SUM(Kusu) as kus, tcenik.kategorie_id FROM tobjednavky " +
                    " LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id" +
                    " LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id  " +
                    " WHERE tobjednavky.stravnik_id = " + getUser().getId() + " AND " +
                    " (tobjednavky.datum BETWEEN DATE_ADD(CURDATE(),INTERVAL " + interval + " DAY) AND DATE_ADD(CURDATE(),INTERVAL " + interval + " DAY)) " +
                    " AND ((tcenik.platnostcenydo >=  DATE_ADD(CURDATE(),INTERVAL " + interval + " DAY)) OR (tcenik.platnostcenydo IS NULL)) " +
                    " AND tstravnici.platnostOd <= DATE_ADD(CURDATE(),INTERVAL " + interval + " DAY) " +
                    " AND ((tstravnici.platnostdo >=  DATE_ADD(CURDATE(),INTERVAL " + interval + " DAY)) " +
                    " OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) " +
                    " AND tcenik.kategorie_id = tstravnici.kategorie_id " +
                    " AND tcenik.dotchod = 1 " +
                    " GROUP BY tcenik.dotChod) As ks " +
                    " on (tcenik.kategorie_id = ks.kategorie_id) " +
                    " LEFT JOIN tchody as tc ON (tcenik.chod_id = tc.chod_id) " +
                    " LEFT JOIN (SELECT SUM(Kusu) as kus, tchody.symbolterminalu FROM tobjednavky " +
                    " LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id " +
                    " LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id " +
                    " LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id " +
                    " WHERE tobjednavky.stravnik_id = " + getUser().getId() + " AND " +
                    " (tobjednavky.datum BETWEEN DATE_ADD(CURDATE(),INTERVAL " + interval + " DAY) " +
                    " AND DATE_ADD(CURDATE(),INTERVAL " + interval + " DAY)) " +
                    " AND ((tcenik.platnostcenydo >=  DATE_ADD(CURDATE(),INTERVAL " + interval + " DAY)) " +
                    " OR (tcenik.platnostcenydo IS NULL)) " +
                    " AND tstravnici.platnostOd <= DATE_ADD(CURDATE(),INTERVAL " + interval + " DAY) " +
                    " AND ((tstravnici.platnostdo >=  DATE_ADD(CURDATE(),INTERVAL " + interval + " DAY)) " +
                    " OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) " +
                    " AND tcenik.kategorie_id = tstravnici.kategorie_id AND tcenik.dotchod = 1 " +
                    " AND tstravnici.Stravnik_id = tobjednavky.stravnik_id " +
                    " AND (tobjednavky.datum BETWEEN DATE_ADD(CURDATE(),INTERVAL " +
                    interval + " DAY) " +
                    " AND DATE_ADD(CURDATE(),INTERVAL " + interval + " DAY)) " +
                    " GROUP BY tchody.symbolterminalu) As ks1 " +
                    " on (ks1.symbolterminalu = tc.symbolterminalu) " +
                    " LEFT JOIN tkategorie ON tcenik.kategorie_ID = tkategorie.kategorie_id " +
                    " LEFT JOIN tchody ON tcenik.chod_id = tchody.chod_id " +
                    " LEFT JOIN tstravnici  ON (tcenik.kategorie_id=tstravnici.kategorie_id) " +
                    " WHERE tcenik.chod_id = " + cid + " " +
                    " AND tstravnici.stravnik_id = " + idStravnik + " " +
                    " AND (tcenik.platnostcenyod <= DATE_ADD(CURDATE(),INTERVAL " + interval + " DAY)) " +
                    " AND ((tcenik.platnostcenydo >= DATE_ADD(CURDATE(),INTERVAL " + interval + " DAY)) OR (tcenik.platnostcenydo IS NULL))";
        }
        try {
            rs = stm.executeQuery(query);
            if (rs.next()) {
                d = rs.getDouble("CenaVcetneDPH");
            } else {
                throw new SQLException("Nenalezen zaznam pro tohoto stravnika v tCenik. " +
                        "Jedna se bud o stravnika, ktery nemuze mit zadne platby," +
                        "nebo o chybu v databazi");
            }
        } finally {
            query = null;
            // The result set and the statement close in separate try blocks, so a failure closing
            // one still closes the other.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) { /* ignored */}
            rs = null;
            try {
                stm.close();
            } catch (SQLException e) { /* ignored */}
            stm = null;
        }
        return d;
    }

    /**
     * Overi zda ma uzivatel dostatek kreditu pro obejdnani oběda.
     *
     * @return 1 uzivatel ma dostatek kreditu
     * -3 uzivatel nema dostatek kreditu
     * -99 chyna DB
     */
    protected int checkCredit(int numberOfMeals, int interval, int meal) {
        // Returns 1 when credit suffices, -3 when it does not and -99 only when reading the credit
        // fails. Price errors are absorbed in sumMealPrice and lower the price instead.
        try {
            double mealPrice;
            // pokud je nastaven parametr pro vypočitani ceny jen aktualniho jidla (getUser().getCheckCredit()
            if (getUser().getCheckKredit()) {
                mealPrice = sumMealPrice(numberOfMeals, interval, meal);
            } else { // cena je vypocitavana pro aktualni jidlo + limit kreditu stravnika
                try {
                    // kontorla limitu kreditu musi byt ploupnuta
                    // osetrit pro hosta, jestli i tam ma byt pouzita kontrola kreditu
                    mealPrice = sumMealPrice(numberOfMeals, interval, meal) + getUser().getLimitKreditu();
                } catch (Exception e) {
                    //pokud se nepodari zjistit limit kreditu, tak je implicitne nastaven na 100000
                    mealPrice = -100000;
                    logger.error(getTerminalID() + "Nepodarilo se zjistit limit kreditu pro konkretniho stravnika, nastaven na 100000");
                }
            }

            // kontrola, jestli uzivatel ma dostatek kreditu
            if (getCredit(getUser().getId()) >= mealPrice) {
                return 1;
            } else {
                // uzivatel nema dostatek kreditu
                logger.info(getTerminalID() + " " + "Uzivatel " + "UsrID: " + getUser().getId() + "nema dostatek kreditu na objednani tohoto jidla ChID:" + meal);
                return -3;
            }
        } catch (SQLException e) {
            logger.error(getTerminalID() + "Nebylo mozne zkontrolovat uzivateli " + "UsrID: " + getUser().getId() + " kredit", e);
            return -99;
        }
    }

    /**
     * Returns the chod defined on ttpd button
     *
     * @return MealID or negative value on error
     */
    protected int getMealOnButton() {
        // Returns 1 and sets the meal and display text when the pressed button has a meal. It
        // returns -1 both for an unassigned button and for a database error, and only the first
        // case clears the display.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            // Sets the MySQL session character set before the text column is read.
            stm.execute("SET NAMES 'utf8'");
            rs = stm.executeQuery("SELECT *, tchody.ChodTxt, tchody.CisloChodu, tchody.Chod_Id FROM rtr_buttons, " +
                    "tchody WHERE terminal_id =" + getTerminalID() + " AND" +
                    " button =" + getLastButtonTouched() + " AND rtr_buttons.meal_id = tchody.chod_id ");
            rs.beforeFirst();
            if (rs.next()) {               // check existence of the meal definition
                setMeal(rs.getInt("meal_id"));
                setTempDisplayText(sc.latin1ToUTF(rs.getString("ChodTxt")));
                return 1;
            } else {
                logger.warn(getTerminalID() + " " + "Neni nadefinovane zadne jidlo na tlacitku " + getLastButtonTouched());
                getDisplay().nullDisplay();
                setSegment((byte) 0);
                setTempDisplayText("Spatne tlacitko");
                return -1;
            }
        } catch (SQLException e) {
            logger.error(getTerminalID() + "Chyba pri parovani tlacitka s jidlem");
            return -1;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) { /* ignored */}
            rs = null;
            try {
                stm.close();
            } catch (SQLException ex) { /* ignored */}
            stm = null;
        }
    }

    /**
     * Funkce zjisti pocet moznych vydanych jicen
     *
     * @param interval pocet dni dopredu ( queried for interval, 0 - dnesni jidlo, 1 - zítřejší jidlo)
     * @return maximalni pocet jidel, ktere je mozne objetnat
     */
    protected int getMaxMesses(int interval, int meal) {
        // Returns the limit for this place, day and meal, 0 when no row exists and -99 on an SQL
        // error, so callers must tell 0 apart from a failure.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            rs = stm.executeQuery("select jidel_max from jidlo LEFT JOIN tchody ON jidlo.cid=tchody.Chod_Id WHERE Id_misto = " +
                    getPlaceID() + " AND Datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY)" +
                    " AND cid = " + meal
            );
            if (rs.next()) {
                return rs.getInt("jidel_max");            // view this maybe changing to boolean or something else
            } else {
                logger.warn(getTerminalID() + " " + "Nezjisten maximalni pocet jidel");
                return 0;
            }

        } catch (SQLException ex) {

            logger.error(getTerminalID() + "Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally {

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) { /* ignored */
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException ex) { /* ignored */
            }
            stm = null;
        }
    }

    /**
     * Looks up if the user has specified order for identified day
     *
     * @param interval pocet dni dopredu ( queried for interval, 0 - dnesni jidlo, 1 - zítřejší jidlo)
     * @return data from databse or -1 whne no order has been found or -99 on error
     */
    protected int hasUserSpecifiedOrdered(int interval, int meal) {
        // Returns the order id while portions remain, the negated id once all are released, -1
        // when no order exists and -99 on an error. Only the first matching row is inspected.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            String sql = "select * from tobjednavky WHERE Stravnik_Id = " + getUser().getId() + " AND Vydejna_Id = " + getPlaceID() + " " +
                    "AND Datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY)";
            // A meal of 0 or less matches any meal ordered that day.
            if (meal > 0) {
                sql += " AND chod_id = " + meal;
            }
            rs = stm.executeQuery(sql);
            sql = null;
            if (rs.next()) {
                // checks if there are any ordered portions left same as in terminal mode possible infinite orders?
                if (rs.getInt("Kusu") > rs.getInt("VydanoKusu")) {
                    return rs.getInt("Objednavka_Id");
                } else {
                    return -rs.getInt("Objednavka_Id"); //all portions has been already released
                }
            } else {
                logger.info(getTerminalID() + " " + "Stravnik " + "StrId:" + getUser().getId() + " nema objednavku na vydejne" + " VydId:" + getPlaceID() + " " + interval + " dni dopredu");
                return -1;// error - pokud neexistuje objednavka - vraci chybu
            }
        } catch (SQLException ex) {
            logger.error(getTerminalID() + "Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) { /* ignored */
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException ex) { /* ignored */
            }
            stm = null;
        }
    }

    /**
     * Function returns the number of ordered portions for specified meal at specified day.
     * It is used by button terminals.
     *
     * @param interval queried for interval pocet dni dopredu
     * @param meal     ID of the meal defined by the mplayMeal button
     * @return number of ordered meals; 0 if no meals have been ordered, -99 on error
     */
    protected int getOrderedMessesCount(int interval, int meal) {
        // Counts portions ordered by all users at this place, not just the current user.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            rs = stm.executeQuery("SELECT SUM(Kusu) as ks FROM tobjednavky" +
                    " WHERE tobjednavky.Chod_Id=" +
                    meal + " AND " + "Datum=DATE_ADD(CURDATE(), INTERVAL " + interval +
                    " DAY) AND tobjednavky.vydejna_Id = " + getPlaceID()
            );

            // An aggregate always yields one row. A NULL sum over no orders reads as 0 through
            // getInt.
            if (rs.next()) {
                return rs.getInt("ks");
            } else {
                logger.warn(getTerminalID() + " " + "Nezjisten pocet objednanych jidel");
                return 0;
            }
        } catch (SQLException ex) {
            logger.error(getTerminalID() + "Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {   /* ignored */

            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException ex) {    /* ignored */

            }
            stm = null;
        }
    }

}
