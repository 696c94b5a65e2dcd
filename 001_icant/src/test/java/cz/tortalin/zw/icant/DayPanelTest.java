/*
 * Drives the day panel of main.jsp over HTTP for one Monday at least eight days ahead. The diner
 * novak logs in through Site, and each action is posted as op and id query parameters. Results are
 * checked on the page's result line and in tobjednavky and tstatistiky. The operation codes in
 * tstatistiky follow StatisticsFunction's list.
 */
package cz.tortalin.zw.icant;

import static galrirex.TestSupport.exec;
import static galrirex.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import galrirex.TestSupport;

/** The diner's jobs on main.jsp?day= over HTTP, each through UserController. */
public class DayPanelTest {

    private static final String DB = "icant_day";
    /** A Monday 8 to 14 days ahead. */
    private static final LocalDate DAY = LocalDate.now().plusDays(8).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
    /**
     * D is unpadded for the page's URLs, while SQL uses DAY itself, whose toString is the padded
     * ISO form.
     */
    private static final String D = DAY.getYear() + "-" + DAY.getMonthValue() + "-" + DAY.getDayOfMonth();

    @BeforeClass
    public static void site() throws Exception {
        TestSupport.freshDatabase(DB);
        // The site starts once for the class; data() loads the diners again before each test.
        Site.start(DB);
    }

    @AfterClass
    public static void stop() throws Exception {
        Site.stop();
    }

    @Before
    public void data() throws Exception {
        TestSupport.dinersDatabase(DB);
        // With PlatnostDo NULL on every row, each diner passes the login's validity check whatever
        // today's date is.
        exec(DB, "UPDATE tstravnici SET PlatnostDo = NULL");
    }

    private static Site novak() throws Exception {
        Site browser = new Site();
        browser.login("novak", "heslo1");
        return browser;
    }

    private static String act(Site browser, String op, String id) throws Exception {
        // The panel's form carries all it sends in the URL, so Site.post sends an empty body.
        return browser.post("main.jsp?day=" + D + "&op=" + op + "&id=" + id);
    }

