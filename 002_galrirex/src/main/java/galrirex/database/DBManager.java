package galrirex.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Trida pro snadnejsi praci s databazi
 *
 */
public class DBManager {

    static Logger logger = Logger.getLogger(DBManager.class);

    /**
     * connection handler
     */
    private Connection conn = null;

    /**
     * Konstruktor, ktery nacte nastaveni pripojeni k databazi z vychoziho souboru.
     */
    public DBManager(){
        // The path is relative, so java.io.File resolves it against the working directory. Started
        // from another directory, the file is not found.
        useDBManager("src/galrirex/setting/database.xml");
    }

    /**
     * Reads the connection settings from the given XML file. See useDBManager for what happens
     * when that fails.
     */
    public DBManager(String filename){
        useDBManager(filename);
    }

    /**
     * Takes one connection from the data source. On failure the original SQLException is logged
     * and rethrown, and no connection is kept.
     */
    public DBManager(DataSource source) throws SQLException{
        try {
            conn = source.getConnection();
        } catch (SQLException exc) {
            logger.error("Could not connect");
            dispose();
            throw exc;
        }
    }

    /**
     * Expects root/database/driver, connectionString, userName and password. Checked exceptions at
     * each step are logged rather than thrown, so a bad file or an unreachable server leaves no
     * usable connection and shows up only when conn is first used.
     */
    public void useDBManager(String filename){

        SAXReader tableReader = new SAXReader(false);
        tableReader.setIgnoreComments(true);
        tableReader.setStripWhitespaceText(true);
        // externi entity v konfiguraci se nenacitaji
        try {
            // If the parser does not know one of these features, a warning is logged and the file
            // is still read with the parser's defaults.
            tableReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            tableReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            tableReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException ex) {
            logger.warn("Nebylo mozne vypnout externi entity", ex);
        }
        Document tableXML = null;
        File tableFile = new File(filename);
        // If the file can't be read these stay empty, so the driver lookup and the connection
        // below fail and are only logged.
        String driver = "";
        String connectionString = "";
        String userName = "";
        String password = "";
        try{
            logger.info("Kontroluji nastaveni databaze");

            tableXML = tableReader.read(tableFile);
            driver = tableXML.getRootElement().element("database").element("driver").getText();
            connectionString = tableXML.getRootElement().element("database").element("connectionString").getText();
            userName = tableXML.getRootElement().element("database").element("userName").getText();
            password = tableXML.getRootElement().element("database").element("password").getText();
        } catch (DocumentException ex) {
            logger.error("Nebylo mozne nacist nastaveni databaze ",ex);
        }

        try {

            // Loads the configured JDBC driver class so that it registers with DriverManager. A
            // missing class is only logged and the connection is still attempted, which can
            // succeed with a driver that registers itself.
            Class.forName(driver);
        } catch(ClassNotFoundException exc) {

            logger.error("Could not find mysql driver", exc);
        }

        try {
            conn = DriverManager.getConnection(connectionString,userName,password);
            logger.info("Spojeni uspesne vytvoreno");
        } catch (SQLException exc) {
            logger.error("Nepodarilo se vytvorit spojeni s databazi");
            // Logs the message, the SQLSTATE and the vendor error code, one per line.
            logger.error(new StringBuilder().append("Message: ").append(exc.getMessage()).append("\n")
                    .append("SQL state: ").append(exc.getSQLState()).append("\n")
                    .append("Error code: ").append(exc.getErrorCode()).toString());

            // Closes any connection still held from an earlier call.
            dispose();
        }finally{
            // Drops the references to the settings, including the password, however the attempt
            // ended.
            tableXML = null;
            driver = null;
            connectionString = null;
            tableFile = null;
            tableReader = null;
            userName = null;
            password = null;
        }
    }

    /**
     * Returns null, after a fatal log entry, when no statement can be created, so callers must
     * check for it. The caller owns the statement and closes it.
     */
    public Statement getStatement(){

        try {
            return conn.createStatement();
        } catch (SQLException e) {
            logger.fatal("Nebylo mozne vratit statement",e);
            return null;
        }
    }

