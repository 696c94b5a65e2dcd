/*
 * Tests the ordering terminals of types 2, 4 and 5 against the shared diners database. Each test
 * adds terminal 17 with buttons 11→meal 1 and 12→meal 3, gets it from TestSupport.terminals and
 * feeds it frames. A key press is sent as a chip frame whose first byte is the key code and whose
 * side is 01; a chip read uses side 81. orders() then reads diner 1's rows back as "date course
 * count issued", so a whole scenario compares as one string.
 */
package galrirex.term;

import static galrirex.TestSupport.exec;
import static galrirex.TestSupport.feed;
import static galrirex.TestSupport.row;
import static galrirex.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

import org.junit.Before;
import org.junit.Test;

import galrirex.TestSupport;

/** Classic (type 2), minute-meal (type 4) and new (type 5) ordering terminals made by Router. */
public class OrderingTerminalsTest {

    private static final String DB = "galrirex_orders";
    /**
     * CHIP and KEY are the reader side bytes that tell a chip read from a key press.
     */
    private static final int CHIP = 0x81;
    private static final int KEY = 0x01;

    @Before
    public void data() throws Exception {
        TestSupport.dinersDatabase(DB);
    }

    private TerminalCommonInterface terminal(int type) throws Exception {
        exec(DB, "INSERT INTO rtr_terminals (Adress, Type, place_id) VALUES (17, " + type + ", 1)",
                "INSERT INTO rtr_buttons (terminal_id, button, meal_id) VALUES (1, 11, 1), (1, 12, 3)");
        return TestSupport.terminals(DB).get(0);
    }

    private static String key(String code) {
        // Pads a key code to four chip bytes; for example, "0a" becomes "0a000000".
        return code + "000000";
    }

    private String orders() throws Exception {
        // GROUP_CONCAT gives NULL when there are no rows, which is why a full cancel is checked
        // with assertEquals(null, orders()).
        return value(DB, "SELECT GROUP_CONCAT(CONCAT_WS(' ', Datum, Chod_Id, Kusu, VydanoKusu) ORDER BY Datum, Chod_Id "
                + "SEPARATOR ', ') FROM tobjednavky WHERE Stravnik_Id = 1");
    }

    /** The day of next week, the week the classic terminal shows after login. */
    private static LocalDate next(DayOfWeek day) {
        // with(MONDAY) goes to the Monday of the current Monday-to-Sunday week. So on a Sunday,
        // next(MONDAY) is the very next day, and next(SUNDAY) is eight days away.
        return LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(1).with(day);
    }

    @Test
    public void classicOrdersAndCancels() throws Exception {
        TerminalCommonInterface t = terminal(2);
        // Before login a key gives -2, and row 6 asks for a chip.
        assertEquals(-2, feed(t, 1, key("0a"), KEY));
        assertEquals("Priloz cip!!!", row(t, 6));

        // The chip logs the diner in: the name appears in row 8 and the credit, 200.0, in row 7.
        assertEquals(1, feed(t, 1, "0a0b0c0d", CHIP));
        assertEquals("Novak Jan", row(t, 8));
        assertTrue(row(t, 7).contains("200.0"));

        String monday = next(DayOfWeek.MONDAY).toString();
        feed(t, 1, key("0a"), KEY);
        assertEquals(monday + " 1 1 0", orders());
        // Key 1a replaces the Monday order for course 1 with one for course 2, so a single row
        // remains and the credit falls from 200.0 to 160.0.
        feed(t, 1, key("1a"), KEY);
        assertEquals(monday + " 2 1 0", orders());
        assertTrue(row(t, 7).contains("160.0"));
        feed(t, 1, key("01"), KEY);
        assertEquals(null, orders());

        // Key 00 logs out: the result is -2 and the display's logout flag is set.
        assertEquals(-2, feed(t, 1, key("00"), KEY));
        assertTrue(t.getDisplay().getLogout());
    }

    @Test
    public void classicRefusals() throws Exception {
        TerminalCommonInterface t = terminal(2);
        feed(t, 1, "0a0b0c0d", CHIP);
        // Monday's menu is left unapproved, and Tuesday is capped at 1 with that one already taken
        // by diner 2. Keys 0a and 0b are expected to meet these two refusals.
        exec(DB, "UPDATE jidlo SET schvaleno = 0 WHERE Datum = '" + next(DayOfWeek.MONDAY) + "'",
                "UPDATE jidlo SET jidel_max = 1 WHERE Datum = '" + next(DayOfWeek.TUESDAY) + "'",
                "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id) VALUES (2, 1, '"
                        + next(DayOfWeek.TUESDAY) + "', 1)");
        feed(t, 1, key("0a"), KEY);
        assertEquals("Neni jidelnicek", row(t, 8));
        feed(t, 1, key("0b"), KEY);
        assertEquals("Vycerpan limit", row(t, 8));

        // A balance of 30 is too little for an order, so "Neni kredit" is shown.
        exec(DB, "UPDATE tplatby SET Castka = 30 WHERE Stravnik_Id = 1");
        feed(t, 1, key("0c"), KEY);
        assertEquals("Neni kredit", row(t, 8));

        // daysObjednat 30 gives the "Po limitu" refusal for key 0d. Over the whole test no refusal
        // writes an order.
        exec(DB, "UPDATE tplatby SET Castka = 200", "UPDATE rtr_sablony SET daysObjednat = 30");
        feed(t, 1, key("0d"), KEY);
        assertEquals("Po limitu", row(t, 8));
        assertEquals(null, orders());
    }

