/*
 * Runs the site over a diner database holding one order two days ahead for diner 1. Through a
 * logged-in Site session it checks the class names of the month cells, the week pages and their
 * paging links, and a refused login.
 */
package cz.tortalin.zw.icant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import galrirex.TestSupport;

/** Login and the two calendars over HTTP. */
public class CalendarTest {

    private static final String DB = "icant_calendar";

    @BeforeClass
    public static void site() throws Exception {
        TestSupport.dinersDatabase(DB);
        TestSupport.exec(DB, "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id) VALUES (1, 1, CURDATE() + INTERVAL 2 DAY, 1)");
        Site.start(DB);
    }

    @AfterClass
    public static void stop() throws Exception {
        Site.stop();
    }

    private static String day(LocalDate d) {
        // Month and day are not zero-padded, matching the form the calendar's links use.
        return d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
    }

    /** The class of the month cell of that day (the first grid holds this month). */
    private static String monthCell(String page, LocalDate d) {
        // find() stops at the first cell that links to that day, and \w+ captures its class; the
        // result is null when no cell links there.
        Matcher m = Pattern.compile("<td class=\"(\\w+)\"[^>]*main.jsp\\?day=" + day(d) + "'").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void monthShowsOrdersAndMenuDays() throws Exception {
        Site browser = new Site();
        browser.login("novak", "heslo1");
        LocalDate today = LocalDate.now();
        // Selecting the day three ahead lets the asserts tell the selected day (Kal5) from the
        // ordered day two ahead (Kal6) and a plain day (Kal1).
        String page = browser.get("main.jsp?day=" + day(today.plusDays(3)));
        assertTrue(page.contains("Novak Jan, Hlavni jidelna"));
        assertEquals("KalDnes", monthCell(page, today));
        assertEquals("Kal6", monthCell(page, today.plusDays(2)));
        assertEquals("Kal5", monthCell(page, today.plusDays(3)));
        assertEquals("Kal1", monthCell(page, today.plusDays(4)));
        // Yesterday's number must appear as a date cell, unless today is the first of the month
        // and yesterday lies in the previous month.
        assertTrue(page.contains("class=\"KalDatum\">" + today.minusDays(1).getDayOfMonth() + "<") || today.getDayOfMonth() == 1);
    }

    @Test
    public void weekPagesByWeek() throws Exception {
        Site browser = new Site();
        browser.login("novak", "heslo1");
        LocalDate today = LocalDate.now();
        String page = browser.get("week.jsp");
        assertTrue(page.contains("<div class=\"KalDnes\">" + today.getDayOfMonth() + ". "));
        assertTrue(page.contains("<div class=\"Kal6\">" + today.plusDays(2).getDayOfMonth() + ". "));
        assertTrue(page.contains("week.jsp?week=-1") && page.contains("week.jsp?week=1"));
        page = browser.get("week.jsp?week=1");
        LocalDate next = today.plusDays(7);
        assertTrue(page.contains("<div class=\"Kal1\">" + next.getDayOfMonth() + ". " + next.getMonthValue() + ". "));
        assertTrue(page.contains("week.jsp?week=0") && page.contains("week.jsp?week=2"));
    }

    @Test
    public void wrongPasswordStaysOnLogin() throws Exception {
        Site browser = new Site();
        String page = browser.login("novak", "spatne");
        assertTrue(page.contains("Chybne jmeno nebo heslo"));
        // Without a session, main.jsp serves the login form, which is recognised by its password
        // field.
        assertTrue(browser.get("main.jsp").contains("login:password"));
    }
}
