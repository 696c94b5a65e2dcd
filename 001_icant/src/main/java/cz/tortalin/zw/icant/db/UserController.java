/*
 * Places, changes and cancels meal orders in tobjednavky for the user held in userBean, and
 * recomputes that user's credit balance and spending for the current month from the
 * jdbc/CustomersDB database. Entry points such as makeOrder, getBurza or deleteOrder each look up
 * the DataSource through JNDI, open their own connection and close it in finally. The helpers that
 * receive a Connection (getCenaChodu, getLimit, getTypObjednavky) run on the caller's connection
 * and leave it open. A change of pieces follows one path: price and credit check via getCenaChodu,
 * deadline check via getLimit and the DateFunction, a write to tobjednavky, then
 * Donation.rewritePrices and a reload of the cached figures on userBean. userBean has to be set
 * through setUserBean before any call, and gsb is read lazily from the HTTP session, so the
 * methods that use it need a current JSF request.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.functions.DateFunction;
import cz.tortalin.zw.icant.functions.Donation;
import cz.tortalin.zw.icant.functions.StatisticsFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import galrirex.comm.Limit;

/**
 * Keeps no connection between calls; the instance state is userBean and the cached gsb, so every
 * operation acts for the user in userBean, and several methods also write their results back onto
 * that bean.
 */
public class UserController {

    /**
     * User whose id, vydejna, kategorie, credit flags and cached balance drive the queries; the
     * balance and monthly spending computed here are stored back on it, and order methods also
     * adjust its balance in memory.
     */
    private UserBean userBean;
    /**
     * Tells getCenaChodu and getLimit how to read their int id: 2 means a tobjednavky
     * Objednavka_Id, 1 means a tchody chod_id.
     */
    public static final int BY_ID_OBJEDNAVKA = 2;
    public static final int BY_ID_CHOD = 1;
    /**
     * Added to every deadline timestamp before the DateFunction check; it equals 3,600,000 ms.
     * Example: midnight of day D plus a limit time of 36,000,000 ms becomes D + 39,600,000 ms.
     */
    private static final long VYROVNAVACI_KONSTANTA_CASU = 3600 * 1000; // 1hod
    private static final Log LOGGER = LogFactory.getLog(UserController.class);
    /**
     * Global settings taken from the session attribute globalSettingBean the first time a method
     * needs them and then reused. They decide the piece increment in getBurza, soft cancellation
     * with Platne, the balance formula and weekend handling in deadlines. The lookup uses
     * getSession(false), so it needs an existing session.
     */
    private GlobalSettingBean gsb;

