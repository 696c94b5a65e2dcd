/*
 * Renders a two-month calendar as HTML from a JSP tag: the current month and then the next, each
 * laid out Monday first in rows of seven cells. doStartTag opens a small heading table and leaves
 * a bold cell open, so the tag body is written inside that cell. doEndTag must then close that
 * cell before it draws the calendar grid. For each real day, doEndTag counts approved meals at the
 * user's vydejna and that user's orders, then picks the cell's CSS class and click target from
 * those counts, the day request parameter and today's date. The fields currMonth and currYear are
 * reset from the clock at the start of doEndTag and are advanced when the second month is drawn.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.functions.DateFunction;
import cz.tortalin.zw.icant.functions.SecurityFunction;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;
import javax.sql.DataSource;

public class dbCalendarMonthTag extends TagSupport {

    int action = 0;
    /**
     * These are set from the clock on each doEndTag call. currMonth is 0-based as in Calendar, and
     * it moves forward together with currYear when the second month starts.
     */
    int currYear = 0;
    int currMonth = 0;
    int currDay = 0;
    /**
     * Written as the width of every grid cell and also as the height of day cells.
     */
    String boxSize = "40";

    /**
     * Writes the start of the heading table and returns EVAL_BODY_INCLUDE, so the tag body lands
     * inside the open bold cell; doEndTag relies on that cell still being open.
     */
    public int doStartTag() throws JspTagException {

        try {
            JspWriter out = pageContext.getOut();

            out.print("<table border='0' celpadding='2' cellspacing='2'>");
            out.print("<tr>");
            out.print("<td align='right' valign='middle'></td>");
            out.print("<td align='center' valign='middle'><b>");

            return (TagSupport.EVAL_BODY_INCLUDE);
        } catch (IOException ex) {
            throw new JspTagException("Error: neni mozne zapsat kalendar do JSP");
        }
    }

    /**
     * Looks up the DataSource through JNDI, draws both months and returns EVAL_PAGE. The result
     * set, statement, connection and naming context are closed in the finally block, whether
     * drawing succeeds or throws.
     */
    public int doEndTag()
            throws JspTagException {

        // Deklarace databazovych promennych
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        Statement stm = null;
        ResultSet rs = null;

        try {
            JspWriter out = pageContext.getOut();
            // Inicializace pripojeni k databazi
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            stm = con.createStatement();

            // Promenne slouzici k uchovavani kalendarnich dat
            Calendar c = Calendar.getInstance();
            Calendar cal = Calendar.getInstance();
            // Nastaveni aktualniho mesice, ne jehoz zaklade se budou zobrazovat kalendare
            currMonth = c.get(Calendar.MONTH);
            currYear = c.get(Calendar.YEAR);
            currDay = c.get(Calendar.DAY_OF_MONTH);

            // cal walks the months being shown and starts at day 1 of the current month, while c
            // keeps today for the highlight checks.
            cal.set(currYear, currMonth, 1);

            // Closes the bold cell that doStartTag left open, so this output only forms valid
            // markup after doStartTag has run.
            out.print("</b></td>");
            out.print("<td align='left' valign='middle'></td>");


            out.print("</tr>");


            out.print("</table>");

            // tabulka ktera bude zobrazovat 2 mesice - aktualni a nasledujici
            out.print("<table cellpadding=\"2\" cellspacing=\"2\" border=\"2\">");
            out.print("<tr>");
            // The header columns run Monday to Sunday, and the blank-cell offset computed below
            // has to match this order.
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">Po</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">Út</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">St</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">Čt</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">Pá</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">So</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">Ne</td>");
            out.print("</tr>");

            // count holds the Calendar weekday of the current column, starting at MONDAY (2) for
            // the first column. Cells stay blank while count is below the weekday of the month's
            // first day.
            int count = Calendar.MONDAY;
            int dispDay = 1;
            // This is 1 while the current month is drawn and 2 for the next month, and today is
            // highlighted only while it is 1.
            int numberOfMonthDisplaying = 1;
            String calendarHref = "";
            String calendarEndHref = "";
            String calendarPage = "";
            String documentLocation = "";
            HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
            HttpSession session = req.getSession();

            // Poslany datum ze vstrancky
            String sday = req.getParameter("day");


            // The session must hold a SecurityFunction under this key, because its user bean
            // supplies the vydejna and the user id used in both queries.
            SecurityFunction sf = (SecurityFunction) session.getAttribute("SecurityFunction");

            DateFunction df = new DateFunction();
            // zobrazena budou 2 mesice
            for (int v = 1; v < 3; v++) {
                // Sunday is weekday 1 in Calendar but sits in the last column, so count starts at
                // -5: the values -5 through 0 are below 1 and give six blanks, and count reaches 1
                // in the seventh column. Any other first day starts at MONDAY (2) and gets
                // DAY_OF_WEEK - 2 blanks, for example two for a Wednesday (4).
                if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    count = -5;
                } else {
                    count = Calendar.MONDAY;
                }
                out.print("<tr><td colspan=\"7\" nowrap class=\"KalZahlavi\">" + getMonthName(cal.get(Calendar.MONTH)) + "</td></tr>");

                // Vygenerovani tabulky kalendare
                for (int w = 1; w < 7; w++) {
                    out.print("<tr>");

                    for (int d = 1; d < 8; d++) {
                        // Writes the leading blanks. After the first date, count keeps growing
                        // with each cell, so this branch is not taken again in the same month.
                        if (count < cal.get(Calendar.DAY_OF_WEEK)) {
                            out.print("<td width=\"" + boxSize + "\" height=\"" + boxSize + "\" valign=\"top\" align=\"center\">&nbsp;</td>");
                            count++;
                        } else if (!df.isDate(currMonth + 1, dispDay, currYear)) {
                            if (w < 6) // blank unused days
                            {
                                out.print("<td width=\"" + boxSize + "\" height=\"" + boxSize + "\" valign=\"top\" align=\"center\">&nbsp;</td>");
                            }
                        } else {
                            String todayColor;
                            // Jestlize probiha vypis aktualniho dne, pak je potreba jej
                            // odlisit od ostatnich
                            if ((dispDay == c.get(Calendar.DAY_OF_MONTH)) && (c.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) && (c.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) && (numberOfMonthDisplaying == 1)) {
                                todayColor = "KalDnes";
                            } else {
                                todayColor = "KalDatum";
                            }

                            // pocet jidel v danem dni jsou vydavana podle vydejny
                            // ke ktere je zakaznik priirazen
                            String sql = "SELECT COUNT(*) as pocetJidel FROM jidlo WHERE schvaleno = 1 AND id_misto = " + sf.getUserBean().getVydejna() + " AND datum='" + df.toDate(currMonth + 1, dispDay, currYear) + "'";
                            rs = stm.executeQuery(sql);
                            // COUNT(*) always returns a single row, so this branch runs for every
                            // real day.
                            if (rs.next()) {
                                // Pokud existuji jidla v danem dni
                                if (rs.getInt("pocetJidel") > 0) {
                                    // A day with meals gets a click target that carries the day as
                                    // the day parameter; only documentLocation is written into the
                                    // cell.
                                    calendarPage = "main.jsp?day=" + df.toDate(currMonth + 1, dispDay, currYear);
                                    calendarHref = "<a href=\"" + calendarPage + "\">";
                                    calendarEndHref = "</a>";

                                    documentLocation = "onClick=\"document.location='" + calendarPage + "'\"";

                                    // Pokud existuji objednavky pro daneho zakaznika a den
                                    sql = "SELECT count(*) as pocetObjednavek FROM tobjednavky WHERE datum='" + df.toDate(currMonth + 1, dispDay, currYear) + "' AND kusu > 0 AND tobjednavky.Platne >= 0 AND Stravnik_Id = " + sf.getUserBean().getId() + "";
                                    // This query runs on the same Statement, which under JDBC
                                    // closes rs, so rs must not be read after this point.
                                    ResultSet rs1 = stm.executeQuery(sql);
                                    // Any order for this user with kusu above zero and Platne not
                                    // negative gives the day Kal6; otherwise the day gets Kal1.
                                    if (rs1.next() && rs1.getInt("pocetObjednavek") > 0) {
                                        todayColor = "Kal6";
                                    } else {
                                        todayColor = "Kal1";
                                    }
                                } else {
                                    // These variables live across the whole loop, so a day without
                                    // meals has to clear the target left by an earlier day.
                                    calendarPage = "";
                                    calendarHref = "";
                                    calendarEndHref = "";
                                    documentLocation = "";
                                }


                                // The selected day is matched as year-month-day text without zero
                                // padding, so a day parameter with leading zeros does not match.
                                // The today check after this runs last, so today's class wins over
                                // both the selected-day class and the order classes.
                                if ((currYear + "-" + (currMonth + 1) + "-" + dispDay).equals(sday)) {
                                    todayColor = "Kal5";
                                }

                                // Jestlize probiha vypis aktualniho dne, pak je potreba jej
                                // odlisit od ostatnich
                                if ((dispDay == c.get(Calendar.DAY_OF_MONTH)) && (c.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) && (c.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) && (numberOfMonthDisplaying == 1)) {
                                    todayColor = "KalDnes";
                                }
                            }
                            rs.close();

                            // The cell carries an onClick only when documentLocation is set. count
                            // and dispDay advance only for real days.
                            out.print("<td class=\"" + todayColor + "\" width=\"" + boxSize + "\" align=\"center\" height=\"" + boxSize + "\" valign=\"middle\" " + documentLocation + "><div class=\"" + todayColor + "\">" + dispDay + "</div></td>");
                            count++;
                            dispDay++;
                        }
                    } // konec tabulky pozadovaneho kalendare

                    out.print("</tr>");
                }
                // V dalsi iteraci cyklu uz bude zobrazovano jiny mesic
                dispDay = 1;

                // Moves to the next month and wraps December to January: currMonth 11 becomes 0
                // and currYear grows by one.
                if (currMonth < Calendar.DECEMBER) {
                    currMonth = currMonth + 1;
                } else {
                    currMonth = Calendar.JANUARY;
                    currYear = currYear + 1;
                }
                // cal is reset to day 1 of the new month so the next pass reads its first weekday
                // and its name. count is recomputed anyway at the top of the loop.
                cal.set(currYear, currMonth, 1);

                count = Calendar.MONDAY;
                numberOfMonthDisplaying = 2;
            } // Zacyklenikalendare do tak dlouho dokud nejsou zanazeny
            // zobrazovaycí dva kalendare
            out.print("</table>");

            return (TagSupport.EVAL_PAGE);

            // Vyjimky ktere se mohou vyskytnout
        } catch (IOException ex) {
            throw new JspTagException("Error: neni mozne zapsat kalendar do JSP");
        } catch (SQLException e) {
            throw new JspTagException("Error: neni mozne pracovat s databazi" + e);
        } catch (NamingException ex) {
            throw new JspTagException("Error: neni mozne vyuzivat autentizaci uzivatelu" + ex);
        } finally {
            // Zavreni conecti k databizi, pokud nebyly zavreny v try
            if (rs != null) {
                // Errors during cleanup are swallowed so they cannot replace the result or the
                // exception from the try block.
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (stm != null) {
                try {
                    stm.close();
                } catch (SQLException ignore) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }
            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }
    
            rs = null;
            stm = null;
            ds = null;
            cntx = null;
            init_con = null;
        }
    }

    /**
     * Maps a 0-based Calendar month to its Czech name; any value outside 0 to 11 gives Neznámý.
     */
    private String getMonthName(int month) {
        switch (month) {
            case 0:
                return "Leden";
            case 1:
                return "Únor";
            case 2:
                return "Březen";
            case 3:
                return "Duben";
            case 4:
                return "Květen";
            case 5:
                return "Červen";
            case 6:
                return "Červenec";
            case 7:
                return "Srpen";
            case 8:
                return "Září";
            case 9:
                return "Říjen";
            case 10:
                return "Listopad";
            case 11:
                return "Prosinec";
            default:
                return "Neznámý";
        }
    }
}
