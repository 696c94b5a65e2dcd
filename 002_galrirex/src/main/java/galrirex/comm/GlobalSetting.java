/*
 * Loads program-wide switches once, at construction, from the newest row of the rtr_setting table,
 * and exposes them through getters. The constructor borrows a Statement from DBManager and reads
 * each flag column in its own try block, so a missing column only falls back to a default. It logs
 * the values and closes the statement whatever the outcome. After construction only the
 * terminal-watching flag can change, through its setter.
 */
package galrirex.comm;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import galrirex.database.DBManager;

/*
 * Definice globálního nastavení programu
 */
public class GlobalSetting
{
    /**
     * Filled by the constructor. If the query returns no row, every flag keeps Java's default
     * false rather than the per-column fallbacks.
     */
    private boolean checkJidelnicek;
    private boolean saturday_sunday;
    private boolean onlyOneMessPerDay;
    private boolean onlyOneMessPerMeal;
    private boolean useDonation;
    private boolean runMesses;
    private boolean useRelations;
    private boolean watchTerminals;
    
    /**
     * Static, so all instances share one logger.
     */
    static Logger logger = Logger.getLogger(GlobalSetting.class);
    /**
     * Supplies the Statement used by the constructor. It is kept afterwards, but the getters do
     * not use it.
     */
    private DBManager dbmanager;
    
    /*
     * Vytvoři cíl třídy, konstruktor
     * @param db je databázový manager obsahující připojení k DB
     */
    public GlobalSetting(DBManager db)
    {
        dbmanager = db;
        
        
        ResultSet rs = null;
        // The Statement obtained here is closed in the finally block on both the success and the
        // error path.
        Statement stm = dbmanager.getStatement();
        try
        {
            // Sorting by ID descending with LIMIT 1 selects the row with the highest ID, so the
            // loop body runs at most once.
            String query = "SELECT * FROM rtr_setting ORDER BY ID DESC LIMIT 1";
            
            rs = stm.executeQuery(query);
            rs.beforeFirst();
            while (rs.next())
                {
                try
                {
                    // A missing or unreadable column throws SQLException, which is caught per
                    // flag. The flag then takes its fallback (true for checkJidelnicek and
                    // saturday_sunday, false for the rest) without affecting the others.
                    this.checkJidelnicek = rs.getBoolean("checkJidelnicek");
                }
                catch (SQLException e)
                {
                    logger.warn("Nebylo nalezeno chceckJidelnicek. Nastavuji na true.");
                    this.checkJidelnicek = true;
                }
                
                try
                {
                    this.saturday_sunday = rs.getBoolean("saturday_sunday");
                }
                catch (SQLException e)
                {
                    logger.warn("Nebylo nalezeno saturday_sunday. Nastavuji na true.");
                    this.saturday_sunday = true;
                }
                
                try
                {
                    this.onlyOneMessPerDay = rs.getBoolean("onlyOneMessPerDay");
                }
                catch (SQLException e)
                {
                    logger.warn("Nebylo nalezeno onlyOneMessPerDay. Nastavuji na false.");
                    this.onlyOneMessPerDay = false;
                }
                
                try
                {
                    this.onlyOneMessPerMeal = rs.getBoolean("onlyOneMessPerMeal");
                }
                catch (SQLException e)
                {
                    logger.warn("Nebylo nalezeno onlyOneMessPerMeal. Nastavuji na false.");
                    this.onlyOneMessPerMeal = false;
                }
                try
                {
                    this.useDonation = rs.getBoolean("useDonation");
                }
                catch (SQLException e)
                {
                    logger.warn("Nebylo nalezeno useDonation. Nastavuji na false.");
                    this.useDonation = false;
                }
                
                try
                {
                    this.useRelations = rs.getBoolean("useRelations");
                }
                catch (SQLException e)
                {
                    logger.warn("Nebylo nalezeno useRelations. Nastavuji na false.");
                    this.useRelations = false;
                }
                
                try
                {
                    this.runMesses = rs.getBoolean("runMesses");
                }
                catch (SQLException e)
                {
                    logger.warn("Nebylo nalezeno runMesses. Nastavuji na false.");
                    this.runMesses = false;
                }
                
                try
                {
                    this.watchTerminals = rs.getBoolean("watchTerminals");
                }
                catch (SQLException e)
                {
                    logger.warn("Nebylo nalezeno watchTerminals. Nastavuji na false.");
                    this.watchTerminals = false;
                }
                
                // Výpis
                logger.info("------------------ Program setting ------------------");
                // Runs only when a row was found. With an empty table nothing is logged.
                logger.info("Kontrolovat schvaleny jidelnicek -- " + getCheckJidelnicek());
                logger.info("Povoleny jidla o vikendech -- " + getSaturdaySunday());
                logger.info("Jen jedno jidlo denne -- " + getOnlyOneMessPerDay());
                logger.info("Pouzivat dotace -- " + getUseDonation());
                logger.info("Pouzivat relace mezi chody -- " + getUseRelations());
                logger.info("Prubezne posilani poctu porci -- " + getRunMesses());
                logger.info("Sledovani dostupnosti terminalu -- " + isWatchTerminals());
                logger.info("-------------------------------------------------------");
            }
            rs.close();
            rs = null;
        }
        catch (SQLException ex)
        {
            // Any SQLException from the query or the cursor ends up here. Flags assigned before
            // the failure keep their values, and the rest stay false.
            logger.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
            rs = null;
        }
        finally
        {
            try
            {
                // A failure while closing is ignored so the constructor still completes.
                stm.close();
            } catch (SQLException e){}
            stm = null;
        }
    }

    /*
     * @return je true pokud se kontroluje schválený jídelníček
     */
    public boolean getCheckJidelnicek()
    {
        // From the checkJidelnicek column, or true when that column is absent.
        return checkJidelnicek;
    }

    /* @return je true pokud lze jíst o sobotách nebo nedělích
     */
    public boolean getSaturdaySunday()
    {
        // From the saturday_sunday column, or true when that column is absent.
        return saturday_sunday;
    }

    /* @return je true pokud je povoleno pouze jedno jídlo denně
     */
    public boolean getOnlyOneMessPerDay()
    {
        // From the onlyOneMessPerDay column, or false when that column is absent.
        return onlyOneMessPerDay;
    }

    /* @return je true pokud je povoleno pouze jedno jídlo z každého druhu (pro všechny druhy = 1 jinak 2 a více)
     */
    public boolean getOnlyOneMessPerMeal()
    {
        // From the onlyOneMessPerMeal column, or false when that column is absent.
        return onlyOneMessPerMeal;
    }

    /* @return je true pokud se používají dotace
     */
    public boolean getUseDonation()
    {
        // From the useDonation column, or false when that column is absent.
        return useDonation;
    }

    /* @return je tru pokud se podporují realace mezi jídly. Jinými slovy definice omezeních a zakezů typu - Kdo první oběd ten musí i druhý
     */
    public boolean getUseRelations()
    {
        // From the useRelations column, or false when that column is absent.
        return useRelations;
    }

    public void setWatchTerminals(boolean watchTerminals) {
        // The only setter in the class. The new value is not written back to the database and not
        // logged.
        this.watchTerminals = watchTerminals;
    }

    public boolean isWatchTerminals() {
        // Holds the watchTerminals column value, false if the column is absent, until
        // setWatchTerminals replaces it.
        return watchTerminals;
    }

    /**
     * @return value of running messes count
     */
    public boolean getRunMesses() {
        // From the runMesses column, or false when that column is absent.
        return runMesses;
    }
    
}