    /**
     * Metoda, ktera provede select dotaz a vrati jeho vysledek.
     *
     * @param query sql prikaz
     * @return vysledek dotazu
     * @exception SQLException databazova vyjimka
     */
    @Deprecated
    public ResultSet getSelectResult(String query) throws SQLException{

        Statement stm = conn.createStatement();
        // This is MySQL syntax that sets the connection character set before the query. It runs on
        // the same statement, which closes with the returned result set, or here when the query
        // fails.
        stm.closeOnCompletion();
        try {
            stm.execute("SET NAMES 'utf8'");
            ResultSet result = stm.executeQuery(query);
            return result;
        } catch (SQLException e) {
            stm.close();
            throw e;
        }

    }

    /**
     * Metoda, ktera provede select dotaz a vrati jeho vysledek, ktery lze upravovat.
     *
     * @param query sql prikaz
     * @return upravitelny vysledek dotazu
     * @exception SQLException databazova vyjimka
     */
    @Deprecated
    public ResultSet getUpdatableSelectResult(String query) throws SQLException{

        // Scroll-sensitive and updatable, so callers can move freely and write through the result
        // set. A driver without that support may hand back a weaker type with a warning.
        Statement stm = conn.createStatement(
                            ResultSet.TYPE_SCROLL_SENSITIVE,
                            ResultSet.CONCUR_UPDATABLE);
        // closes with the returned result set, or here when the query fails
        stm.closeOnCompletion();
        try {
            stm.execute("SET NAMES 'utf8'");
            ResultSet result = stm.executeQuery(query);
            return result;
        } catch (SQLException e) {
            stm.close();
            throw e;
        }
    }
    
    /**
     * Metoda ktera provadi update databaze
     *
     * @param query sql prikaz
     * @return vraci pocet uspesne provedenych updatu
     * @exception SQLException databazova vyjimka
     */
    @Deprecated
    public int doUpdate(String query) throws SQLException{

        Statement stm = conn.createStatement();
        try {
            return stm.executeUpdate(query);
        } finally {
            stm.close();
        }
    }
    
    /**
     * Metoda, ktera do databaze posila dotazy na pridani udaju. Rozdil oproti metode doUpdate je, ze tato metoda pouziva
     * PrepareStatement.
     *
     * @param query sql prikaz
     * @param params parametry
     * @return vraci pocet uspesne provedenych updatu
     * @exception SQLException databazova vyjimka
     */
    @Deprecated
    public int doPreparedStatement(String query, List<SQLParam> params) throws SQLException {

        // Binds params in list order. Type names must match exactly, including case, and char and
        // string both bind as text. An unknown type throws SQLException before anything executes.
        // A malformed number throws NumberFormatException from the SQLParam getter.
        PreparedStatement pstm = conn.prepareStatement(query);
        try {
            int paramIndex =0;
            for(SQLParam actualParam: params){

                // Incremented before use because JDBC parameter indexes start at 1.
                paramIndex ++;
                String base = actualParam.getDataType();

                if(0 == base.compareTo("boolean")){

                    pstm.setBoolean(paramIndex,actualParam.getBooleanValue());
                }else if (0 == base.compareTo("byte")){

                    pstm.setByte(paramIndex,actualParam.getByteValue());
                }else if (0 == base.compareTo("char")){

                    pstm.setString(paramIndex,actualParam.getStringValue());
                }else if (0 == base.compareTo("short")){

                    pstm.setShort(paramIndex,actualParam.getShortValue());
                }else if (0 == base.compareTo("int")){

                    pstm.setInt(paramIndex,actualParam.getIntValue());
                }else if (0 == base.compareTo("long")){

                    pstm.setLong(paramIndex,actualParam.getLongValue());
                }else if (0 == base.compareTo("float")){

                    pstm.setFloat(paramIndex,actualParam.getFloatValue());
                }else if (0 == base.compareTo("double")){

                    pstm.setDouble(paramIndex,actualParam.getDoubleValue());
                }else if (0 == base.compareTo("string")){

                    pstm.setString(paramIndex,actualParam.getStringValue());
                }else{

                    throw new SQLException("Chybny typ promenne" + actualParam.getDataType());
                }
                base = null;
            }

            return pstm.executeUpdate();
        } finally {
            pstm.close();
        }
    }

    /**
     * Metoda, ktera se stara o korektni ukonceni prace s databazi.
     */
    public void dispose(){

        // Returns immediately when no connection was ever opened. Close errors are only logged,
        // and conn keeps its reference after closing.
        if (conn == null) {
            return;
        }
        try {
            conn.close();
        } catch (SQLException exc) {
            logger.error("Could not close connection", exc);
        }
    }

}
