/*
 * End-to-end tests that start galrirex.Main as its own JVM and check what it writes back. In the
 * two line tests, TestSupport builds a fresh database and a router folder, then socat links a pty
 * pair. The test reads and writes the terminals' end the way a terminal would. Both processes are
 * killed in finally, so each pty link is released before another test uses it.
 */
package galrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MainTest {

    @Test
    public void routerPollsTerminal17OverTheLine() throws Exception {
        TestSupport.freshDatabase("galrirex_main");
        TestSupport.exec("galrirex_main", "INSERT INTO rtr_terminals (Adress, Type, place_id) VALUES (17, 1, 1)");
        Process socat = TestSupport.line("/dev/ttyS81", "/tmp/ttyS81-terminals");
        Process router = TestSupport.router(TestSupport.routerDir("galrirex_main"), "/dev/ttyS81", "/dev/ttyS81");
        try (InputStream in = new FileInputStream("/tmp/ttyS81-terminals")) {
            // Waits up to 20 seconds for a frame to address 17 whose order text starts with "U".
            byte[] poll = TestSupport.frame(in, 17, "U", 20000);
            assertNotNull("no poll for address 17", poll);
            assertEquals(5, poll.length);
            assertEquals(0, poll[3]);
            // The checksum is the low byte of the sum of the first four bytes. Masking with 0xff
            // is needed because Java bytes are signed.
            assertEquals(TestSupport.crc(poll, 4), poll[4] & 0xff);
        } finally {
            router.destroyForcibly();
            socat.destroy();
        }
    }

    @Test
    public void chipFrameIsAnsweredWithBeeps() throws Exception {
        TestSupport.dinersDatabase("galrirex_line");
        TestSupport.exec("galrirex_line", "INSERT INTO rtr_terminals (Adress, Type, place_id) VALUES (17, 1, 1)",
                "INSERT INTO rtr_meals (meal_id, terminal_id, moreBeep) VALUES (1, 1, 3)",
                "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id) VALUES (1, 1, CURDATE(), 1)");
        Process socat = TestSupport.line("/dev/ttyS82", "/tmp/ttyS82-terminals");
        Process router = TestSupport.router(TestSupport.routerDir("galrirex_line"), "/dev/ttyS82", "/dev/ttyS82");
        try (InputStream in = new FileInputStream("/tmp/ttyS82-terminals");
                OutputStream out = new FileOutputStream("/tmp/ttyS82-terminals")) {
            assertNotNull(TestSupport.frame(in, 17, "U", 20000));
            // Chip 0a0b0c0d from reader side 0x81 of terminal 17, sent only after a poll has
            // arrived.
            out.write(TestSupport.terminalFrame(1, "0a0b0c0d", 0x81, 17));
            out.flush();
            byte[] answer = TestSupport.frame(in, 17, "I", 10000);
            assertNotNull("no answer frame", answer);
            assertEquals(18, answer.length);
            assertEquals(1, answer[4]); // segment: course number
            for (int beep = 0; beep < 5; beep++) {
                // Beep slots sit at bytes 7, 9, 11, 13 and 15. The first three hold 0x82 because
                // moreBeep is 3 for this meal; the last two stay zero.
                assertEquals(beep < 3 ? (byte) 0x82 : 0, answer[7 + 2 * beep]);
            }
            assertEquals(TestSupport.crc(answer, 17), answer[17] & 0xff);
            // VydanoKusu rising to 1 shows the order was counted as served.
            assertEquals("1", TestSupport.value("galrirex_line", "SELECT VydanoKusu FROM tobjednavky"));
        } finally {
            router.destroyForcibly();
            socat.destroy();
        }
    }

    @Test
    public void versionAndHelpPrintAndExit() throws Exception {
        Path dir = TestSupport.routerDir("galrirex_main");
        Process version = TestSupport.router(dir, "/dev/ttyS81", "-v");
        assertTrue(version.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, version.exitValue());
        assertTrue(new String(Files.readAllBytes(dir.resolve("router.log"))).contains("ve verzi G1.4.13"));

        // The same folder is reused, and redirectOutput truncates router.log, so the next check
        // sees only the help output.
        Process help = TestSupport.router(dir, "/dev/ttyS81", "-h");
        assertTrue(help.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, help.exitValue());
        assertTrue(new String(Files.readAllBytes(dir.resolve("router.log"))).contains("--setvol=[0-9]"));
    }
}
