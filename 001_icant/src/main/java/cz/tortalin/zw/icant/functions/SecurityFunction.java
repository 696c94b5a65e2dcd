/*
 * Logs a diner in from the login form. loginAction matches the login and password against
 * tstravnicistat joined with the diner's tstravnici row valid today. It copies the first matching
 * row into the UserBean set through setUserBean and redirects to main. dataSource is the JNDI
 * lookup the other web classes use to open their own connections.
 */
package cz.tortalin.zw.icant.functions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import cz.tortalin.zw.icant.db.UserBean;

/** Login of a diner (session bean "SecurityFunction"); the calendars read the diner from it. */
public class SecurityFunction {

    private static final Log LOGGER = LogFactory.getLog(SecurityFunction.class);

    private UserBean userBean;
    private String login;
    private String password;

    /** The container's data source of the canteen database. */
    public static DataSource dataSource() throws NamingException {
        // Each call does a new JNDI lookup; callers open and close their connections from the
        // returned source.
        return (DataSource) new InitialContext().lookup("java:comp/env/jdbc/CustomersDB");
    }

    /** Fills the session's diner from a valid diner of that name and password; else stays on the page. */
    public String loginAction() {
        // A tstravnici row counts only when PlatnostOd is today or earlier and PlatnostDo is today
        // or later, NULL or the zero date, so a diner whose validity ended yesterday is refused
        // like a wrong password.
        try (Connection con = dataSource().getConnection();
                PreparedStatement pstm = con.prepareStatement("SELECT s.Stravnik_Id, s.StravnikJmeno, "
                        + "s.StravnikPrijmeni, s.StravnikLoginName, t.Kategorie_Id, t.SimulaceKr, t.LimitKr, "
                        + "t.Vydejna_Id, v.VydejnaTxt, t.SpecialniPravidlo, t.StravnikGSM, t.StravnikEMail "
                        + "FROM tstravnicistat s JOIN tstravnici t ON t.Stravnik_Id = s.Stravnik_Id "
                        + "LEFT JOIN tvydejny v ON v.Vydejna_Id = t.Vydejna_Id "
                        + "WHERE s.StravnikLoginName = ? AND s.StravnikPassword = ? AND t.PlatnostOd <= CURDATE() "
                        + "AND (t.PlatnostDo >= CURDATE() OR t.PlatnostDo IS NULL OR t.PlatnostDo = '0000-00-00')")) {
            pstm.setString(1, login);
            pstm.setString(2, password);
            try (ResultSet rs = pstm.executeQuery()) {
                // Only the first row is used if the join yields several.
                if (rs.next()) {
                    // The login time is formatted in the server's default time zone as yyyy-MM-dd
                    // HH:mm:ss.
                    userBean.setDiner(rs.getInt("Stravnik_Id"), rs.getString("StravnikJmeno"),
                            rs.getString("StravnikPrijmeni"), rs.getInt("Kategorie_Id"), rs.getBoolean("SimulaceKr"),
                            rs.getDouble("LimitKr"), rs.getInt("Vydejna_Id"), rs.getString("VydejnaTxt"),
                            rs.getInt("SpecialniPravidlo"), rs.getString("StravnikLoginName"),
                            rs.getString("StravnikGSM"), rs.getString("StravnikEMail"),
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    // The password is cleared only after a success; after a failure it stays in
                    // the bean.
                    password = null;
                    // the session's settings bean, which UserController reads from the session
                    FacesContext fc = FacesContext.getCurrentInstance();
                    // Evaluating the expression makes JSF create the session's GlobalSettingBean
                    // now, so its constructor's queries run at login; the returned value is
                    // discarded.
                    fc.getApplication().evaluateExpressionGet(fc, "#{globalSettingBean}", Object.class);
                    // faces-redirect makes the browser load main with a GET, so a reload does not
                    // post the login form again.
                    return "main?faces-redirect=true";
                }
            }
        } catch (NamingException | SQLException e) {
            LOGGER.error("Chyba pri prihlaseni " + login, e);
        }
        // Reached both when no row matches and after a database error, so both show the same
        // message.
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Chybne jmeno nebo heslo"));
        return null;
    }

    public UserBean getUserBean() {
        return userBean;
    }

    public void setUserBean(UserBean userBean) {
        this.userBean = userBean;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