    /** The panel's line telling whether the action succeeded. */
    private static String result(String page) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("id=\"result\">([^<]*)<").matcher(page);
        // Without a result line the whole page is returned, so a failed assert prints it.
        return m.find() ? m.group(1) : page;
    }

    private static String orders() throws Exception {
        // Lists the orders of DAY as "diner course count" joined by ", ", e.g. "1 2 1, 1 3 1";
        // GROUP_CONCAT over no rows is NULL.
        return value(DB, "SELECT GROUP_CONCAT(CONCAT_WS(' ', Stravnik_Id, Chod_Id, Kusu) ORDER BY Stravnik_Id, Chod_Id "
                + "SEPARATOR ', ') FROM tobjednavky WHERE Datum = '" + DAY + "'");
    }

    private static String statistics() throws Exception {
        return value(DB, "SELECT GROUP_CONCAT(Operace ORDER BY ID) FROM tstatistiky");
    }

    @Test
    public void showsBalanceMonthSpendAndPlace() throws Exception {
        // Novak's closing is two days old and diner 2's is newer, so the shown credit must come
        // from novak's own row.
        exec(DB, "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, KusuC1, KusuC2) VALUES "
                        + "(1, 1, CURDATE(), 1, 1, 0), (1, 1, LAST_DAY(CURDATE()), 2, 1, 0)",
                "INSERT INTO tuzaverka (Stravnik_Id, DatumUzaverky, ZustatekKontaUz) VALUES "
                        + "(1, CURDATE() - INTERVAL 2 DAY, 20), (2, CURDATE() - INTERVAL 1 DAY, 40)");
        String page = novak().get("main.jsp?day=" + D);
        assertTrue(page.contains("<span id=\"credit\">130.0</span>")); // the diner's own closing, not the newest
        assertTrue(page.contains("<span id=\"spent\">90.0</span>")); // the month's last day included
        assertTrue(page.contains("<span id=\"place\">Hlavni jidelna</span>"));
        assertTrue(page.contains("Polevka</td><td>15.0 Kc"));
    }

    @Test
    public void ordersCourseAndWholeDay() throws Exception {
        // a dinner on the next day's menu only
        exec(DB, "INSERT INTO tchody (Chod_Id, ChodTxt, TypChodu) VALUES (4, 'Vecere', 3)",
                "INSERT INTO tcenik (Kategorie_Id, Chod_Id, Cena1VcetneDPH, PlatnostCenyOd) VALUES (1, 4, 30, '2020-01-01')",
                "INSERT INTO jidlo (Id_misto, Datum, cid, jidel_max, schvaleno) VALUES (1, '" + DAY.plusDays(1) + "', 4, 10, 1)",
                "INSERT INTO rtr_sablony (variant, id_misto, platiOd, platiDo, objednatdo, zrusitdo, vydejod, vydejdo) "
                        + "SELECT 4, id_misto, platiOd, platiDo, objednatdo, zrusitdo, vydejod, vydejdo FROM rtr_sablony WHERE variant = 1");
        Site browser = novak();
        assertEquals("order: provedeno", result(act(browser, "order", "2")));
        assertEquals("1 2 1", orders());
        // Course 4 is on the menu of the day after DAY only, so whole-day ordering must leave it
        // out; the three orders count as operation 1 three times.
        assertEquals("allDay: provedeno", result(act(browser, "allDay", "1")));
        assertEquals("1 1 1, 1 2 1, 1 3 1", orders()); // one course of every other type on the day's menu
        assertEquals("1,1,1", statistics());
    }

    @Test
    public void changesAndCancelsOrders() throws Exception {
        exec(DB, "INSERT INTO tobjednavky (Objednavka_Id, Stravnik_Id, Vydejna_Id, Datum, Chod_Id) VALUES (7, 1, 1, '" + DAY + "', 1)");
        Site browser = novak(); // a fresh controller: +1 is its first call
        assertEquals("plus: provedeno", result(act(browser, "plus", "7")));
        assertEquals("1 1 2", orders());
        assertEquals("minus: provedeno", result(act(browser, "minus", "7")));
        assertEquals("1 1 1", orders());
        assertEquals("delete: provedeno", result(act(browser, "delete", "7")));
        assertEquals(null, orders());
        // The codes follow the calls in order: +1 is 3, -1 is 4, delete is 2.
        assertEquals("3,4,2", statistics());
    }

    @Test
    public void exchangesOrderBetweenDiners() throws Exception {
        exec(DB, "INSERT INTO tobjednavky (Objednavka_Id, Stravnik_Id, Vydejna_Id, Datum, Chod_Id) VALUES (7, 1, 1, '" + DAY + "', 1)");
        Site novak = novak();
        // Offering and withdrawing must leave Burza at 0 before the second offer puts order 7 on
        // the exchange again.
        act(novak, "offer", "7");
        act(novak, "withdraw", "7");
        assertEquals("0", value(DB, "SELECT Burza FROM tobjednavky"));
        act(novak, "offer", "7");

        Site mala = new Site();
        mala.login("mala", "heslo2");
        assertTrue(mala.get("main.jsp?day=" + D).contains("<tr id=\"offer-7\">"));
        // The take is posted with id, sId and vId all 1, not with the order's id 7; afterwards the
        // order belongs to diner 2.
        assertEquals("take: provedeno", result(mala.post("main.jsp?day=" + D + "&op=take&id=1&sId=1&vId=1")));
        assertEquals("2 1 1", orders());
        // taken already: nothing left on the exchange
        assertEquals("take: odmitnuto", result(mala.post("main.jsp?day=" + D + "&op=take&id=1&sId=1&vId=1")));
        assertEquals("2 1 1", orders());
        // Four exchange operations are counted: two offers, the withdrawal and the one successful
        // take; the refused take adds none.
        assertEquals("5,5,5,5", statistics());
    }

    @Test
    public void savesContactPasswordAndRecomputes() throws Exception {
        exec(DB, "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id) VALUES (1, 1, '" + DAY + "', 1)");
        Site browser = novak();
        browser.get("settings.jsp");
        // submit needs the settings page fetched first, since it takes the form and view state
        // from the last page.
        browser.submit("settings.jsp", "contact:save", "contact:mobil", "777123456", "contact:email", "jan@novak.cz");
        assertEquals("777123456 jan@novak.cz", value(DB, "SELECT CONCAT_WS(' ', StravnikGSM, StravnikEMail) FROM tstravnici WHERE Stravnik_Id = 1"));

        browser.submit("settings.jsp", "password:save", "password:current", "spatne", "password:new", "x");
        // A wrong current password leaves the stored password and zmenenyUdaje 0; the right one
        // stores the new password and sets it to 1.
        assertEquals("heslo1 0", value(DB, "SELECT CONCAT_WS(' ', StravnikPassword, zmenenyUdaje) FROM tstravnicistat WHERE Stravnik_Id = 1"));
        browser.submit("settings.jsp", "password:save", "password:current", "heslo1", "password:new", "nove");
        assertEquals("nove 1", value(DB, "SELECT CONCAT_WS(' ', StravnikPassword, zmenenyUdaje) FROM tstravnicistat WHERE Stravnik_Id = 1"));

        // The recompute button runs the subsidy recomputation over orders from today on, which
        // includes DAY's order.
        browser.submit("settings.jsp", "service:recompute");
        assertEquals("0 1", value(DB, "SELECT CONCAT_WS(' ', KusuC1, KusuC2) FROM tobjednavky"));
    }

    @Test
    public void refusesPastTheLimitAndWithoutCredit() throws Exception {
        // With daysObjednat at 20 on the template, the order for DAY, 8 to 14 days ahead, must be
        // refused.
        exec(DB, "UPDATE rtr_sablony SET daysObjednat = 20 WHERE variant = 1");
        Site browser = novak();
        assertEquals("order: odmitnuto", result(act(browser, "order", "1")));
        exec(DB, "UPDATE tplatby SET Castka = 10 WHERE Stravnik_Id = 1");
        browser = novak();
        assertEquals("order: odmitnuto", result(act(browser, "order", "2")));
        assertEquals(null, orders());
        // Refused orders write no statistics row.
        assertEquals(null, statistics());

        // the course refused for its limit leaves the credit to the day's other courses
        exec(DB, "UPDATE tplatby SET Castka = 80 WHERE Stravnik_Id = 1");
        act(novak(), "allDay", "1");
        assertEquals("1 3 1", orders());
    }

    @Test
    public void subsidisesTheTypeLimitOncePerType() throws Exception {
        exec(DB, "UPDATE tkategorie SET PocetDot = 5", "UPDATE tcenik SET DotChod = 1, PocetKusuDo = 1");
        Site browser = novak();
        // The order of courses matters: the expected rows put course 2, ordered last, in KusuC2
        // and courses 1 and 3 in KusuC1.
        for (String course : new String[] {"1", "3", "2"}) {
            assertEquals("order: provedeno", result(act(browser, "order", course)));
        }
        assertEquals("1 1 0, 2 0 1, 3 1 0", value(DB, "SELECT GROUP_CONCAT(CONCAT_WS(' ', Chod_Id, KusuC1, KusuC2) "
                + "ORDER BY Chod_Id SEPARATOR ', ') FROM tobjednavky"));
    }

    @Test
    public void cancelsOnlyBeforeTheCancelDeadline() throws Exception {
        // the higher-priority template ends cancelling at 00:00:01, past for yesterday's order at any hour;
        // ordering stays open till midnight
        exec(DB, "INSERT INTO rtr_sablony (variant, id_misto, Priority, platiOd, platiDo, objednatdo, zrusitdo, "
                + "vydejod, vydejdo) VALUES (1, 1, 5, '2020-01-01', '2099-12-31', '23:59:59', '00:00:01', '00:00', '23:59')",
                "INSERT INTO tobjednavky (Objednavka_Id, Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES "
                        + "(7, 1, 1, CURDATE(), 1, 2), (8, 1, 1, '" + DAY + "', 1, 2), "
                        + "(9, 1, 1, CURDATE() - INTERVAL 1 DAY, 1, 2)",
                "UPDATE tplatby SET Castka = 1000");
        Site browser = novak();
        String today = LocalDate.now().toString();
        String yesterday = LocalDate.now().minusDays(1).toString();
        assertEquals("delete: odmitnuto", result(browser.post("main.jsp?day=" + yesterday + "&op=delete&id=9")));
        assertEquals("plus: provedeno", result(browser.post("main.jsp?day=" + today + "&op=plus&id=7")));

        // cancelling ends thirty days ahead
        exec(DB, "UPDATE rtr_sablony SET zrusitdo = '23:59:59', daysZrusit = 30 WHERE Priority = 5");
        // daysZrusit 30 reaches past DAY, which is at most 14 days ahead, so both -1 and delete
        // are refused and the count stays 2.
        assertEquals("minus: odmitnuto", result(act(browser, "minus", "8")));
        assertEquals("delete: odmitnuto", result(act(browser, "delete", "8")));
        assertEquals("1 1 2", orders());

        exec(DB, "UPDATE rtr_sablony SET daysZrusit = 0");
        // With daysZrusit 0 the same -1 and delete pass, taking the count from 2 to 1 and then
        // removing the order.
        assertEquals("minus: provedeno", result(act(browser, "minus", "8")));
        assertEquals("delete: provedeno", result(act(browser, "delete", "8")));
        assertEquals(null, orders());
    }
}
