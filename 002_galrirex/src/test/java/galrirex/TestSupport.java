package galrirex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import galrirex.comm.GlobalSetting;
import galrirex.database.DBManager;
import galrirex.database.Router;
import galrirex.term.TerminalCommonInterface;

/** Test databases made from db/schema.sql, router folders pointing at them, and the serial line. */
public class TestSupport {

    public static final String URL = "jdbc:mariadb://localhost:3306/";

    /** Drops and creates the database from the schema; the developer's database stays alone. */
    public static void freshDatabase(String name) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + name);
            s.execute("CREATE DATABASE " + name);
            s.execute("USE " + name);
            String schema = new String(Files.readAllBytes(Paths.get("../db/schema.sql")), "UTF-8");
            for (String statement : schema.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!statement.isBlank()) {
                    s.execute(statement);
                }
            }
        }
    }

    /** The schema and the diners of src/test/resources/diners.sql. */
    public static void dinersDatabase(String name) throws Exception {
        freshDatabase(name);
        exec(name, new String(Files.readAllBytes(Paths.get("../002_galrirex/src/test/resources/diners.sql")), "UTF-8")
                .replaceAll("(?m)^--.*$", "").split(";\\s*\n"));
    }

    /** The terminals of instance 1 as MainPort joins them: one DBManager and GlobalSetting for all. */
    public static List<TerminalCommonInterface> terminals(String db) throws IOException {
        DBManager manager = manager(db);
        List<TerminalCommonInterface> terminals = new Router(manager, 1, 20, "-1").getTerminalAdresses();
        GlobalSetting gs = new GlobalSetting(manager);
        for (TerminalCommonInterface t : terminals) {
            t.setDBManager(manager);
            t.setGlobalSetting(gs);
            t.initialize();
            t.setPrinter(false, "/dev/lp0");
        }
        return terminals;
    }

    /** A terminal frame for the router, as MainPort hands it on: reader side set, 30-byte buffer. */
    public static int feed(TerminalCommonInterface t, int first, String chip, int side) {
        t.setStrReader(String.format("%02x", side));
        return t.doAction(Arrays.copyOf(terminalFrame(first, chip, side, t.getAdress()), 30));
    }

    /** [first][0A][H][4 chip bytes][reader side][terminal address][crc] */
    public static byte[] terminalFrame(int first, String chip, int side, int address) {
        byte[] f = new byte[10];
        f[0] = (byte) first;
        f[1] = 10;
        f[2] = 'H';
        for (int i = 0; i < 4; i++) {
            f[3 + i] = (byte) Integer.parseInt(chip.substring(2 * i, 2 * i + 2), 16);
        }
        f[7] = (byte) side;
        f[8] = (byte) address;
        f[9] = (byte) crc(f, 9);
        return f;
    }

    /** Display row i without its leading row digit and padding, or null. */
    public static String row(TerminalCommonInterface t, int i) {
        String r = t.getDisplay().getEXPosition(i);
        return r == null ? null : r.substring(1).trim();
    }

    public static void exec(String db, String... sql) throws SQLException {
        try (Connection c = DriverManager.getConnection(URL + db, "root", ""); Statement s = c.createStatement()) {
            for (String q : sql) {
                s.execute(q);
            }
        }
    }

    /** The first column of the first row, or null. */
    public static String value(String db, String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection(URL + db, "root", "");
                Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** A settings file of database.xml's shape pointing at the database. */
    public static String settings(Path dir, String file, String db) throws IOException {
        Path p = dir.resolve(file);
        String xml = new String(Files.readAllBytes(Paths.get("src/galrirex/setting/database.xml")), "UTF-8");
        Files.write(p, xml.replaceAll("localhost:3306/\\w+", "localhost:3306/" + db).getBytes("UTF-8"));
        return p.toString();
    }

    public static DBManager manager(String db) throws IOException {
        return new DBManager(settings(Files.createTempDirectory("db"), "database.xml", db));
    }

    /** A working folder for the router: the real settings, database.xml pointing at db. */
    public static Path routerDir(String db) throws IOException {
        Path dir = Files.createTempDirectory("router");
        Path setting = Files.createDirectories(dir.resolve("src/galrirex/setting"));
        for (String f : new String[] {"log4j.xml", "conf.xml"}) {
            Files.copy(Paths.get("src/galrirex/setting", f), setting.resolve(f));
        }
        settings(setting, "database.xml", db);
        String xml = new String(Files.readAllBytes(Paths.get("src/galrirex/setting/databaseMarktime.xml")), "UTF-8");
        Files.write(setting.resolve("databaseMarktime.xml"), xml.replace("./marktime", dir + "/marktime").getBytes("UTF-8"));
        return dir;
    }

    /** Starts galrirex.Main as a user does, from dir, on the given port. */
    public static Process router(Path dir, String port, String... args) throws IOException {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dgnu.io.rxtx.SerialPorts=" + port, "-cp", System.getProperty("java.class.path"), "galrirex.Main"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("router.log").toFile()).start();
    }

    /** A socat pty pair: the router's end at port, the terminals' end returned. */
    public static Process line(String port, String terminals) throws Exception {
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
                "pty,raw,echo=0,link=" + terminals).start();
        for (int i = 0; i < 50 && !(new File(port).exists() && new File(terminals).exists()); i++) {
            Thread.sleep(100);
        }
        return socat;
    }

    /** Reads frames from the terminals' end until one addressed to address with the order text. */
    public static byte[] frame(InputStream in, int address, String order, long millis) throws IOException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            int a = in.read();
            int length = in.read();
            byte[] f = new byte[Math.max(length, 2)];
            f[0] = (byte) a;
            f[1] = (byte) length;
            for (int i = 2; i < length; ) {
                i += in.read(f, i, length - i);
            }
            if (a == address && new String(f, 2, Math.min(order.length(), f.length - 2), "ISO-8859-1").equals(order)) {
                return f;
            }
        }
        return null;
    }

    public static int crc(byte[] f, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += f[i] & 0xff;
        }
        return sum & 0xff;
    }
}
