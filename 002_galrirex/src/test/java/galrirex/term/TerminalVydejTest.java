/*
 * Tests the issue terminal (type 1, address 17) and the info terminal (type 3, address 18), both
 * at place 1. The setup gives diner 1 one portion of course 1 for today, issuable at terminal 1
 * with moreBeep 2. TestSupport.terminals returns them in insertion order, which is why index 0 is
 * the issue terminal and index 1 the info terminal. issued() reads that one order back as "issued
 * count, first issue today, last time set".
 */
package galrirex.term;

import static galrirex.TestSupport.exec;
import static galrirex.TestSupport.feed;
import static galrirex.TestSupport.row;
import static galrirex.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import galrirex.TestSupport;

/** Meal issue (type 1) and info (type 3) terminals, made by Router as MainPort makes them. */
public class TerminalVydejTest {

    private static final String DB = "galrirex_vydej";
    private static final int CHIP = 0x81;

    @Before
    public void data() throws Exception {
        TestSupport.dinersDatabase(DB);
        exec(DB, "INSERT INTO rtr_terminals (Adress, Type, place_id) VALUES (17, 1, 1), (18, 3, 1)",
                "INSERT INTO rtr_meals (meal_id, terminal_id, moreBeep) VALUES (1, 1, 2)",
                "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES (1, 1, CURDATE(), 1, 1)");
    }

    private String issued() throws Exception {
        return value(DB, "SELECT CONCAT_WS(' ', VydanoKusu, VydejPrvniDatum = CURDATE(), VydejPosledniCas IS NOT NULL) "
                + "FROM tobjednavky WHERE Objednavka_Id = 1");
    }

    @Test
    public void issuesTheOrderedMeal() throws Exception {
        TerminalCommonInterface vydej = TestSupport.terminals(DB).get(0);
        // Issuing returns 1, beeps twice as moreBeep asks, uses segment 1, and shows the name, the
        // credit of 150.0 and the course in rows 1 to 3.
        assertEquals(1, feed(vydej, 1, "0a0b0c0d", CHIP));
        assertEquals("1 1 1", issued());
        assertEquals(2, vydej.getMealBeep());
        assertEquals(1, vydej.getSegment());
        assertEquals("Novak Jan", row(vydej, 1));
        assertEquals("150.0", row(vydej, 2));
        assertTrue(row(vydej, 3).contains("Obed 1"));
    }

    @Test
    public void refusesWhatCannotBeIssued() throws Exception {
        TerminalCommonInterface vydej = TestSupport.terminals(DB).get(0);
        feed(vydej, 1, "0a0b0c0d", CHIP);
        // A second read the same day is refused as already issued, and the count stays at 1.
        assertEquals(0, feed(vydej, 1, "0a0b0c0d", CHIP));
        assertTrue(row(vydej, 3).contains("Uz vydano"));
        assertEquals("1 1 1", issued());

        // valid until today: found, but has no order
        assertEquals(0, feed(vydej, 1, "0a0b0c0e", CHIP));
        assertTrue(row(vydej, 3).contains("NEOBJEDNANO"));

        // This order is for course 2, which rtr_meals does not list for terminal 1. It is refused
        // as belonging to another terminal and is left unissued.
        exec(DB, "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES (2, 1, CURDATE(), 2, 1)");
        assertEquals(0, feed(vydej, 1, "0a0b0c0e", CHIP));
        assertTrue(row(vydej, 3).contains("Jiny terminal"));
        assertEquals("0", value(DB, "SELECT VydanoKusu FROM tobjednavky WHERE Stravnik_Id = 2"));

        for (String unknown : new String[] {"0b000000", "0a0b0c0f"}) {
            assertEquals(0, feed(vydej, 1, unknown, CHIP));
            // For an unknown chip, row 1 echoes the chip number and row 3 says the chip was not
            // found.
            assertTrue(row(vydej, 1).contains(unknown));
            assertTrue(row(vydej, 3).contains("Cip nenalezen"));
        }
    }