    @Test
    public void minuteMealOrdersIssuesAndPrints() throws Exception {
        TerminalCommonInterface t = terminal(4);
        File printer = File.createTempFile("lp0", ".txt");
        // The printer is pointed at a temporary file, so the receipt can be read back as text.
        t.setPrinter(true, printer.getPath());
        assertEquals(-2, feed(t, 1, key("0a"), KEY));
        assertTrue(row(t, 3).contains("Obed 1"));
        // On this type, a chip after a course key orders and issues today's portion at once,
        // giving "1 1 1".
        assertEquals(1, feed(t, 1, "0a0b0c0d", CHIP));
        assertEquals(LocalDate.now() + " 1 1 1", orders());
        String receipt = new String(Files.readAllBytes(printer.toPath()));
        // The receipt carries the diner, the course with its count, and a daily sum of 50.0.
        assertTrue(receipt, receipt.contains("Novak Jan 1") && receipt.contains("Obed 1 1 ks")
                && receipt.contains("Denni suma: 50.0 Kc"));

        // a chip alone issues an existing order like the issue terminal
        exec(DB, "INSERT INTO rtr_meals (meal_id, terminal_id) VALUES (3, 1)",
                "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id) VALUES (1, 1, CURDATE(), 3)");
        assertEquals(1, feed(t, 1, "0a0b0c0d", CHIP));
        assertEquals(LocalDate.now() + " 1 1 1, " + LocalDate.now() + " 3 1 1", orders());
    }

    @Test
    public void minuteMealRefusals() throws Exception {
        TerminalCommonInterface t = terminal(4);
        exec(DB, "UPDATE tplatby SET Castka = 30 WHERE Stravnik_Id = 1");
        feed(t, 1, key("0a"), KEY);
        // Refusals on this type return 0, give the reason in row 3 and write no order.
        assertEquals(0, feed(t, 1, "0a0b0c0d", CHIP));
        assertTrue(row(t, 3).contains("Neni kredit"));

        exec(DB, "UPDATE tplatby SET Castka = 200", "UPDATE jidlo SET jidel_max = 0");
        feed(t, 1, key("0a"), KEY);
        assertEquals(0, feed(t, 1, "0a0b0c0d", CHIP));
        assertTrue(row(t, 3).contains("Vycerpan limit"));
        assertEquals(null, orders());
    }

