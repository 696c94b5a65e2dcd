/*
 * Renders a one-week strip as an HTML table from a JSP tag, starting at today shifted by whole
 * weeks through the week request parameter. Arrow links on either side lead to the previous and
 * next week. All output and database work happen in doEndTag, which writes a header of seven
 * weekday names starting from the first shown day and then one row of dated cells. For each day it
 * counts approved meals at the user's vydejna and checks for that user's orders, then chooses the
 * cell's CSS class and click target from those results, the day parameter and today's date.
 * getWeekDayName turns Calendar weekday numbers, including those pushed past Saturday, into Czech
 * names.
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

/**
 * Tag slouzi k vypisu tydenniho kalendare
 */
public class dbCalendarWeekTag extends TagSupport {

    int action = 0;
    private String column;

    /**
     * Writes nothing itself, so with EVAL_BODY_INCLUDE the tag body appears before the table that
     * doEndTag writes.
     */
    public int doStartTag()
            throws JspTagException {
        return (TagSupport.EVAL_BODY_INCLUDE);
    }

    /**
     * Looks up the DataSource through JNDI, writes the whole table and returns EVAL_PAGE. The
     * result set, statement, connection and naming context are closed in the finally block.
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
            // Nastaveni aktualniho tydne, ne jehoz zaklade se budou zobrazovat kalendare
            HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
            HttpSession session = req.getSession();
            // The session must hold a SecurityFunction under this key, because its user bean
            // supplies the vydejna and the user id for the queries.
            SecurityFunction sf = (SecurityFunction) session.getAttribute("SecurityFunction");
            // Pruchozi parametr vzniklý listovnáim troudu
            String sweek = req.getParameter("week");
            String sday = req.getParameter("day");

            Calendar c = Calendar.getInstance();
            Calendar cal = Calendar.getInstance();

            int week = 0;

            // Without the week parameter the offset is 0, which shows seven days from today. The
            // offset is applied as week * 7 days, so week = -2 moves cal 14 days back and keeps
            // the weekday. A non-numeric value makes parseInt throw NumberFormatException, which
            // none of the catch blocks handle.
            if (sweek != null) {
                // Cislo tydne vzadu nebo vpred - tahlo sesipu ci podle operace
                week = Integer.parseInt(sweek);
            }
            // Nastaveni dne v nasl. nebo predchozim tydnu, dle parametru week
            cal.add(Calendar.DAY_OF_MONTH, week * 7);

            out.print("<table cellpadding=\"2\" cellspacing=\"2\" border=\"2\" width=\"100%\">");

            out.print("<tr>");
            // The arrow cells span both rows and link to week - 1 and week + 1, so paging is
            // relative to the current offset and the day parameter is not carried along.
            out.print("<td align=\"center\" width=\"1%\" nowrap rowspan=\"2\">"
                    + "<a href=\"week.jsp?week=" + (week - 1) + "\">"
                    + "<img src=\"img/l-arrow.gif\" alt=\"<<\" border=\"0\"/>"
                    + "</a></td>");

            // Dni v tydnu se budou zobrazovat od dne ve kterem se vybrany den vyskytuje
            // a cal.get() pak inkrementuje tento den, tim jsou zobrazenu dny podle vybreaneho
            // dne nikoliv pevne v tydnu
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(Calendar.DAY_OF_WEEK)) + "</td>");
            // Header names start from cal's weekday rather than Monday. Adding 1 to 6 can go past
            // SATURDAY (7), and getWeekDayName folds such values back with % 7.
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(Calendar.DAY_OF_WEEK) + 1) + "</td>");
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(Calendar.DAY_OF_WEEK) + 2) + "</td>");
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(Calendar.DAY_OF_WEEK) + 3) + "</td>");
            out.print("<td align=\"center\" width=\"12%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(Calendar.DAY_OF_WEEK) + 4) + "</td>");
            out.print("<td align=\"center\" width=\"12%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(Calendar.DAY_OF_WEEK) + 5) + "</td>");
            out.print("<td align=\"center\" width=\"12%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(Calendar.DAY_OF_WEEK) + 6) + "</td>");

            out.print("<td align=\"center\" width=\"1%\" nowrap rowspan=\"2\">"
                    + "<a href=\"week.jsp?week=" + (week + 1) + "\">"
                    + "<img src=\"img/r-arrow.gif\" alt=\">>\" border=\"0\"/>"
                    + "</a></td>");

            out.print("</tr>");

            String calendarHref = "";
            String calendarEndHref = "";
            String calendarPage = "";
            String documentLocation = "";
            DateFunction df = new DateFunction();

            out.print("<tr>");

            // Each pass handles cal's date and then moves cal one day forward, even when no cell
            // is written, so cal ends seven days later.
            for (int d = 0; d < 7; d++) {
                // A cell is written only when df.isDate accepts the 1-based month, the day and the
                // year; otherwise the row gets fewer than seven cells.
                if (df.isDate(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR))) {
                    String todayColor;

                    // Jestlize probiha vypis aktualniho dne, pak je potreba jej
                    // odlisit od ostatnich
                    if (cal.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH) && c.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && c.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
                        todayColor = "KalDnes";
                    } else {
                        todayColor = "KalDatum";
                    }

                    String sql = "SELECT COUNT(*) as pocetJidel FROM jidlo WHERE schvaleno = 1 AND id_misto = " + sf.getUserBean().getVydejna() + " AND datum='" + df.toDate(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR)) + "'";
                    rs = stm.executeQuery(sql);

                    // The click target keeps the current week offset and adds the day, so clicking
                    // reloads the same week with that day selected. It is cleared below when the
                    // day has no meals.
                    calendarPage = "week.jsp?week=" + week + "&day=" + df.toDate(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR));
                    calendarHref = "<a href=\"" + calendarPage + "\">";
                    calendarEndHref = "</a>";

                    documentLocation = "onClick=\"document.location='" + calendarPage + "'\"";

                    // COUNT(*) yields exactly one row, so this test only guards the read.
                    if (rs.next()) {
                        if (rs.getInt("pocetJidel") > 0) {
                            // Runs on the same Statement, which under JDBC closes rs, so rs is not
                            // read afterwards. Whether any matching order row exists, rather than
                            // a count, decides between Kal6 and Kal1.
                            sql = "SELECT * FROM tobjednavky WHERE datum='" + df.toDate(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR)) + "' AND kusu > 0 AND tobjednavky.Platne >= 0 AND Stravnik_Id = " + sf.getUserBean().getId() + "";
                            ResultSet rs1 = stm.executeQuery(sql);

                            // Pokud je nalezen alespon jeden positivni zaznam
                            if (rs1.next()) {
                                todayColor = "Kal6";
                            } else {
                                todayColor = "Kal1";
                            }
                        } else {
                            calendarPage = "";
                            calendarHref = "";
                            calendarEndHref = "";
                            documentLocation = "";
                        }
                    }

                    // The day parameter is compared as unpadded year-month-day text, and a null
                    // parameter skips the check. The today check that follows runs last, so
                    // today's class wins over this one.
                    if (sday != null) {
                        if ((cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH)).equals(sday)) {
                            todayColor = "Kal5";
                        }
                    }

                    // Jestlize probiha vypis aktualniho dne, pak je potreba jej
                    // odlisit od ostatnich
                    if (cal.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH) && c.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && c.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
                        todayColor = "KalDnes";
                    }

                    rs.close();

                    // Each cell shows day, month and year without zero padding, separated by a dot
                    // and a space. The onClick appears only when the day has meals.
                    out.print(
                            "<td class=\"" + todayColor + "\" align=\"center\" valign=\"middle\" " + documentLocation + ">"
                            + "<div class=\"" + todayColor + "\">"
                            + "" + cal.get(Calendar.DAY_OF_MONTH)
                            + ". "
                            + (cal.get(Calendar.MONTH) + 1)
                            + ". "
                            + cal.get(Calendar.YEAR) + "</div></td>"
                            );
                }
                // V dalsi iteraci cyklu uz bude zobrazovano jiny den
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            out.print("</tr>");
            out.print("</table>");
            return (TagSupport.EVAL_PAGE);
        } catch (IOException ex) {
            throw new JspTagException("Error: neni mozne zapsat kalendar do JSP");
        } catch (SQLException e) {
            throw new JspTagException("Error: neni mozne pracovat s databazi" + e);
        } catch (NamingException ex) {
            throw new JspTagException("Error: neni mozne vyuzivat autentizaci uzivatelu" + ex);
        }  finally {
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
     * Folds any weekday number, including the 8 to 13 the header can pass, with % 7. Saturday (7)
     * becomes 0, while Sunday (1) through Friday (6) keep their values; for example Thursday (5)
     * plus 3 is 8, which gives 1, Sunday.
     */
    private String getWeekDayName(int weekDay) {
        // Zbytek po deleni chodi 7 > max zobrazenych dni v tydnu
        weekDay = weekDay % 7;

        switch (weekDay) {
            case 0:
                return "Sobota";
            case 1:
                return "Neděle";
            case 2:
                return "Pondělí";
            case 3:
                return "Úterý";
            case 4:
                return "Středa";
            case 5:
                return "Čtvrtek";
            case 6:
                return "Pátek";
            case 7:
                return "Sobota";
            default:
                return "Neznámý: " + weekDay;
        }
    }

    /**
     * Bean accessors through which the JSP container can set the column attribute on the tag.
     */
    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }
}
