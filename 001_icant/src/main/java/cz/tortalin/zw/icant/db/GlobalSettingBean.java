/*
 * Exposes the router's global settings as boolean properties for the web pages. The constructor
 * builds a DBManager on the container's data source and hands it to GlobalSetting's constructor.
 * It then reads usePlatne from the newest rtr_setting row and disposes of that manager. The
 * is-getters only rename the superclass's get-getters for property access.
 */
package cz.tortalin.zw.icant.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

import cz.tortalin.zw.icant.functions.SecurityFunction;
import galrirex.comm.GlobalSetting;
import galrirex.database.DBManager;

/**
 * The router's global settings (rtr_setting) for the web session (session bean
 * "globalSettingBean"), read through the container's data source; usePlatne is the web part's own.
 */
public class GlobalSettingBean extends GlobalSetting {

    private boolean usePlatne;

    public GlobalSettingBean() throws NamingException, SQLException {
        this(new DBManager(SecurityFunction.dataSource()));
    }

    private GlobalSettingBean(DBManager db) throws SQLException {
        super(db);
        try (Statement stm = db.getStatement();
                ResultSet rs = stm.executeQuery("SELECT usePlatne FROM rtr_setting ORDER BY ID DESC LIMIT 1")) {
            // With no rows in rtr_setting, rs.next() is false and usePlatne stays false; otherwise
            // the row with the highest ID decides.
            usePlatne = rs.next() && rs.getBoolean("usePlatne");
        } finally {
            // Runs after super(db) and the query, and also when the query throws.
            db.dispose();
        }
    }

    public boolean isOnlyOneMessPerMeal() {
        return getOnlyOneMessPerMeal();
    }

    public boolean isOnlyOneMessPerDay() {
        return getOnlyOneMessPerDay();
    }

    public boolean isWeekends() {
        return getSaturdaySunday();
    }

    public boolean isUseDonation() {
        return getUseDonation();
    }

    public boolean isUsePlatne() {
        return usePlatne;
    }
}
