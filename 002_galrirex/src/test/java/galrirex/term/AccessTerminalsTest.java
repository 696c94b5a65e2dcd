/*
 * Tests the access and attendance terminals in two different ways. The Pevi test builds the
 * terminal object from rtr_terminals and feeds it frames directly, then checks the returned
 * result, the segment and the tRequests row. The MarkTime test runs a real router process on a
 * socat-linked serial line and plays the terminal side itself: it waits for a poll, answers with a
 * chip or key frame, and collects the display rows sent back. Each test builds its own database,
 * so neither depends on the other.
 */
package galrirex.term;

import static galrirex.TestSupport.exec;
import static galrirex.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import galrirex.TestSupport;

/** Attendance (MarkTime, type 100) and access (Pevi, type 1024) terminals. */
public class AccessTerminalsTest {

    @Test
    public void peviWritesRequestForKnownChipOnly() throws Exception {
        String db = "galrirex_pevi";
        TestSupport.freshDatabase(db);
        // The terminal is set up at address 17 with type 1024 and mode 2, and exactly one chip is
        // known.
        exec(db, "INSERT INTO rtr_setting (checkJidelnicek) VALUES (1)",
                "INSERT INTO rtr_terminals (Adress, Type, Mode) VALUES (17, 1024, 2)",
                "INSERT INTO tChips (ChipNumber) VALUES ('0a0b0c0d')");
        TerminalCommonInterface pevi = TestSupport.terminals(db).get(0);
        // A known chip gives result 1 and segment 8, and writes one request row: the chip, type
        // 02, reader side 81, and a date within the last minute (shown as 1).
        assertEquals(1, TestSupport.feed(pevi, 1, "0a0b0c0d", 0x81));
        assertEquals(8, pevi.getSegment());
        assertEquals("0a0b0c0d 02 81 1", value(db,
                "SELECT CONCAT_WS(' ', ChipNumber, Type, Reader, Date > NOW() - INTERVAL 1 MINUTE) FROM tRequests"));

        // An unknown chip gives result 0 and segment 14, and the request table still holds only
        // the one earlier row.
        assertEquals(0, TestSupport.feed(pevi, 1, "0b000000", 0x81));
        assertEquals(14, pevi.getSegment());
        assertEquals("1", value(db, "SELECT COUNT(*) FROM tRequests"));

        // With the chip table renamed, the lookup fails, but feed still returns 0 instead of
        // throwing.
        exec(db, "RENAME TABLE tChips TO tChips_lost");
        assertEquals(0, TestSupport.feed(pevi, 1, "0a0b0c0d", 0x81));
    }

    /**
     * Through the router on the line: its attendance database is read from databaseMarktime.xml.
     * The keys show the direction and the pass type; the chip, stored in upper case, the name.
     */
    @Test
    public void markTimeShowsKeysAndNameAndWritesPassOfKnownChip() throws Exception {
        String db = "galrirex_marktime";
        TestSupport.freshDatabase(db);
        exec(db, "INSERT INTO rtr_setting (checkJidelnicek) VALUES (1)",
                "INSERT INTO rtr_terminals (Adress, Type) VALUES (17, 100)",
                "INSERT INTO rtr_buttons (terminal_id, button, meal_id) VALUES (1, 11, 3)");
        Path dir = TestSupport.routerDir(db);
        // AUTO_SERVER lets this connection and the router process open the same H2 file at the
        // same time. MSSQLServer mode accepts the attendance SQL, such as getdate().
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + dir + "/marktime;MODE=MSSQLServer;AUTO_SERVER=TRUE", "sa", "");
                Statement s = c.createStatement()) {
            s.execute("RUNSCRIPT FROM '../stubs/marktime.sql'");
            s.execute("INSERT INTO j03user (j03Name, j03chipcode) VALUES ('Novak Jan', 'AABBCCDD')");
            s.execute("INSERT INTO zw_types (type_id, typeText) VALUES (3, 'Sluzebni cesta')");

            // socat joins the router's device to the file this test reads and writes, which makes
            // the test the terminal end of the line.
            Process socat = TestSupport.line("/dev/ttyS83", "/tmp/ttyS83-terminals");
            Process router = TestSupport.router(dir, "/dev/ttyS83", "/dev/ttyS83");
            try (InputStream in = new FileInputStream("/tmp/ttyS83-terminals");
                    OutputStream out = new FileOutputStream("/tmp/ttyS83-terminals")) {
                // Each event is a chip hex, a reader side hex and an expected display row, whose
                // first character is the row letter. With side 01 the first chip byte is a key
                // code, as with 01 and 0a. With side 81 it is a chip read.
                for (String[] event : new String[][] {{"01000000", "01", "1>>\u00a0Prichod"},
                        {"0a000000", "01", "2Sluzebni cesta"}, {"0b000000", "81", "1Cip nenalezen"},
                        {"aabbccdd", "81", "1Novak Jan"}}) {
                    List<String> rows = rows(in, out, event[0], Integer.parseInt(event[1], 16));
                    assertTrue(rows + "", rows.contains(event[2]));
                }
                // Exactly one pass should exist: the known chip's, written in lower case as sent,
                // with inOut 1, type 3 from key 0a, user 1, and written under 60 seconds ago. The
                // unknown chip wrote nothing.
                ResultSet rs = s.executeQuery("SELECT inOut, type_id, chipCode, user_id, "
                        + "DATEDIFF(SECOND, date, getdate()) < 60 FROM zw_commes");
                assertEquals(true, rs.next());
                assertEquals("1 3 aabbccdd 1 TRUE", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getString(3) + " "
                        + rs.getInt(4) + " " + String.valueOf(rs.getBoolean(5)).toUpperCase());
                assertEquals(false, rs.next());

                // a pass that can't be written is answered as an error
                s.execute("ALTER TABLE zw_commes RENAME TO zw_commes_lost");
                List<String> rows = rows(in, out, "aabbccdd", 0x81);
                assertTrue(rows + "", rows.contains("1Chyba dat"));
            } finally {
                // This runs in finally so that a failed assertion does not leave the router
                // process holding the line for later runs.
                router.destroyForcibly();
                socat.destroy();
            }
        }
    }

    /** Answers terminal 17's next poll with the frame and returns the display rows sent before the answer. */
    private static List<String> rows(InputStream in, OutputStream out, String chip, int side) throws Exception {
        // Waits up to 20 s for a "U" poll of address 17, because the router reads an answer only
        // right after polling.
        assertNotNull(TestSupport.frame(in, 17, "U", 20000));
        out.write(TestSupport.terminalFrame(1, chip, side, 17));
        out.flush();
        List<String> rows = new ArrayList<String>();
        // Frames are read until the "I" answer frame ends the exchange. Only "E" frames carry
        // display rows.
        for (byte[] f = TestSupport.frame(in, 17, "", 10000); f[2] != 'I'; f = TestSupport.frame(in, 17, "", 10000)) {
            if (f[2] == 'E') {
                rows.add((char) f[3] + new String(f, 4, f.length - 6, "ISO-8859-1").trim());
            }
        }
        return rows;
    }
}