    /**
     * Moves one piece of course id on date from a Burza = 1 row to the current user; id, sId and
     * vId are numeric strings for chod_id, the other user's id and the vydejna. Returns true only
     * after the transaction commits, both users are repriced and the cached figures are reloaded.
     * A credit shortfall, no Burza row left, a failed repricing or a JNDI/SQL error returns false.
     */
    public boolean getBurza(Object date, Object id, Object sId, Object vId) {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        String sql;
        // gsb is loaded before the try because the piece rule below reads it; the same lazy load
        // opens every method that uses gsb.
        if (gsb == null) {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            ExternalContext context = facesContext.getExternalContext();
            HttpSession session = (HttpSession) context.getSession(false);
            gsb = (GlobalSettingBean) session.getAttribute("globalSettingBean");
        }
        Donation don;
        try {
            // Each call resolves jdbc/CustomersDB under java:comp/env and takes a new connection
            // from that DataSource; the finally block closes it.
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            // A non-numeric id throws NumberFormatException, which is not one of the caught types,
            // so it leaves the method; finally still closes the resources.
            int chodId = Integer.parseInt((String) id);
            int stravnikId = Integer.parseInt((String) sId);
            int vydejnaId = Integer.parseInt((String) vId);
            // Price of one more piece of this course on this day for this user, computed on the
            // same connection; see getCenaChodu for how Cena1 or Cena2 is chosen.
            double cenaChodu = getCenaChodu((String) date, chodId, BY_ID_CHOD, con);
            // Passes when the cached balance covers the price, or when credit checking is off and
            // balance >= price + maxKredit. Example: price 50, balance 30: the first test fails;
            // with maxKredit -100 the second reads 30 >= -50 and passes, with maxKredit 0 it reads
            // 30 >= 50 and fails. The balance tested is the value cached on userBean, not a fresh
            // query.
            if (userBean.getZustatekKreditu() >= cenaChodu || (userBean.isKontrolovatKredit() == false && userBean.getZustatekKreditu() >= cenaChodu + userBean.getMaxKredit())) {
                int numberPerOrder = 1; // kazda jidla z burzy zvysi pocet  pokud nebude pouzita globalni nastaveni
                // The increment is concatenated into the ON DUPLICATE KEY clause below; 0 means a
                // row the user already holds for the same key keeps its Kusu, while the other
                // user's row still loses a piece.
                if (gsb.isOnlyOneMessPerMeal() || gsb.isOnlyOneMessPerDay()) {
                    numberPerOrder = 0;
                }
                // With autocommit off, the insert, the decrement and the cleanup delete form one
                // transaction that is committed only at con.commit(), so the rollback below can
                // undo the insert.
                con.setAutoCommit(false); // objednavka kupujiciho plati jen s kusem ubranym z burzy
                // A new row starts at Kusu 1 for the current user at vydejnaId, with Jidelna_Id 0
                // and ZdrojObj_Id 3 as fixed literals; if a row with the same unique key exists,
                // only Kusu is raised by numberPerOrder.
                sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id, Kusu, CasObj, DatumObj, ZdrojObj_Id) values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3) "
                        + "ON DUPLICATE KEY UPDATE Kusu=Kusu + " + numberPerOrder;
                pstm = con.prepareStatement(sql);
                pstm.setInt(1, userBean.getId());
                pstm.setInt(2, vydejnaId);
                // date is bound as its string form and is never parsed in this method, so the
                // comparison depends on the caller passing a yyyy-MM-dd value.
                pstm.setString(3, date.toString());
                pstm.setInt(4, chodId);
                pstm.execute();
                pstm.close();
                // Takes one piece from the Burza = 1 row with the earliest BurzaDatumCas at this
                // vydejna, date and course, provided Kusu > VydanoKusu. The row is chosen by this
                // query, not by sId. Example: two rows stamped 9:00 and 9:30, each with Kusu 2 and
                // VydanoKusu 0: the 9:00 row drops to Kusu 1.
                sql = "UPDATE tobjednavky SET Kusu=Kusu-1 WHERE "
                      + "vydejna_id=? AND datum=? AND chod_id=?  AND Kusu > VydanoKusu AND Burza = 1 ORDER BY BurzaDatumCas LIMIT 1";
                pstm = con.prepareStatement(sql);
                pstm.setInt(1, vydejnaId);
                pstm.setString(2, date.toString());
                pstm.setInt(3, chodId);
                // Zero updated rows means no Burza row qualified, so the insert above is rolled
                // back and nothing is committed.
                if (pstm.executeUpdate() == 0) { // v burze uz neni
                    con.rollback();
                    LOGGER.info("Jidlo uz neni v burze, prevzeti chodId:" + id + " na den: " + date + " odmitnuto." + getUserInfoForDebug());
                    return false;
                }
                pstm.close();
                // The cleanup matches rows of any user at this vydejna, date and course. Example:
                // a Burza row at Kusu 1 that was just decremented reaches Kusu 0 and is removed
                // here.
                sql = "DELETE FROM tobjednavky WHERE " // smaze objednavky , ktere uz nejsou platne
                      + "Vydejna_Id=? AND datum=? AND chod_id=? AND Kusu < 1 AND VydanoKusu = 0";
                pstm = con.prepareStatement(sql);
                pstm.setInt(1, vydejnaId);
                pstm.setString(2, date.toString());
                pstm.setInt(3, chodId);
                pstm.execute();
                // Insert, decrement and cleanup become visible together; the in-memory changes
                // below run only after this point.
                con.commit();
                // The cached balance drops by the price right after the commit, before repricing;
                // actualizeZustatekKreditu later replaces it with the database figure.
                userBean.setZustatekKreditu(userBean.getZustatekKreditu() - cenaChodu);
                don = new Donation();
                // The current user is repriced first, then the user sId; a false from either
                // returns false even though the transfer is already committed.
                if (don.rewritePrices(userBean.getId(), (String) date) == false) {
                    LOGGER.error("Nepovedlo se prepsat ceny pro prevzeti z burzy na den: " + date + ". Cena: " + cenaChodu + getUserInfoForDebug());
                    return false;
                }
                if (don.rewritePrices(stravnikId, (String) date) == false) {
                    LOGGER.error("Nepovedlo se prepsat ceny pro prevzeti z burzy na den: " + date + ". Cena: " + cenaChodu + " strID: " + stravnikId);
                    return false;
                }
                // Both cached figures on userBean are reloaded from the database after the
                // committed change.
                actualizeZustatekKreditu();
                actualizeMesicniSpotreba(); // aktualizace mesicni spotreby
                LOGGER.info("***OBJEDNANO+BURZA*** Prevzeto jidlo objId:" + id + "od uzivatele strId: " + stravnikId + " na den:" + date + ". Cena: " + cenaChodu + " uzivatelem:" + getUserInfoForDebug());
                StatisticsFunction.insertStatistics(5); // provedena operace z burzy
                return true;
            } else {
                LOGGER.info("Nedostatek kreditu pro prevzeti objId:" + id + " z burzy na den: " + date + ". Cena: " + cenaChodu + getUserInfoForDebug());
                return false;
            }
        } catch (NamingException namE) {
            LOGGER.error("Chyba při převzetí z burzy . " + namE);
        } catch (SQLException sqlE) {
            LOGGER.error("Chyba při převzetí z burzy . " + sqlE);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }
            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
            ds = null;
            con = null;
            cntx = null;
            init_con = null;
            rs = null;
            pstm = null;
            sql = null;
            don = null;
        }
        return false;
    }

    /**
     * Clears Burza on the current user's order whose Objednavka_Id is in id and restamps
     * BurzaDatumCas. The stravnik_id condition limits it to the user's own rows; the update count
     * is not read, so an id that matches nothing still yields true. date is used only in the log
     * line.
     */
    public boolean minusBurza(Object date, Object id) {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        String sql;
        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            int objednavkaId = Integer.parseInt((String) id);
            sql = "update tobjednavky SET Burza=0, BurzaDatumCas=NOW() WHERE Objednavka_Id=? AND stravnik_id = ?";
            pstm = con.prepareStatement(sql);
            pstm.setInt(1, objednavkaId);
            pstm.setInt(2, userBean.getId());
            pstm.execute();
            sql = null;
            LOGGER.info("***BURZA*** Objednavka ObjId:" + id + " na den:" + date + " " + "odebrana z burzy " + "uzivatelem:" + getUserInfoForDebug());
            StatisticsFunction.insertStatistics(5); // provedena operace z burzy
            return true;
        } catch (NamingException namE) {
            LOGGER.error("Chyba při zrušení z burzy . " + namE);
        } catch (SQLException sqlE) {
            LOGGER.error("Chyba při zrušení z burzy . " + sqlE);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }
            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
            ds = null;
            cntx = null;
            con = null;
            init_con = null;
            rs = null;
            pstm = null;
            sql = null;
        }
        return false;
    }

    /**
     * Sets Burza = 1 on the current user's order (Objednavka_Id in id); the NOW() stamp is the key
     * getBurza orders by, so rows set later are taken after earlier ones. As in minusBurza, true
     * is returned whether or not a row matched, and date only feeds the log.
     */
    public boolean plusBurza(Object date, Object id) {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        String sql;
        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            int objednavkaId = Integer.parseInt((String) id);
            sql = "update tobjednavky SET Burza=1, BurzaDatumCas=NOW() WHERE Objednavka_Id=? AND stravnik_id = ?";
            pstm = con.prepareStatement(sql);
            pstm.setInt(1, objednavkaId);
            pstm.setInt(2, userBean.getId());
            pstm.execute();
            sql = null;
            LOGGER.info("***BURZA*** Objednavka ObjId:" + id + " na den:" + date + " " + "dana do burzy " + "uzivatelem:" + getUserInfoForDebug());
            StatisticsFunction.insertStatistics(5); // provedena operace z burzy
            return true;
        } catch (NamingException namE) {
            LOGGER.error("Chyba při přidání do burzy . " + namE);
        } catch (SQLException sqlE) {
            LOGGER.error("Chyba při přidání do burzy . " + sqlE);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }
            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
            ds = null;
            cntx = null;
            con = null;
            init_con = null;
            rs = null;
            pstm = null;
            sql = null;
        }
        return false;
    }

    /**
     * Cancels the current user's order (Objednavka_Id in id) on date in yyyy-MM-dd form, subject
     * to the cancel deadline. Returns true after the rows are changed, prices rewritten and
     * balance and monthly spending reloaded; no limit row, an unparsable date, a passed deadline
     * or a repricing failure return false.
     */
    public boolean deleteOrder(Object date, Object id) {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        String sql;
        if (gsb == null) {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            ExternalContext context = facesContext.getExternalContext();
            HttpSession session = (HttpSession) context.getSession(false);
            gsb = (GlobalSettingBean) session.getAttribute("globalSettingBean");
        }
        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            int objednavkaId = Integer.parseInt((String) id);
            // The limit is found through the order row, which must belong to the user's current
            // vydejna; otherwise getLimit returns null and the cancel is refused.
            Limit limit = getLimit((String) date, objednavkaId, BY_ID_OBJEDNAVKA, con);
            if (limit == null) {
                LOGGER.error("Chyba při rušení (delete) objednávky. Nebyl vytvořen objekt limitu Datum: " + date + " ObjId: " + id + " . " + getUserInfoForDebug());
                return false;
            }
            boolean overLimit;
            DateFunction df = new DateFunction();
            DateFormat formatter;
            Date parsedDate;
            try {
                formatter = new SimpleDateFormat("yyyy-MM-dd");
                parsedDate = formatter.parse((String) date);
            } catch (ParseException e) {
                LOGGER.error("Chyba při rušení (delete) objednávky. Nebylo možné Parsovat datum. Datum: " + date + " ObjId: " + id + " . " + getUserInfoForDebug());
                return false;
            }
            // True means the cancel deadline has passed; see isOverCancelLimit for the timestamp
            // it tests.
            overLimit = isOverCancelLimit(limit, parsedDate, df);

            if (overLimit) {
                LOGGER.info("Nebylo možné zrušit (delete) objedávku. Vypršel časový limit. Datum: " + date + " ObjId: " + id + " . " + getUserInfoForDebug());
                return false;
            } else {
                if (getTypObjednavky(objednavkaId, con) == 8) { // u objednavky se ZdrojObj_Id 8 se pri zruseni zapise platba ve vysi ceny chodu
                    // The price is looked up by order id while the order row still exists, because
                    // getCenaChodu resolves the course through a subselect on that row.
                    double cenaChodu = getCenaChodu((String) date, objednavkaId, BY_ID_OBJEDNAVKA, con);
                    // The amount is written as a tplatby row; getZustatekKreditu adds tplatby
                    // amounts whose payment kind has DruhPlatbyKonto > 0, and leaves ZdrojObj_Id 8
                    // orders out of its order sum.
                    sql = "INSERT INTO tplatby (Stravnik_Id, Castka, CasPlatby, DatumPlatby, ZpusobPlatby_Id, DruhPlatby_Id) "
                          + "values (?, ?, CURTIME(),CURDATE(), 9, 1)";
                    pstm = con.prepareStatement(sql);
                    pstm.setInt(1, userBean.getId());
                    pstm.setDouble(2, cenaChodu);
                    pstm.execute();
                    pstm.close();
                }
            }
            // With usePlatne the rows stay and get Platne = -1, which the Platne >= 0 filters in
            // the balance, spending and price queries leave out and hasNeplatneOrder finds;
            // otherwise they are deleted. VydanoKusu=0 keeps rows with a non-zero VydanoKusu in
            // both branches.
            if (gsb.isUsePlatne()) {
                sql = "UPDATE tobjednavky SET Platne = -1 WHERE VydanoKusu=0 AND stravnik_id = ? AND vydejna_id = ? and datum = ?";
            } else {
                sql = "DELETE FROM tobjednavky WHERE VydanoKusu=0 AND stravnik_id = ? AND vydejna_id = ? and datum = ? ";
            }
            if (getUserBean().getSpecialniPravidlo() != 8) {
                sql += "  AND Objednavka_Id=?"; // pri specialnim pravidle 8 se rusi cely den
            }
            pstm = con.prepareStatement(sql);
            pstm.setInt(1, userBean.getId());
            // The vydejna filter uses the user's current vydejna, not a value read from the order.
            pstm.setInt(2, getUserBean().getVydejna());
            pstm.setString(3, (String) date);
            // Parameter 4 is bound under the same test that appended its placeholder; the two
            // tests have to stay identical or the statement gets an unbound or extra parameter.
            if (getUserBean().getSpecialniPravidlo() != 8) {
                pstm.setInt(4, objednavkaId);
            }
            pstm.execute();
            Donation don = new Donation();
            if (don.rewritePrices(userBean.getId(), (String) date) == false) {
                LOGGER.error("Nepovedlo se prepsat ceny pro zruseni (delete) objednavky na den: " + date + getUserInfoForDebug());
                return false;
            }
            // Unlike makeOrder and plusOrder, this method reloads the balance from the database
            // instead of adjusting the cached value itself.
            actualizeZustatekKreditu();
            actualizeMesicniSpotreba();
            don = null;
            LOGGER.info("***ZRUSENO*** (delete) Objednavka ObjId:" + id + " na den:" + date + " " + "uzivatelem:" + getUserInfoForDebug());
            StatisticsFunction.insertStatistics(2); // provedena operace zruseni objednavky
            return true;
        } catch (NamingException namE) {
            LOGGER.error("Chyba při rušení objednávky . " + namE);
        } catch (SQLException sqlE) {
            LOGGER.error("Chyba při rušení objednávky . " + sqlE);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }
            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
            ds = null;
            con = null;
            cntx = null;
            init_con = null;
            pstm = null;
        }
        return false;
    }

    /**
     * Orders at the user's current vydejna with reorder off.
     */
    public boolean makeOrder(Object date, Object id) {
        return makeOrder(date, id, userBean.getVydejna());
    }

    /**
     * Orders at vydejnaId with reorder off, so an existing order of the same course type stays in
     * place.
     */
    public boolean makeOrder(Object date, Object id, int vydejnaId) {
        return makeOrder(date, id, vydejnaId, false);
    }

    /**
     * Creates an order for course id (chod_id) on date at vydejnaId: price and credit check, order
     * deadline from getLimit by course, optional removal of same-type orders when reorder is set,
     * then an upsert and repricing. Returns true on success; insufficient credit, no limit row, a
     * bad date, a passed deadline, a repricing failure or a JNDI/SQL error return false.
     */
    public boolean makeOrder(Object date, Object id, int vydejnaId, boolean reorder) {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        String sql;

        Date parsedDate = null;
        if (gsb == null) {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            ExternalContext context = facesContext.getExternalContext();
            HttpSession session = (HttpSession) context.getSession(false);
            gsb = (GlobalSettingBean) session.getAttribute("globalSettingBean");
        }
        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            int chodId = Integer.parseInt((String) id);
            double cenaChodu = getCenaChodu((String) date, chodId, BY_ID_CHOD, con);
            // Same credit rule as in getBurza, with one addition: a user whose
            // getSpecialniPravidlo() is 9 passes whatever the balance.
            if (userBean.getZustatekKreditu() >= cenaChodu || (userBean.isKontrolovatKredit() == false && userBean.getZustatekKreditu() >= cenaChodu + userBean.getMaxKredit()) || 9 == getUserBean().getSpecialniPravidlo()) {
                // The limit is looked up by course and date at the user's vydejna and kategorie
                // inside getLimit, not at vydejnaId.
                Limit limit = getLimit((String) date, chodId, BY_ID_CHOD, con);
                if (limit == null) {
                    LOGGER.error("Chyba při vytváření (create) objednávky. Nebyl vytvořen objekt limitu Datum: " + date + " ChodId: " + id + " . " + getUserInfoForDebug());
                    return false;
                }
                boolean overLimit;
                DateFunction df = new DateFunction();
                DateFormat formatter;
                try {
                    formatter = new SimpleDateFormat("yyyy-MM-dd");
                    // A parse failure returns false before any write and before the cached balance
                    // is touched.
                    parsedDate = formatter.parse((String) date);
                    formatter = null;

                } catch (ParseException e) {
                    LOGGER.error("Chyba při vytváření (create) objednávky. Nebylo možné Parsovat datum. Datum: " + date + " ObjId: " + id + " . " + getUserInfoForDebug());
                    return false;
                }
                // The deadline is midnight of date + getMakeOrderTimeTo() +
                // VYROVNAVACI_KONSTANTA_CASU, passed as a decimal millisecond string together with
                // daysObjednat; the absolute variant receives no weekend flag, the other receives
                // gsb.isWeekends(). True means the ordering window has closed.
                if (limit.isAbsoluteLimitObjednat()) {
                    overLimit = df.isDatePreviousAbsolute("" + (parsedDate.getTime() + limit.getMakeOrderTimeTo() + VYROVNAVACI_KONSTANTA_CASU), limit.getDaysObjednat());
                } else {
                    overLimit = df.isDatePrevious("" + (parsedDate.getTime() + limit.getMakeOrderTimeTo() + VYROVNAVACI_KONSTANTA_CASU), limit.getDaysObjednat(), gsb.isWeekends());
                }
                if (overLimit) {
                    LOGGER.info("Nebylo možné objednat (create) objedávku. Vypršel časový limit. Datum: " + date + " ObjId: " + id + " . " + getUserInfoForDebug());
                    return false;
                }
                // The cached balance is reduced here, before the writes; this method does not
                // reload it from the database afterwards.
                userBean.setZustatekKreditu(userBean.getZustatekKreditu() - cenaChodu);
                // With reorder, the user's orders of the same typchodu on that day and vydejna are
                // removed first when they can still be cancelled, so the new course replaces them.
                if (reorder) {

                    // nejprve smazat jídla daného typu, která lze ještě zrušit
                    sql = "SELECT typchodu FROM tchody WHERE chod_id = ?";
                    pstm = con.prepareStatement(sql);
                    pstm.setInt(1, chodId);
                    pstm.execute();
                    rs = pstm.getResultSet();
                    // If the course has no tchody row the type stays 0 and the next query matches
                    // the user's orders of type 0.
                    int typChodu = 0;
                    if (rs.next()) {
                        typChodu = rs.getInt("typchodu");
                    } else {
                        LOGGER.error("Nebyl nalezen typ chodu pro preobjednavku");
                    }

                    try {
                        rs.close();
                    } catch (SQLException ignore) {
                    }
                    pstm.close();

                    // The filter on tchody.typchodu drops orders whose course has no tchody row,
                    // despite the LEFT JOIN.
                    sql = "SELECT objednavka_id FROM tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id WHERE datum = ? and vydejna_id = ? and stravnik_id = ? and tchody.typchodu = ?";
                    pstm = con.prepareStatement(sql);
                    pstm.setString(1, date.toString());
                    pstm.setInt(2, vydejnaId);
                    pstm.setInt(3, userBean.getId());
                    pstm.setInt(4, typChodu);
                    pstm.execute();
                    rs = pstm.getResultSet();

                    while (rs.next()) {
                        // Each candidate gets its own limit by order id; when the limit is
                        // missing, the order also stays, so reorder can finish with both the old
                        // and the new order present.
                        Limit zrusit = getLimit((String) date, rs.getInt("objednavka_id"), BY_ID_OBJEDNAVKA, con);
                        if (zrusit == null || isOverCancelLimit(zrusit, parsedDate, df)) {
                            continue; // po limitu pro zruseni objednavka zustava
                        }
                        // The delete also requires VydanoKusu = 0, so rows with a non-zero
                        // VydanoKusu survive; its statement is closed inside the loop while the
                        // outer rs stays open.
                        sql = "DELETE FROM tobjednavky WHERE objednavka_id = ? AND VydanoKusu = 0";
                        PreparedStatement delete = con.prepareStatement(sql);
                        delete.setInt(1, rs.getInt("objednavka_id"));
                        delete.execute();
                        delete.close();
                    }


                    try {
                        rs.close();
                    } catch (SQLException ignore) {
                    }
                    pstm.close();
                }
                // Upsert of one piece. Platne is written as 1 when usePlatne is off and 0 when it
                // is on; on a duplicate key CasObj is refreshed and Platne set to 0 while Kusu
                // stays. Example: an existing row with Kusu 2 and Platne -1 becomes Kusu 2, Platne
                // 0, and counts again in the Platne >= 0 queries.
                sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id,Kusu, CasObj, DatumObj, ZdrojObj_Id, platne) "
                      + "values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3, ?) ON DUPLICATE KEY UPDATE CasObj=CURTIME(), Platne = 0";
                pstm = con.prepareStatement(sql);
                pstm.setInt(1, userBean.getId());
                pstm.setInt(2, vydejnaId);
                pstm.setString(3, date.toString());
                pstm.setInt(4, chodId);

                pstm.setBoolean(5, !gsb.isUsePlatne());
                pstm.execute();
                Donation don = new Donation();
                // Repricing runs after the insert; a false here returns false while the new row
                // remains.
                if (don.rewritePrices(userBean.getId(), (String) date) == false) {
                    LOGGER.error("Nepovedlo se prepsat ceny pro vytvoreni (create)  objednavky na den: " + date + getUserInfoForDebug());
                    return false;
                }
                actualizeMesicniSpotreba(); // aktualizace mesicni spotreby
                LOGGER.info("***OBJEDNANO*** (create) Objednavka ChodId:" + id + " na den:" + date + " " + "uzivatelem:" + getUserInfoForDebug());
                StatisticsFunction.insertStatistics(1); // provedena operace
                return true;
            } else {
                LOGGER.info("Nedostatek kreditu pro objednání (create). Datum: " + date + " ChodId: " + id + " . " + getUserInfoForDebug());
            }
        } catch (NamingException namE) {
            LOGGER.error("Chyba při objednávání . " + namE);
        } catch (SQLException sqlE) {
            LOGGER.error("Chyba při objednávání . " + sqlE);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }
            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
            ds = null;
            con = null;
            cntx = null;
            init_con = null;
            pstm = null;
        }
        return false;
    }

    /**
     * Adds one piece to the user's existing order Objednavka_Id id. Price and limit are both
     * resolved by order id, and the ordering deadline (not the cancel one) is tested with the same
     * formula as in makeOrder. An unparsable date returns false without a log entry.
     */
    public boolean plusOrder(Object date, Object id) {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        String sql;
        if (gsb == null) {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            ExternalContext context = facesContext.getExternalContext();
            HttpSession session = (HttpSession) context.getSession(false);
            gsb = (GlobalSettingBean) session.getAttribute("globalSettingBean");
        }
        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            int objednavkaId = Integer.parseInt((String) id);
            double cenaChodu = getCenaChodu((String) date, objednavkaId, BY_ID_OBJEDNAVKA, con);
            if (userBean.getZustatekKreditu() >= cenaChodu || (userBean.isKontrolovatKredit() == false && userBean.getZustatekKreditu() >= cenaChodu + userBean.getMaxKredit())) {
                Limit limit = getLimit((String) date, objednavkaId, BY_ID_OBJEDNAVKA, con);
                if (limit == null) {
                    LOGGER.error("Chyba při vytváření (+1) objednávky. Nebyl vytvořen objekt limitu Datum: " + date + " ObjId: " + id + " . " + getUserInfoForDebug());
                    return false;
                }
                boolean overLimit;
                DateFunction df = new DateFunction();
                Date parsedDate;
                try {
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    parsedDate = formatter.parse((String) date);
                } catch (ParseException e) {
                    return false;
                }
                // Example: midnight of date as T ms with getMakeOrderTimeTo() of 50,400,000 gives
                // T + 54,000,000, which is passed on as a string.
                long time = parsedDate.getTime() + limit.getMakeOrderTimeTo() + VYROVNAVACI_KONSTANTA_CASU;
                if (limit.isAbsoluteLimitObjednat()) {
                    overLimit = df.isDatePreviousAbsolute(time + "", limit.getDaysObjednat());
                } else {
                    overLimit = df.isDatePrevious(time + "", limit.getDaysObjednat(), gsb.isWeekends());
                }
                if (overLimit) {
                    LOGGER.info("Nebylo možné vytvořit (+1) objedávku. Vypršel časový limit. Datum: " + date + " ObjId: " + id + " . " + getUserInfoForDebug());
                    return false;
                }
                // As in makeOrder, the cached balance is reduced locally and not reloaded from the
                // database in this method.
                userBean.setZustatekKreditu(userBean.getZustatekKreditu() - cenaChodu);
                // Setting platne = 0 also brings a row marked -1 back into the Platne >= 0 sums;
                // the stravnik_id condition limits the change to the user's own order.
                sql = "update tobjednavky SET Kusu=Kusu+1, platne = 0 WHERE Objednavka_Id=?  AND stravnik_id = ?";
                pstm = con.prepareStatement(sql);
                pstm.setInt(1, objednavkaId);
                pstm.setInt(2, userBean.getId());
                pstm.execute();
                Donation don = new Donation();
                if (don.rewritePrices(userBean.getId(), (String) date) == false) {
                    LOGGER.error("Nepovedlo se prepsat ceny pro pridani (+1) objednavky na den: " + date + getUserInfoForDebug());
                    return false;
                }
                don = null;
                actualizeMesicniSpotreba();
                LOGGER.info("***OBJEDNANO*** (+1) ObjId:" + id + " na den:" + date + " " + "uzivatelem:" + getUserInfoForDebug());
                StatisticsFunction.insertStatistics(3); // provedena operace pridani objednavky
                return true;
            } else {
                LOGGER.info("Nedostatek kreditu pro objednání (+1). Datum: " + date + " ChodId: " + id + " . " + getUserInfoForDebug());
            }
        } catch (NamingException namE) {
            LOGGER.error("Chyba při přidávání objednávky . " + namE);
        } catch (SQLException sqlE) {
            LOGGER.error("Chyba při přidávání objednávky . " + sqlE);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }
            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
            ds = null;
            con = null;
            cntx = null;
            init_con = null;
            pstm = null;
        }
        return false;
    }

    /**
     * Removes one piece from the user's order Objednavka_Id id if its cancel deadline has not
     * passed, credits the price to the cached balance and reprices the day.
     */
    public boolean minusOrder(Object date, Object id) {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        String sql;
        if (gsb == null) {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            ExternalContext context = facesContext.getExternalContext();
            HttpSession session = (HttpSession) context.getSession(false);
            gsb = (GlobalSettingBean) session.getAttribute("globalSettingBean");
        }
        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            int objednavkaId = Integer.parseInt((String) id);
            Limit limit = getLimit((String) date, objednavkaId, BY_ID_OBJEDNAVKA, con);
            if (limit == null) {
                LOGGER.error("Chyba při rušení (-1) objednávky. Nebyl vytvořen objekt limitu Datum: " + date + " ObjId: " + id + " . " + getUserInfoForDebug());
                return false;
            }
            // The refund amount comes from getCenaChodu by order id, read before the piece is
            // removed.
            double cenaChodu = getCenaChodu((String) date, objednavkaId, BY_ID_OBJEDNAVKA, con);
            // rozpoznání v minulosti
            boolean overLimit;
            DateFunction df = new DateFunction();
            Date parsedDate;
            try {
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                parsedDate = formatter.parse((String) date);
            } catch (ParseException e) {
                LOGGER.error("Chyba při rušení (-1) objednávky. Nebylo možné Parsovat datum. Datum: " + date + " ObjId: " + id + " . " + getUserInfoForDebug());
                return false;
            }
            overLimit = isOverCancelLimit(limit, parsedDate, df);
            if (overLimit) {
                LOGGER.info("Nebylo možné zrušit (-1) objedávku. Vypršel časový limit. Datum: " + date + " ObjId: " + id + " . " + getUserInfoForDebug());
                return false;
            }
            userBean.setZustatekKreditu(userBean.getZustatekKreditu() + cenaChodu);
            // Kusu>VydanoKusu stops the count from going below VydanoKusu. Example: Kusu 2,
            // VydanoKusu 1 gives Kusu 1; Kusu 1, VydanoKusu 1 changes nothing. A row reaching Kusu
            // 0 is kept here, not deleted.
            sql = "update tobjednavky SET Kusu=Kusu-1, platne = 0 WHERE Objednavka_Id=? AND Kusu>VydanoKusu AND stravnik_id = ?";
            pstm = con.prepareStatement(sql);
            pstm.setInt(1, objednavkaId);
            pstm.setInt(2, userBean.getId());
            pstm.execute();
            Donation don = new Donation();
            if (don.rewritePrices(userBean.getId(), (String) date) == false) {
                LOGGER.error("Nepovedlo se prepsat ceny pro odebrani (-1) objednavky na den: " + date + getUserInfoForDebug());
                return false;
            }
            actualizeMesicniSpotreba();
            LOGGER.info("***ZRUSENO*** (-1). ObjId:" + id + " na den:" + date + " uzivatelem:" + getUserInfoForDebug());
            StatisticsFunction.insertStatistics(4); // provedena operace zruseni objednavky
            return true;
        } catch (NamingException namE) {
            LOGGER.error("Chyba při odebírání objednávky . " + namE);
        } catch (SQLException sqlE) {
            LOGGER.error("Chyba při odebírání objednávky . " + sqlE);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }
            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
            ds = null;
            con = null;
            cntx = null;
            init_con = null;
            pstm = null;
        }
        return false;
    }

    /**
     * Reloads the balance of the user in userBean; getZustatekKreditu also stores it on the bean.
     */
    public double actualizeZustatekKreditu() {
        return getZustatekKreditu(userBean.getId());
    }

    /**
     * Balance of userId = minus the priced valid orders + counted payments + the latest closing
     * balance dated today or earlier. Example: orders 120, payments 500, closing 30 give 410. The
     * value is stored on userBean even when userId is a different user; no row or an error returns
     * 0.0, and only a found row updates the bean.
     */
    public double getZustatekKreditu(int userId) {
        Statement stm = null;
        ResultSet rs = null;
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        String sql;
        if (gsb == null) {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            ExternalContext context = facesContext.getExternalContext();
            HttpSession session = (HttpSession) context.getSession(false);
            gsb = (GlobalSettingBean) session.getAttribute("globalSettingBean");
        }
        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            stm = con.createStatement();
            // The donation variant prices KusuC1 at Cena1VcetneDPH and KusuC2 at Cena2VcetneDPH
            // and rounds to one decimal; the other prices Kusu at Cena1VcetneDPH. Both skip Platne
            // < 0 and ZdrojObj_Id 8, keep orders inside the user's PlatnostOd..PlatnostDo (a null
            // or zero PlatnostDo is open-ended) and use the price row valid on each order's date.
            if (gsb.isUseDonation()) {
                // TStrav starts from the user's own row, so one row comes back whenever the user
                // exists; missing orders, payments or closing each add 0 through IFNULL. Example:
                // a user with no orders or payments gets 0.
                sql = "SELECT TStrav.Stravnik_Id, ROUND(IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0),1) AS ZustatekKonta FROM "
                      + "(SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id= " + userId + ") as TStrav "
                      + "LEFT JOIN (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + "
                      + "SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS Objed1DPH "
                      + "FROM tcenik AS TCen "
                      + "LEFT JOIN tobjednavky AS TObj ON (TObj.Stravnik_Id = " + userId + ") AND (TCen.Chod_Id = TObj.Chod_Id) "
                      + "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
                      + "LEFT JOIN tchody AS TCh "
                      + "ON (TCh.Chod_Id = TObj.Chod_Id) "
                      + "WHERE TObj.Platne >= 0 AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum >=TS.PlatnostOd)) "
                      + " AND TObj.ZdrojObj_Id <> 8 AND (TS.Stravnik_Id = " + userId + ") "
                      + "GROUP BY TS.Stravnik_Id "
                      + "ORDER BY TS.Stravnik_Id) AS TPohled "
                      + "ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "
                      + "LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz "
                      + "FROM tuzaverka AS TUz "
                      + "WHERE (TUz.DatumUzaverky <= current_date) AND TUz.Stravnik_Id = " + userId + " "
                      + "ORDER BY TUz.DatumUzaverky DESC "
                      + "LIMIT 1) AS TUzav "
                      + "ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) "
                      + "LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka "
                      + "FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) "
                      + "AND TPL.Stravnik_Id =  " + userId + " "
                      + "WHERE (TDP.DruhPlatbyKonto >0) "
                      + "GROUP BY TPL.Stravnik_Id) AS TPlat "
                      + "ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id) ";
            } else {
                // This variant compares DatumUzaverky with now() instead of current_date and
                // applies no rounding.
                sql = "SELECT TStrav.Stravnik_Id, IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0) AS ZustatekKonta FROM "
                      + "(SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id=" + userId + ") as TStrav "
                      + "LEFT JOIN (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.Kusu,0) * TCen.Cena1VcetneDPH) AS Objed1DPH "
                      + "FROM tcenik AS TCen "
                      + "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) "
                      + "LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id) "
                      + "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) "
                      + "WHERE TObj.Platne >= 0 "
                      + "AND TObj.ZdrojObj_Id <> 8 "
                      + "AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = \"0000-00-00\")) AND (TObj.Datum >=TS.PlatnostOd)) "
                      + "AND (TS.Stravnik_Id = " + userId + ") and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
                      + "GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) AS TPohled ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "
                      + "LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz FROM tuzaverka AS TUz "
                      + "WHERE (TUz.DatumUzaverky <= now()) AND TUz.Stravnik_Id = " + userId + " ORDER BY TUz.DatumUzaverky DESC LIMIT 1) AS TUzav "
                      + "ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka "
                      + "FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) AND TPL.Stravnik_Id = " + userId + " "
                      + "WHERE (TDP.DruhPlatbyKonto >0) GROUP BY TPL.Stravnik_Id) AS TPlat ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id)";
            }
            rs = stm.executeQuery(sql);
            // A user missing from tstravnici yields no row, logs an error and returns 0.0 without
            // changing userBean.
            if (rs.next()) {
                userBean.setZustatekKreditu(rs.getDouble("ZustatekKonta"));
                return rs.getDouble("ZustatekKonta");
            } else {
                LOGGER.error("Nebyl nalezen žádný záznam pro výpočet stavu kreditu. " + getUserInfoForDebug());
                return 0.0;
            }
        } catch (NamingException namE) {
            LOGGER.error("Chyba při výpočtu stavu kreditu. " + namE);
        } catch (SQLException sqlE) {
            LOGGER.error("Chyba při výpočtu stavu kreditu. " + sqlE);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (stm != null) {
                try {
                    stm.close();
                } catch (SQLException ignore) {
                }
            }

            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }

            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
            ds = null;
            cntx = null;
            con = null;
            init_con = null;
            sql = null;
            rs = null;

        }
        return 0.0;
    }

    /**
     * Sums the user's Platne >= 0 pieces dated in the current calendar month, KusuC1 at
     * Cena1VcetneDPH and KusuC2 at Cena2VcetneDPH, and stores the total on userBean. Example: on
     * the 17th the lower bound is CURDATE() minus 16 days, the 1st, and the upper bound is
     * LAST_DAY. ZdrojObj_Id 8 orders are not excluded here, unlike in the balance.
     */
    public double actualizeMesicniSpotreba() {
        Statement stm = null;
        ResultSet rs = null;
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        String sql;
        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            stm = con.createStatement();
            sql = "SELECT SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS CelkemCel FROM tcenik AS TCen "
                  + "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) LEFT JOIN tobjednavky AS TObj ON "
                  + "(TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id) AND (TS.Stravnik_Id = " + userBean.getId() + ") "
                  + "WHERE TObj.Platne >= 0 AND (TObj.Datum BETWEEN DATE_ADD(CURDATE(), INTERVAL -DAY(NOW())+1 DAY) AND LAST_DAY(CURDATE()))  "
                  + "and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
                  + "AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00') ) AND (TObj.Datum >=TS.PlatnostOd)) "
                  + "group by TS.stravnik_id";
            rs = stm.executeQuery(sql);
            // A month with no matching orders produces no group, so this else branch runs and
            // userBean keeps its previous monthly value.
            if (rs.next()) {
                userBean.setMesicniSpotreba(rs.getDouble("CelkemCel"));
                return rs.getDouble("CelkemCel");
            } else {
                LOGGER.error("Nebyl nalezen žádný záznam pro výpočet měsíční spotřeby. " + getUserInfoForDebug());
                return 0.0;
            }
        } catch (NamingException namE) {
            LOGGER.error("Chyba při výpočtu stavu kreditu. " + namE);
        } catch (SQLException sqlE) {
            LOGGER.error("Chyba při výpočtu stavu kreditu. " + sqlE);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (stm != null) {
                try {
                    stm.close();
                } catch (SQLException ignore) {
                }
            }

            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }

            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
            ds = null;
            cntx = null;
            con = null;
            init_con = null;
            sql = null;
            rs = null;

        }
        return 0.0;
    }

    /**
     * True when the user has a row for this date and course (chod_id in id) with Platne = -1, the
     * state deleteOrder leaves when usePlatne is on. The date is parsed to reject text the
     * yyyy-MM-dd pattern cannot read, which returns false before any query; errors also return
     * false.
     */
    public boolean hasNeplatneOrder(Object date, Object id) {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        String sql;
        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            int chodId = Integer.parseInt((String) id);
            Date parsedDate = null;
            DateFormat formatter;
            try {
                formatter = new SimpleDateFormat("yyyy-MM-dd");
                parsedDate = formatter.parse((String) date);
                formatter = null;

            } catch (ParseException e) {
                LOGGER.error("Chyba při vytváření (create) objednávky. Nebylo možné Parsovat datum. Datum: " + date + " ObjId: " + id + " . " + getUserInfoForDebug());
                return false;
            }
            // The user id is part of the SQL text while date and course are bound; the date is
            // bound as the original string, not the parsed value.
            sql = "SELECT * FROM tobjednavky WHERE stravnik_id = " + userBean.getId() + " AND datum = ? "
                  + "AND chod_id = ? AND platne = -1";
            pstm = con.prepareStatement(sql);
            pstm.setString(1, date.toString());
            pstm.setInt(2, chodId);
            pstm.execute();
            rs = pstm.getResultSet();

            if (rs.next()) {
                return true;
            }
            return false;
        } catch (NamingException namE) {
            LOGGER.error("Chyba při zjištění platnosti. " + namE);
        } catch (SQLException sqlE) {
            LOGGER.error("Chyba při zjištění platnosti. " + sqlE);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }

            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }

            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
            ds = null;
            cntx = null;
            con = null;
            init_con = null;
            sql = null;
            rs = null;

        }
        return false;
    }

    /**
     * Returns VydejnaTxt for the numeric vydejna id string, or null when no row exists or a
     * JNDI/SQL error occurs.
     */
    public String getVydejnaName(Object id) {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        String sql;
        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            // A non-numeric id throws NumberFormatException, outside the caught types.
            int vydejnaId = Integer.parseInt((String) id);
            sql = "SELECT * FROM tvydejny WHERE Vydejna_id = ?";
            pstm = con.prepareStatement(sql);
            pstm.setInt(1, vydejnaId);
            pstm.execute();
            rs = pstm.getResultSet();

            if (rs.next()) {
                return rs.getString("VydejnaTxt");
            }

        } catch (NamingException namE) {
            LOGGER.error("Chyba při zjištění nazvu vydejny. " + namE);
        } catch (SQLException sqlE) {
            LOGGER.error("Chyba při zjištění nazvu vydejny. " + sqlE);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }

            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }

            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
            ds = null;
            cntx = null;
            con = null;
            init_con = null;
            sql = null;
            rs = null;

        }
        return null;

    }

    /**
     * Zjisti, zda ma uzivatel na dany den neplatnou objednavku chodu; symbolTerminalu se nepouziva.
     * @param date datum
     * @param id id chodu
     * @param symbolTerminalu kod druhu
     * @return true, pokud takova objednavka existuje
     */
    public boolean hasTypeOrdered(Object date, Object id, Object symbolTerminalu) {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        String sql;
        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            int chodId = Integer.parseInt((String) id);
            Date parsedDate = null;
            DateFormat formatter;
            try {
                formatter = new SimpleDateFormat("yyyy-MM-dd");
                parsedDate = formatter.parse((String) date);
                formatter = null;

            } catch (ParseException e) {
                LOGGER.error("Chyba při vytváření (create) objednávky. Nebylo možné Parsovat datum. Datum: " + date + " ObjId: " + id + " . " + getUserInfoForDebug());
                return false;
            }
            // Query and bindings match hasNeplatneOrder, so both methods give the same answer for
            // the same date and id.
            sql = "SELECT * FROM tobjednavky WHERE stravnik_id = " + userBean.getId() + " AND datum = ? "
                  + "AND chod_id = ? AND platne = -1";
            pstm = con.prepareStatement(sql);
            pstm.setString(1, date.toString());
            pstm.setInt(2, chodId);
            pstm.execute();
            rs = pstm.getResultSet();

            if (rs.next()) {
                return true;
            }
            return false;
        } catch (NamingException namE) {
            LOGGER.error("Chyba při zjištění platnosti. " + namE);
        } catch (SQLException sqlE) {
            LOGGER.error("Chyba při zjištění platnosti. " + sqlE);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }

            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }

            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
            ds = null;
            cntx = null;
            con = null;
            init_con = null;
            sql = null;
            rs = null;

        }
        return false;
    }

    /**
     * Opens its own connection and delegates to the four-argument form; unlike the entry points it
     * lets NamingException and SQLException reach the caller, closing connection and context in
     * finally.
     */
    public double getCenaChodu(String datum, int chodId, int type) throws NamingException, SQLException {
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;

        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();

            return getCenaChodu(datum, chodId, type, con);
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }

            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
            ds = null;
            cntx = null;
            con = null;
            init_con = null;

        }
    }

    /**
     * Orders course id through makeOrder, then one course for each other type listed in jidlo as
     * schvaleno = 1 at the user's vydejna on that day, each through makeOrder with its own credit
     * and deadline checks. Returns the AND of all results; a JNDI/SQL error returns false even if
     * some orders were already placed.
     */
    public boolean makeAllDayOrder(Object date, Object id) {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        String sql;
        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();

            // objednani uzivatelem zvoleneho chodu
            boolean done = makeOrder(date, (String) id);
            // objednani vsech ostatnich chodu, kromne chodu stejneho typu
            sql = "SELECT * FROM tchody WHERE chod_id = ? ";
            pstm = con.prepareStatement(sql);
            pstm.setInt(1, Integer.parseInt((String) id));
            pstm.execute();
            rs = pstm.getResultSet();
            // -1 remains when the course has no tchody row, so the next query then excludes only
            // type -1.
            int excludeTypChodu = -1;

            if (rs.next()) {
                excludeTypChodu = rs.getInt("typChodu");

            }
            try {
                rs.close();
            } catch (SQLException ignore) {
            }
            pstm.close();
            // GROUP BY typchodu yields one chod_id per remaining type; which chod_id MySQL returns
            // within a type is not fixed by the query.
            sql = "SELECT chod_id FROM jidlo LEFT JOIN tchody ON jidlo.cid = tchody.chod_id WHERE typChodu <> ? "
                  + "AND jidlo.schvaleno = 1 AND jidlo.Id_misto = ? AND jidlo.Datum = ? GROUP BY typchodu";
            pstm = con.prepareStatement(sql);
            pstm.setInt(1, excludeTypChodu);
            // The user's current vydejna is used here and in each makeOrder call, which goes
            // through the two-argument overload.
            pstm.setInt(2, userBean.getVydejna());
            pstm.setString(3, (String) date);
            pstm.execute();
            rs = pstm.getResultSet();

            while (rs.next()) {
                // &= calls makeOrder for every row even after a failure. Example: the first order
                // true, then false and true in the loop: done ends false while two of the three
                // orders exist.
                done &= makeOrder(date, rs.getString("chod_id"));
            }
            try {
                rs.close();
            } catch (SQLException ignore) {
            }
            return done;

        } catch (NamingException namE) {
            LOGGER.error("Chyba při zjištění platnosti. " + namE);
        } catch (SQLException sqlE) {
            LOGGER.error("Chyba při zjištění platnosti. " + sqlE);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }

            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }

            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
            ds = null;
            cntx = null;
            con = null;
            init_con = null;
            sql = null;
            rs = null;

        }
        return false;
    }

    /**
     * @param datum datum
     * @param chodId id objednávky nebo chodu
     * @param type typ id v proměnné chodId
     * @return kolik stojí jídlo daný den
     * @throws NamingException
     * @throws SQLException
     */
    public double getCenaChodu(String datum, int chodId, int type, Connection con) throws NamingException, SQLException {
        String sql = null;
        ResultSet rs = null;
        PreparedStatement pstm = null;
        try {
            // Chooses CenaVcetneDPH: for a DotChod = 1 course, Cena2VcetneDPH when the user's
            // count of same-symbolterminalu pieces (ks1) plus one exceeds PocetKusuDo, or the
            // count of all DotChod pieces (ks) plus one exceeds tkategorie.pocetdot, else
            // Cena1VcetneDPH; other courses get Cena2VcetneDPH. Both counts cover only datum,
            // since each BETWEEN receives datum twice, and only Platne >= 0 rows.
            sql = "SELECT tchody.symbolterminalu, ks1.kus as kkk, ks.kus, "
                  + "IF (DotChod = 1,IF (ks1.kus+1 > PocetKusuDo,Cena2VcetneDPH, if (ks.kus+1 > tkategorie.pocetdot,Cena2VcetneDPH,Cena1VcetneDPH)),Cena2VcetneDPH) as CenaVcetneDPH "
                  + "FROM tcenik "
                  + "LEFT JOIN (SELECT SUM(Kusu) as kus, tcenik.kategorie_id "
                  + "FROM tobjednavky "
                  + "LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
                  + "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
                  + "WHERE tobjednavky.Platne >= 0 AND tobjednavky.stravnik_id = " + userBean.getId() + " AND "
                  + "(tobjednavky.datum BETWEEN ? AND ?) "
                  + "AND((tcenik.platnostcenydo >=  ?) OR(tcenik.platnostcenydo IS NULL)) "
                  + "AND tstravnici.platnostOd <= ? "
                  + "AND((tstravnici.platnostdo >=  ?) OR(tstravnici.platnostdo IS NULL) OR(tstravnici.platnostdo = '0000-00-00')) "
                  + "AND tcenik.kategorie_id = tstravnici.kategorie_id "
                  + "AND tcenik.dotchod = 1 "
                  + "GROUP BY tcenik.dotChod"
                  + ") As ks "
                  + "on(tcenik.kategorie_id = ks.kategorie_id) "
                  + "LEFT JOIN tchody as tc ON(tcenik.chod_id = tc.chod_id) "
                  + "LEFT JOIN (SELECT SUM(Kusu) as kus, tchody.symbolterminalu FROM tobjednavky "
                  + "LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
                  + "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
                  + "LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
                  + "WHERE tobjednavky.stravnik_id = " + userBean.getId() + " "
                  + "AND (tobjednavky.datum BETWEEN ? AND ?) "
                  + "AND ((tcenik.platnostcenydo >=  ?) OR(tcenik.platnostcenydo IS NULL)) "
                  + "AND tobjednavky.Platne >= 0 "
                  + "AND tstravnici.platnostOd <= ? "
                  + "AND((tstravnici.platnostdo >=  ?) OR(tstravnici.platnostdo IS NULL) OR(tstravnici.platnostdo = '0000-00-00')) "
                  + "AND tcenik.kategorie_id = tstravnici.kategorie_id "
                  + "AND tcenik.dotchod = 1 "
                  + "AND tstravnici.Stravnik_id = tobjednavky.stravnik_id "
                  + "AND(tobjednavky.datum BETWEEN ? AND ?) "
                  + "GROUP BY tchody.symbolterminalu) As ks1 on(ks1.symbolterminalu = tc.symbolterminalu) "
                  + "LEFT JOIN tkategorie ON tcenik.kategorie_ID = tkategorie.kategorie_id "
                  + "LEFT JOIN tchody ON tcenik.chod_id = tchody.chod_id "
                  + "LEFT JOIN tstravnici  ON(tcenik.kategorie_id=tstravnici.kategorie_id) "
                  + "WHERE tcenik.chod_id =";
            // Either branch adds exactly one placeholder, so the id stays at index 13; the order
            // form finds no price row once the order id no longer exists.
            if (type == BY_ID_OBJEDNAVKA) {
                sql = sql + " (SELECT chod_id FROM tobjednavky WHERE Objednavka_Id = ?)";
            } else {
                sql = sql + " ? ";
            }
            // ORDER BY kkk DESC, ks.kus DESC LIMIT 1 keeps the row with the largest counts when
            // the joins return several.
            sql = sql + "AND tstravnici.stravnik_id = " + userBean.getId() + " "
                  + "AND(tcenik.platnostcenyod <= ?) "
                  + "AND((tcenik.platnostcenydo >= ?) OR(tcenik.platnostcenydo IS NULL))  "
                  + "AND tstravnici.platnostOd <= ? "
                  + "AND((tstravnici.platnostdo >=  ?) OR(tstravnici.platnostdo IS NULL) OR(tstravnici.platnostdo = '0000-00-00')) "
                  + "ORDER BY kkk DESC, ks.kus DESC LIMIT 1";
            pstm = con.prepareStatement(sql);
            // Example with pocetdot 1: no pieces yet, so ks.kus is NULL, NULL+1 > 1 is NULL and
            // MySQL IF takes its else branch, giving Cena1VcetneDPH; with one DotChod piece
            // already ordered, 1+1 = 2 > 1 gives Cena2VcetneDPH, unless the PocetKusuDo test
            // already chose it.
            int index = 1;
            // 12 parametru data v poddotazech pred id chodu
            while (index <= 12) {
                pstm.setString(index++, datum);
            }
            // The id takes placeholder 13, between the twelve subquery dates and the four outer
            // dates, for 17 placeholders in all.
            pstm.setInt(index++, chodId);
            // 4 parametry data za id chodu
            while (index <= 17) {
                pstm.setString(index++, datum);
            }
            pstm.execute();
            rs = pstm.getResultSet();

            if (rs.next()) {
                return rs.getDouble("CenaVcetneDPH");
            } else {
                LOGGER.error("Nebyl nalezen žádný záznam pro výpočet ceny chodu." + getUserInfoForDebug());
                // With no price row, 100.0 is returned as the price, and callers use that figure
                // for credit checks and refunds.
                return 100.0;
            }
        } finally {
            // The statement is closed before its result set; closing a JDBC statement also closes
            // its result set, and the second close is wrapped in its own try.
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            rs = null;
            pstm = null;
            sql = null;
        }
    }

    /**
     * Returns ZdrojObj_Id of the order on the caller's connection, or 0 when the id does not
     * exist; deleteOrder compares the result with 8.
     */
    public int getTypObjednavky(int objednavkaId, Connection con) throws NamingException, SQLException {
        String sql = null;
        ResultSet rs = null;
        PreparedStatement pstm = null;
        try {
            sql = "SELECT ZdrojObj_Id FROM tobjednavky WHERE Objednavka_Id = ?";
            pstm = con.prepareStatement(sql);
            pstm.setInt(1, objednavkaId);
            pstm.execute();
            rs = pstm.getResultSet();

            if (rs.next()) {
                return rs.getInt("ZdrojObj_Id");
            } else {
                return 0;
            }
        } finally {
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            rs = null;
            pstm = null;
            sql = null;

        }

    }

    /**
     * @param datum datum
     * @param id id objednávky nebo chodu
     * @param type id == id objednávka nebo id chod
     * @param con datové připojení
     * @return objekt limit, někdy nemusí existovat (pokud není pravidlo) vrací null (pokud nastane, hlásit chybu)
     * @throws NamingException
     * @throws SQLException
     */
    public Limit getLimit(String datum, int id, int type, Connection con) throws NamingException, SQLException {

        String sql = null;
        ResultSet rs = null;
        PreparedStatement pstm = null;
        try {
            // BY_ID_CHOD takes the highest-Priority rtr_sablony row for the course at the user's
            // vydejna and kategorie, or kategorie 0, valid on datum; BY_ID_OBJEDNAVKA joins the
            // order to a template by its chod_id, vydejna and date. platiOd must be strictly
            // before the date while platiDo may equal it, so a template starting on that very day
            // does not apply.
            switch (type) {
                case BY_ID_CHOD:
                    sql = "SELECT TIME(objednatdo) AS limitObjednat, TIME(zrusitdo) AS limitZrusit, daysObjednat, daysZrusit, absoluteLimitObjednat, absoluteLimitZrusit "
                          + "FROM rtr_sablony "
                          + "WHERE rtr_sablony.variant = ? AND id_misto = ? "
                          + "AND (id_kategorie = 0 or id_kategorie = ?) AND platiOd < ? AND platiDo >= ? "
                          + "ORDER BY Priority DESC LIMIT 1";
                    break;
                case BY_ID_OBJEDNAVKA:
                    sql = "SELECT TIME(objednatdo) AS limitObjednat, TIME(zrusitdo) AS limitZrusit, daysObjednat, daysZrusit, absoluteLimitObjednat, absoluteLimitZrusit "
                          + "FROM tobjednavky "
                          + "LEFT JOIN rtr_sablony ON tobjednavky.chod_id = rtr_sablony.variant AND tobjednavky.Vydejna_Id = rtr_sablony.id_misto "
                          + "AND platiOd < tobjednavky.datum AND platiDo >= tobjednavky.datum "
                          + "WHERE objednavka_id = ? AND Vydejna_Id = ? "
                          + "AND (rtr_sablony.id_kategorie = 0 or rtr_sablony.id_kategorie = ?) ORDER BY Priority DESC LIMIT 1";
                    break;
            }
            // Parameters 1 to 3 are shared by both texts; 4 and 5 exist only in the course text.
            // In the order form the date comes from the order row, so datum serves only the
            // message below.
            pstm = con.prepareStatement(sql);
            pstm.setInt(1, id); // chod nebo objednávka podle parametru type
            pstm.setInt(2, userBean.getVydejna());
            pstm.setInt(3, userBean.getKategorie());
            if (type == BY_ID_CHOD) {
                pstm.setString(4, datum);
                pstm.setString(5, datum);
            }
            pstm.execute();
            rs = pstm.getResultSet();

            if (rs.next()) {
                // The TIME columns reach Limit as java.sql.Time.getTime() milliseconds; callers
                // add them to a midnight timestamp together with VYROVNAVACI_KONSTANTA_CASU.
                Limit limit = new Limit(rs.getInt("daysObjednat"), rs.getInt("daysZrusit"), rs.getTime("limitObjednat").getTime(), rs.getTime("limitZrusit").getTime());
                limit.setAbsoluteLimitObjednat(rs.getBoolean("absoluteLimitObjednat"));
                limit.setAbsoluteLimitZrusit(rs.getBoolean("absoluteLimitZrusit"));
                return limit;
            } else {
                // No template row prints to standard output rather than LOGGER and returns null;
                // the order-changing callers then return false, while makeOrder's reorder loop
                // keeps that order.
                System.out.println("Nebyl nalezen žádný záznam pro zjištění limitů objednávek. chodId: " + id + ", datum: " + datum + getUserInfoForDebug() + "\n" + sql);
            }
        } finally {
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            rs = null;
            pstm = null;
            sql = null;
        }
        return null;
    }

    public UserBean getUserBean() {
        return userBean;
    }

    /**
     * The database methods read userBean without a null check, so this has to be called before
     * them.
     */
    public void setUserBean(UserBean userBean) {
        this.userBean = userBean;
    }

    /** Zda je objednavka na dany den po limitu pro zruseni (i +1 hodina vyrovnani casu). */
    private boolean isOverCancelLimit(Limit limit, Date parsedDate, DateFunction df) {
        // Example: a cancel time of 28,800,000 ms gives midnight + 32,400,000 ms, tested with
        // daysZrusit; the absolute variant ignores gsb.isWeekends(). gsb must already be loaded,
        // which deleteOrder and makeOrder do before calling this.
        if (limit.isAbsoluteLimitZrusit()) {
            return df.isDatePreviousAbsolute("" + (parsedDate.getTime() + limit.getCancelTimeTo() + VYROVNAVACI_KONSTANTA_CASU), limit.getDaysZrusit());
        }
        return df.isDatePrevious("" + (parsedDate.getTime() + limit.getCancelTimeTo() + VYROVNAVACI_KONSTANTA_CASU), limit.getDaysZrusit(), gsb.isWeekends());
    }

    /**
     * Suffix for log lines with id, name, cached credit, vydejna name and the bean's timestamp; it
     * reads the cached credit, so a line logged after a local adjustment shows the adjusted value.
     */
    private final String getUserInfoForDebug() {
        return " strID:" + getUserBean().getId() + " | Stravnik:" + getUserBean().getLastName() + " " + getUserBean().getFirstName() + " Kredit:" + getUserBean().getZustatekKreditu() + " Vydejna:" + getUserBean().getVydejnaName() + " " + getUserBean().getTimeStamp();
    }

    /**
     * Creates a new serviceController on each call and returns the string its prepocetDotaciAction
     * gives.
     */
    public String service_prepocetDotaciAction() {
        return new serviceController().prepocetDotaciAction();
    }

    /**
     * Saves the user's mobile and e-mail in tstravnici unless another tstravnicistat row already
     * uses the same login name. Returns null on every path, so in JSF the current view stays; a
     * name clash, an error and success look the same to the caller.
     */
    public String userSaveSettingAction() {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        String sql;

        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            sql = "select * from tstravnicistat WHERE StravnikLoginName = ? and Stravnik_Id <> ?";
            pstm = con.prepareStatement(sql);
            pstm.setString(1, userBean.getLogin());
            pstm.setInt(2, userBean.getId());
            pstm.execute();
            // clearParameters after execute leaves the result set already produced intact.
            pstm.clearParameters();
            rs = pstm.getResultSet();

            // A row here means the login name belongs to a different Stravnik_Id, so nothing is
            // updated.
            if (rs.next()) {
                return null;
            }
            sql = "update tstravnici SET "
                  + " StravnikGSM = ?,    StravnikEMail = ? "
                  + "WHERE Stravnik_Id=?";
            pstm = con.prepareStatement(sql);
            pstm.setString(1, userBean.getMobil());
            pstm.setString(2, userBean.getEmail());
            pstm.setInt(3, userBean.getId());
            pstm.execute();
            sql = null;

        } catch (NamingException namE) {
            System.out.println("Chyba při ukladani informaci o uzivateli . " + namE);
        } catch (SQLException sqlE) {
            System.out.println("Chyba při ukladani informaci o uzivateli . " + sqlE);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }

            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }

            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
            ds = null;
            cntx = null;
            init_con = null;
            pstm = null;

        }
        return null;
    }

    /**
     * Replaces the password in tstravnicistat and sets zmenenyUdaje = 1 after checking the stored
     * value against userBean.getPasswordcurrent(). Returns null on every path, so success, a wrong
     * current password and an error cannot be told apart from the return value.
     */
    public String passwordSaveSettingAction() {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        String sql;

        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            sql = "select * from tstravnicistat WHERE Stravnik_Id = ?";
            pstm = con.prepareStatement(sql);
            pstm.setInt(1, userBean.getId());
            pstm.execute();
            pstm.clearParameters();
            rs = pstm.getResultSet();

            // Without a tstravnicistat row for the user nothing can be compared, so nothing
            // changes.
            if (rs.next() == false) {
                return null;
            } else {
                // The check is an exact String.equals on the stored column; a mismatch returns
                // before the update.
                if (rs.getString("StravnikPassword").equals(userBean.getPasswordcurrent()) == false) {
                    return null;
                }
            }
            sql = "update tstravnicistat SET "
                  + "zmenenyUdaje = 1,  StravnikPassword = ? WHERE Stravnik_Id=?";
            pstm = con.prepareStatement(sql);
            pstm.setString(1, userBean.getPassword());
            pstm.setInt(2, userBean.getId());
            pstm.execute();
            pstm.clearParameters();
            return null;

        } catch (NamingException namE) {
            System.out.println("Chyba při ukladani informaci o uzivateli . " + namE);
        } catch (SQLException sqlE) {
            System.out.println("Chyba při ukladani informaci o uzivateli . " + sqlE);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (SQLException ignore) {
                }
            }

            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }

            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
            ds = null;
            cntx = null;
            init_con = null;
            pstm = null;

        }
        return null;
    }
}
