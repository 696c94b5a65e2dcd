package galrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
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
            byte[] poll = TestSupport.frame(in, 17, "U", 20000);
            assertNotNull("no poll for address 17", poll);
            assertEquals(5, poll.length);
            assertEquals(0, poll[3]);
            assertEquals(TestSupport.crc(poll, 4), poll[4] & 0xff);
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

        Process help = TestSupport.router(dir, "/dev/ttyS81", "-h");
        assertTrue(help.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, help.exitValue());
        assertTrue(new String(Files.readAllBytes(dir.resolve("router.log"))).contains("--setvol=[0-9]"));
    }
}