    @Test
    public void newTerminalOrdersAndCancels() throws Exception {
        TerminalCommonInterface t = terminal(5);
        assertEquals(1, feed(t, 1, "0a0b0c0d", CHIP));
        assertEquals("Zvolte den", row(t, 6));
        // nextOrSame means today if today is a Monday, otherwise the coming Monday. This is what
        // the first press of day key 01 selects.
        String monday = LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY)).toString();
        feed(t, 1, key("01"), KEY);
        feed(t, 1, key("0a"), KEY);
        feed(t, 1, key("0a"), KEY);
        // Two presses of 0a make two portions, priced together at 100 Kc.
        assertEquals("100 Kc", row(t, 7));
        // Key 1f confirms the order and key 0f cancels it. Row 6 reports the count either way.
        assertEquals(1, feed(t, 1, key("1f"), KEY));
        assertEquals("Objednano 2ks", row(t, 6));
        assertEquals(monday + " 1 2 0", orders());

        assertEquals(1, feed(t, 1, key("0f"), KEY));
        assertEquals("Zruseno 2ks", row(t, 6));
        assertEquals(null, orders());

        // a repeated day key moves a week on
        feed(t, 1, key("01"), KEY);
        feed(t, 1, key("01"), KEY);
        feed(t, 1, key("0a"), KEY);
        feed(t, 1, key("1f"), KEY);
        assertEquals(LocalDate.parse(monday).plusWeeks(1) + " 1 1 0", orders());

        // A chip read while a diner is logged in logs them out.
        assertEquals(1, feed(t, 1, "0a0b0c0d", CHIP));
        assertTrue(t.getDisplay().getLogout());

        // after a logout by key 00 the next diner's day key is a first press: this week
        feed(t, 1, "0a0b0c0d", CHIP);
        feed(t, 1, key("01"), KEY);
        feed(t, 1, key("00"), KEY);
        feed(t, 1, "0a0b0c0d", CHIP);
        feed(t, 1, key("01"), KEY);
        feed(t, 1, key("0a"), KEY);
        feed(t, 1, key("1f"), KEY);
        // The earlier next-week order stays in place, and the this-week order joins it.
        assertEquals(monday + " 1 1 0, " + LocalDate.parse(monday).plusWeeks(1) + " 1 1 0", orders());
    }

    @Test
    public void newTerminalRefusalsAndRelations() throws Exception {
        TerminalCommonInterface t = terminal(5);
        feed(t, 1, "0a0b0c0d", CHIP);
        // Confirming without a day, and then with a day but no course, gives two different
        // refusals.
        assertEquals(-2, feed(t, 1, key("1f"), KEY));
        assertEquals("Nevybran den", row(t, 6));
        feed(t, 1, key("02"), KEY);
        assertEquals(-2, feed(t, 1, key("1f"), KEY));
        assertEquals("Nevybrano jidlo", row(t, 6));

        exec(DB, "UPDATE tplatby SET Castka = 30 WHERE Stravnik_Id = 1");
        feed(t, 1, key("0a"), KEY);
        assertEquals(-2, feed(t, 1, key("1f"), KEY));
        assertEquals("Neni kredit", row(t, 6));

        exec(DB, "UPDATE tplatby SET Castka = 200", "UPDATE rtr_setting SET useRelations = 1",
                "INSERT INTO rtr_relace (hlavni_chod_id, zavisly_chod_id, automat, chody_cnt) VALUES (1, 3, 1, 1)",
                "UPDATE rtr_sablony SET relace_id = 1 WHERE variant IN (1, 3)");
        // A new terminal is built after the settings change, so the relation rules apply to it.
        t = TestSupport.terminals(DB).get(0);
        feed(t, 1, "0a0b0c0d", CHIP);
        feed(t, 1, key("02"), KEY);
        feed(t, 1, key("0b"), KEY);
        assertEquals(-2, feed(t, 1, key("1f"), KEY));
        // The course chosen by 0b is refused as a dependent course, and nothing is written.
        assertEquals("Zavisly chod", row(t, 6));
        assertEquals(null, orders());

        feed(t, 1, key("0a"), KEY);
        assertEquals(1, feed(t, 1, key("1f"), KEY));
        String tuesday = LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.TUESDAY)).toString();
        // Course 1 brings its automatic dependent, course 3, on the same Tuesday. Cancelling with
        // 0f then removes both rows.
        assertEquals(tuesday + " 1 1 0, " + tuesday + " 3 1 0", orders());
        assertEquals(1, feed(t, 1, key("0f"), KEY));
        assertEquals(null, orders());

        // a course without a template for the day is past its limit
        exec(DB, "DELETE FROM rtr_sablony WHERE variant = 3", "UPDATE rtr_setting SET useRelations = 0");
        t = TestSupport.terminals(DB).get(0);
        feed(t, 1, "0a0b0c0d", CHIP);
        feed(t, 1, key("02"), KEY);
        feed(t, 1, key("0b"), KEY);
        assertEquals(-2, feed(t, 1, key("1f"), KEY));
        // With variant 3's template deleted, that course counts as past its limit.
        assertEquals("Po limitu", row(t, 6));

        // a lost table is answered, not thrown
        exec(DB, "RENAME TABLE tvydejny TO tvydejny_lost");
        // Key 01 still returns 1 after tvydejny is renamed.
        assertEquals(1, feed(t, 1, key("01"), KEY));
    }

    @Test
    public void newTerminalPricesLikeTheSubsidySplit() throws Exception {
        String monday = LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY)).toString();
        // Subsidies are on, with a quota of one portion, a credit of 300 and an existing
        // subsidized Monday portion (KusuC1 1). The asserted values fit 50 Kc within the quota and
        // 70 Kc above it: 300 − 50 − 70 = 180.
        exec(DB, "UPDATE rtr_setting SET useDonation = 1", "UPDATE tcenik SET DotChod = 1, PocetKusuDo = 1",
                "UPDATE tplatby SET Castka = 300", "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, "
                        + "KusuC1, KusuC2) VALUES (1, 1, '" + monday + "', 1, 1, 0)");
        TerminalCommonInterface t = terminal(5);
        feed(t, 1, "0a0b0c0d", CHIP);
        feed(t, 1, key("01"), KEY);
        feed(t, 1, key("0a"), KEY);
        assertEquals("70 Kc", row(t, 7));
        assertEquals(1, feed(t, 1, key("1f"), KEY));
        assertEquals("2 1 1", value(DB, "SELECT CONCAT_WS(' ', Kusu, KusuC1, KusuC2) FROM tobjednavky"));
        assertTrue(row(t, 2), row(t, 2).contains("180.0"));

        // a day without orders: the first portion within the category's quota, the second above it
        feed(t, 1, key("02"), KEY);
        feed(t, 1, key("0a"), KEY);
        feed(t, 1, key("0a"), KEY);
        assertEquals("120 Kc", row(t, 7));
        assertEquals(1, feed(t, 1, key("1f"), KEY));
        // A new day gets one portion within the quota and one above it, 50 + 70 = 120 Kc, so the
        // credit goes from 180 to 60.
        assertEquals("2 1 1", value(DB, "SELECT CONCAT_WS(' ', Kusu, KusuC1, KusuC2) FROM tobjednavky WHERE Datum > '" + monday + "'"));
        assertTrue(row(t, 2), row(t, 2).contains("60.0"));
    }
}
