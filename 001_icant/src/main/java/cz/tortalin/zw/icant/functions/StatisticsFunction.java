/*
 * Appends one row per site operation to tstatistiky, stamped with the database server's current
 * date and time. The operation code is the caller's number from the list in the class comment.
 */
package cz.tortalin.zw.icant.functions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Counts the site's operations: 1 order, 2 cancel, 3 +1, 4 -1, 5 exchange. */
public class StatisticsFunction {

    private static final Log LOGGER = LogFactory.getLog(StatisticsFunction.class);

    public static void insertStatistics(int operation) {
        try (Connection con = SecurityFunction.dataSource().getConnection();
                PreparedStatement pstm = con.prepareStatement(
                        "INSERT INTO tstatistiky (Operace, Datum, Cas) VALUES (?, CURDATE(), CURTIME())")) {
            pstm.setInt(1, operation);
            pstm.execute();
        } catch (NamingException | SQLException e) {
            // A failed insert is only logged, so the user's operation itself is not undone or
            // reported.
            LOGGER.error("Nepovedlo se zapsat statistiku operace " + operation, e);
        }
    }
}