    @Test
    public void infoTerminalShowsOrderAndIssuesNothing() throws Exception {
        TerminalCommonInterface info = TestSupport.terminals(DB).get(1);
        assertEquals(1, feed(info, 1, "0a0b0c0d", CHIP));
        assertTrue(row(info, 3).contains("Obed 1"));
        assertEquals("150.0", row(info, 2));
        // The info terminal shows the order and the credit but issues nothing, so VydanoKusu stays
        // 0.
        assertEquals("0", value(DB, "SELECT VydanoKusu FROM tobjednavky"));
    }

    /** The diner's own newest closing balance counts, whoever closed later. */
    @Test
    public void creditAddsTheDinersOwnClosing() throws Exception {
        // Diner 1's newest closing is 20, from two days ago. Diner 2's later closing of 40 is
        // ignored, so the credit is 150 + 20 = 170.0.
        exec(DB, "INSERT INTO tuzaverka (Stravnik_Id, DatumUzaverky, ZustatekKontaUz) VALUES "
                + "(1, CURDATE() - INTERVAL 3 DAY, 10), (1, CURDATE() - INTERVAL 2 DAY, 20), (2, CURDATE() - INTERVAL 1 DAY, 40)");
        TerminalCommonInterface info = TestSupport.terminals(DB).get(1);
        feed(info, 1, "0a0b0c0d", CHIP);
        assertEquals("170.0", row(info, 2));
    }

    @Test
    public void portionCountsAndClear() throws Exception {
        // There are two display rows for meal 1, one with showrest 1 and one with showrest 0, and
        // the order has 3 ordered and 1 issued.
        exec(DB, "INSERT INTO rtr_messes (terminal_id, meal_id, showrest, showposition) VALUES (1, 1, 1, 1), (1, 1, 0, 3)",
                "UPDATE tobjednavky SET Kusu = 3, VydanoKusu = 1");
        TerminalCommonInterface vydej = TestSupport.terminals(DB).get(0);
        assertEquals(-2, feed(vydej, 1, "7a000000", CHIP));
        // Row 4 starts with 2, the remaining 3 − 1, and row 5 starts with 1, the issued count.
        // Chip 7a000000 only refreshes the display and returns -2.
        assertEquals("0002000000000000", row(vydej, 4));
        assertEquals("0001000000000000", row(vydej, 5));
        assertTrue(vydej.getDisplay().getClear());

        // The clear flag is reset here, so the next check shows that 7b000000 sets it again.
        vydej.getDisplay().setClear(false);
        assertEquals(-2, feed(vydej, 1, "7b000000", CHIP));
        assertTrue(vydej.getDisplay().getClear());

        exec(DB, "UPDATE rtr_setting SET runMesses = 1");
        vydej = TestSupport.terminals(DB).get(0);
        assertEquals(1, feed(vydej, 1, "0a0b0c0d", CHIP));
        assertEquals("0002000000000000", row(vydej, 4)); // read before the issue is written
        assertEquals(-2, feed(vydej, 1, "43000000", CHIP));
        // After the issue, 2 of 3 are issued, so the refreshed remainder is 1.
        assertEquals("0001000000000000", row(vydej, 4));
    }

    @Test
    public void watchStampAndRepeatedFrame() throws Exception {
        exec(DB, "UPDATE rtr_setting SET watchTerminals = 1");
        List<TerminalCommonInterface> terminals = TestSupport.terminals(DB);
        TerminalCommonInterface vydej = terminals.get(0);
        feed(vydej, 1, "0a0b0c0d", CHIP);
        // Only the terminal that received a frame gets a watchStamp. Terminal 18 stays NULL.
        assertNotNull(value(DB, "SELECT watchStamp FROM rtr_terminals WHERE Adress = 17"));
        assertEquals(null, value(DB, "SELECT watchStamp FROM rtr_terminals WHERE Adress = 18"));

        // A first byte of 51 marks a repeated frame. It returns -4 and does not issue a second
        // portion.
        assertEquals(-4, feed(vydej, 51, "0a0b0c0d", CHIP));
        assertEquals("1 1 1", issued());
    }
}
