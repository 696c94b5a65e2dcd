/*
 * Recomputes subsidies from the settings page: the action selects each distinct diner and date in
 * tobjednavky from today on and hands every pair to Donation.rewritePrices.
 */
package cz.tortalin.zw.icant.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import cz.tortalin.zw.icant.functions.Donation;
import cz.tortalin.zw.icant.functions.SecurityFunction;

/** Service actions of the settings page. */
public class serviceController {

    private static final Log LOGGER = LogFactory.getLog(serviceController.class);

    /** Recomputes the subsidy split of every diner and day with orders from today on; stays on the page. */
    public String prepocetDotaciAction() {
        Donation don = new Donation();
        try (Connection con = SecurityFunction.dataSource().getConnection();
                Statement stm = con.createStatement();
                ResultSet rs = stm.executeQuery("SELECT DISTINCT Stravnik_Id, Datum FROM tobjednavky WHERE Datum >= CURDATE()")) {
            while (rs.next()) {
                // A pair that rewritePrices reports as failed is only logged, and the loop goes on
                // with the rest.
                if (!don.rewritePrices(rs.getInt("Stravnik_Id"), rs.getString("Datum"))) {
                    LOGGER.error("Nepovedlo se prepocitat dotace strID: " + rs.getInt("Stravnik_Id") + " den: " + rs.getString("Datum"));
                }
            }
        } catch (NamingException | SQLException e) {
            LOGGER.error("Chyba pri prepoctu dotaci", e);
        }
        // Returning null keeps JSF on the same view; a lookup or query error is logged, not shown
        // to the user.
        return null;
    }
}
