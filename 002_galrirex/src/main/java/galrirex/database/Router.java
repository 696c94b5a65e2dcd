/*
 * Loads the terminals registered for one instance number from the rtr_terminals table and turns
 * each row into a terminal object chosen by its Type column. The DBManager given to the
 * constructor supplies the statement, while the connection itself stays with that manager and is
 * not closed here. The constructor only stores its arguments, and getTerminalAdresses does all the
 * work in one pass, after which the Router drops its manager reference, so each instance serves a
 * single lookup.
 */
package galrirex.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import galrirex.term.TerminalClasical;
import galrirex.term.TerminalCommonInterface;
import galrirex.term.TerminalDochazkaMarkTime;
import galrirex.term.TerminalInformacni;
import galrirex.term.TerminalMinutka;
import galrirex.term.TerminalObjednavka;
import galrirex.term.TerminalPevi;
import galrirex.term.TerminalVydej;

public class Router {

    static Logger logger = Logger.getLogger(Router.class);
    private DBManager dbmanager;
    /**
     * Used as the only filter in the terminal query, so a Router sees just the rows of its own
     * instance.
     */
    private int instanceNumber;
    /**
     * resetAfter and volume are not used here; they are passed unchanged into every terminal
     * constructor below.
     */
    private int resetAfter;
    private String volume;

    public Router(DBManager db, int instanceNumber, int resetAfter, String volume) {

        this.dbmanager = db;
        this.instanceNumber = instanceNumber;
        this.resetAfter = resetAfter;
        this.volume = volume;
    }

    /**
     * Metoda pro vytazeni vsech terminalu ze zadaneho pohoni (rtr) z databaze
     * @return seznam vsech dostupnych terminalu
     */
    public List<TerminalCommonInterface> getTerminalAdresses() {

        List<TerminalCommonInterface> adresses = new ArrayList<TerminalCommonInterface>();
        Statement stm = this.dbmanager.getStatement();
        ResultSet rs;
        try {
            // The instance number is an int, so appending it gives a plain numeric filter, e.g. 2
            // yields "... WHERE instanceNumber = 2 ORDER BY Adress", and the returned list follows
            // ascending address.
            rs = stm.executeQuery(new StringBuilder()
                .append("SELECT * FROM rtr_terminals WHERE instanceNumber = ")
                .append(this.instanceNumber)
                .append(" ")
                .append("ORDER BY Adress").toString());
            // Puts the cursor ahead of the first row so that next() then visits each row once in
            // address order.
            rs.beforeFirst();
            while(rs.next()) {
                logger.debug("Pridavam terminal s adresou: " + rs.getString("adress"));
                // Rows whose Type is none of 1, 2, 3, 4, 5, 100 or 1024 fall through the switch
                // and are left out of the list; only the debug line above records them.
                switch(rs.getInt("Type")) {
                    case 1: adresses.add(new TerminalVydej(rs.getInt("adress"), rs.getInt("Type"),
                                                                rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), 
                                                                this.resetAfter, this.volume)); break;

                    case 2 : adresses.add(new TerminalClasical(rs.getInt("adress"), rs.getInt("Type"), 
                                                                rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), 
                                                                this.resetAfter, this.volume)); break;

                    case 3 : adresses.add(new TerminalInformacni(rs.getInt("adress"), rs.getInt("Type"),
                                                                rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"),
                                                                this.resetAfter, this.volume)); break;

                    case 4 : adresses.add(new TerminalMinutka(rs.getInt("adress"), rs.getInt("Type"),
                                                                rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"),
                                                                this.resetAfter, this.volume)); break;

                    case 5 : adresses.add(new TerminalObjednavka(rs.getInt("adress"), rs.getInt("Type"),
                                                                rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"),
                                                                this.resetAfter, this.volume)); break;
                    
                    case 100 : adresses.add(new TerminalDochazkaMarkTime(rs.getInt("adress"), rs.getInt("Type"),
                                                                rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"),
                                                                this.resetAfter, this.volume)); break;
                    // Type 1024 is the only case that also reads the Mode column, passed between
                    // place_id and ID.
                    case 1024 : adresses.add(new TerminalPevi(rs.getInt("adress"), rs.getInt("Type"),
                                                                rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"),
                                                                rs.getInt("ID"), this.resetAfter, this.volume)); break;
                }
            }
            rs.close();
        }catch (SQLException ex) {
            // On a query or read failure the error is logged and the list built so far is still
            // returned, so it may be empty or partial; rs.close above is skipped then.
            logger.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
        }
        finally{
            rs = null;
            // With the manager cleared, a later call on this Router fails at getStatement with a
            // NullPointerException, so create a new Router for each lookup.
            this.dbmanager = null;
            try {
                // Close errors are swallowed so they cannot replace the returned list.
                stm.close();
            } catch (SQLException e) {

            }
            stm = null;
        }

        return adresses;
    }
}
