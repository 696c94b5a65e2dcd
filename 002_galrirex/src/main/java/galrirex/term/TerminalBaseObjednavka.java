/*
 * Provides the ordering operations of a meal terminal by building SQL against the order, course,
 * menu and template tables for a date given as today plus a day offset. The queries use the
 * database manager, settings, logger, place and current user held by the terminal model.
 * orderSpecifiedDay and cancelSpecifiedDay first look up the user's existing order and then
 * update, insert or delete it. When donations are enabled in the global settings, they then call
 * rewritePrices. Each method takes its own statement from the database manager and closes it in a
 * finally block, so no statement or result set outlives a call.
 */
package galrirex.term;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import galrirex.comm.Limit;
import galrirex.database.SQLParam;

public abstract class TerminalBaseObjednavka extends TerminalBaseButton implements TerminalCommonInterface {

    /**
     * Chip code read for this terminal; the class only stores it through the two accessors below.
     */
    private String chipReadedForObjednavkaTerminal;


    
    protected void setChipReadedForObjednavkaTerminal(String ch) {
        chipReadedForObjednavkaTerminal = ch;
    }
    
    protected String getChipReadedForObjednavkaTerminal() {
        return chipReadedForObjednavkaTerminal;
    }
    
     /*
     * Kontrola, jestli pro den, ktery je specifikovan, existuje nejake jidelnicek
     * @param int days - o kolik dni od dnesniho dne uvazuji
     * @param int meal - Jidlo CHOD
     * @return -1 kdyz neexistuje jidelnicek, 1 kdyz existuje a 
     * -99 kdyz doslo k SQL chybe 
     */

    protected int isSpecifiedJidelnicek(int days, int meal) {
        ResultSet rs=null;
        Statement stm=null;
        stm = dbmanager.getStatement();
        // A matching row must be at this terminal's place, on today plus days, for the given
        // course, with ZobrazitChod and schvaleno both 1.
        try {
            String query = "select * from jidlo LEFT JOIN tchody ON jidlo.cid=tchody.Chod_Id WHERE Id_misto = " + getPlaceID() + " AND Datum = DATE_ADD(CURDATE(), INTERVAL " + days + " DAY) AND cid = " + meal + " AND ZobrazitChod=1 AND schvaleno = 1";
            rs = stm.executeQuery(query);
            query = null;
            // Any single matching row is enough to return 1, since the rows are not inspected.
            if (rs.next()) {
                return 1;
            } else {
                logger.error(getTerminalID() + " " + "Neni vypsan jidelnicek a je zapnuta jeho kontrola");
                return -1;
            }
        } catch (SQLException ex) {
           logger.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
           return -99;
        } finally {
           try {
               if (rs != null) rs.close();
            } catch (SQLException ex) {
               
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException ex) {
               
            }
            stm = null;
       }
    }

    /**
     * Looks up the order and cancel limits of the highest-priority template that is valid on the
     * target date. For example, with days 2, a template must have platiOd before that date and
     * platiDo on or after it. The caller's Calendar is changed in place: its date is kept, and it
     * ends up holding the zrusitDo time of day.
     */
    protected Limit getLimit(int meal, int placeId, int days, Calendar cal) {
        ResultSet rs=null;
        Statement stm = dbmanager.getStatement();
        try {
            rs = stm.executeQuery("SELECT *, TIME(objednatdo) as objednatDo, TIME(zrusitdo) as zrusitDo FROM  rtr_sablony WHERE rtr_sablony.variant ="+meal+" AND "+
                " id_misto = "+placeId+" AND platiOd < DATE_ADD(CURDATE(), INTERVAL " + days + " DAY)"+
                " AND platiDo >= DATE_ADD(CURDATE(), INTERVAL " + days + " DAY) ORDER BY Priority DESC LIMIT 1");
            rs.beforeFirst();
            if(rs.next()) {
                // The deadline is the date already in cal combined with the template's objednatDo
                // time of day, turned into epoch milliseconds.
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), rs.getTime("objednatDo").getHours(), rs.getTime("objednatDo").getMinutes(), rs.getTime("objednatDo").getSeconds());
                long makeOrderTo = cal.getTimeInMillis();
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), rs.getTime("zrusitDo").getHours(), rs.getTime("zrusitDo").getMinutes(), rs.getTime("zrusitDo").getSeconds());
                long cancelTo = cal.getTimeInMillis();
                cal=null;
                int daysObjednat;
                int daysZrusit;
                // If the daysObjednat or daysZrusit column is missing, reading it throws, and the
                // value falls back to the single days column, so both day counts come out equal.
                try{
                    daysObjednat = rs.getInt("daysObjednat");
                } catch(SQLException ex) {
                    logger.error("Stare struktury neexistuje daysObjednat");
                    daysObjednat = rs.getInt("days");
                }
                try{
                    daysZrusit = rs.getInt("daysZrusit");
                } catch(SQLException ex) {
                    logger.error("Stare struktury neexistuje daysZrusit");
                    daysZrusit = rs.getInt("days");
                }
                return new Limit(daysObjednat, daysZrusit, makeOrderTo, cancelTo);
            } else {
                logger.error("Nebyl nalezen limit");
                // Null covers both the case of no valid template and an SQL error, so callers
                // cannot tell them apart.
                return null;
            }
        } catch (SQLException ex) {
            logger.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
            return null;
        } finally {
            try {
                 if (rs != null) rs.close();
             } catch (SQLException ex) {
             }
             rs = null;
             try {
                 stm.close();
             } catch (SQLException ex) {
             }
             stm = null;
        }
    }
    
    /*
     * Objednavka konkretniho jidla na urcity den
     * @param int days - kolik dni od dnesniho dne uvazuje
     * @param int mealid - chodId
     * @param int messes - mnozstvi ks
     * @return 1 pokud operace probehla v poradku, -1 pro chybu, -99 pro SQL chybu
     */
    protected int orderSpecifiedDay(int days, int mealid, int messes) {
        // hasUserSpecifiedOrdered gives the order id (1 or more) when an order exists and -1
        // when none does. Every other value is reported as -1.
        Statement stm = dbmanager.getStatement();
        try {
            int existuje = hasUserSpecifiedOrdered(days, mealid);
            // A positive value is the id of the user's existing order for that day and course, so
            // the pieces are added to it rather than a second row being made.
            if (existuje > 0) {
                logger.info(getTerminalID() + " "+"*Obj* Existuje objednavka StrID: " + getUser().getId() + " " + days + " dni dopredu " + "ChdId:" + mealid + " objednavam +" + messes + "ks");
                stm.executeUpdate("UPDATE tobjednavky, tchody SET Kusu=Kusu+" + messes + " " + "WHERE tchody.Chod_Id = tobjednavky.Chod_Id  AND " + "Objednavka_Id=" + existuje);
                // When rewritePrices fails, the quantity change has already been executed, and -1
                // is returned after it.
                if(gs.getUseDonation() && !rewritePrices(days)) {
                    return -1;
                }
            } else if(existuje == -1) { //Neexistuje atm objednavka
                logger.info(getTerminalID() + " "+"*Obj* Neexistuje objednavka StrID: " + getUser().getId() + " " + days + " dni dopredu " + "ChdId:" + mealid + " objednavam " + messes + "ks");
                // The user, place, course and pieces are bound as int parameters. The day offset
                // is joined into the SQL text, and Kategorie_Id, Jidelna_Id and ZdrojObj_Id are
                // fixed at 0, 0 and 4. CasObj and DatumObj are set to the current time and date.
                List<SQLParam> params = new ArrayList<SQLParam>();
                params.add(new SQLParam("Stravnik_Id", getUser().getId()+"", "int"));
                params.add(new SQLParam("Vydejna_Id", getPlaceID()+"", "int"));
                params.add(new SQLParam("Chod_Id", mealid+"", "int"));
                params.add(new SQLParam("Kusu", messes+"", "int"));
                dbmanager.doPreparedStatement("INSERT into tobjednavky (Stravnik_Id, Kategorie_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id,Kusu, CasObj, ZdrojObj_Id, DatumObj) VALUES (?,0,0,?,DATE_ADD(CURDATE(), INTERVAL " + days + " DAY)," +
                "?,?,CURTIME(),4,CURDATE())", params);
                params.clear();
                params = null;
                if(gs.getUseDonation() && !rewritePrices(days)) {
                    return -1;
                }
            } else {
                return -1;
            }
            return 1;
        } catch (SQLException ex) {
           logger.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
        return -99;
        } finally {
            try {
                stm.close();
            } catch (SQLException ex) {
           
            }
            stm = null;
        }
    }
    
    /*
    * Zruseni konkretniho jidla na urcity den, specifikovane poctem kusu
    * @param int days - kolik dni od dnesniho dne uvazuje
    * @param int mealid - chodId
    * @param int messes - mnozstvi ks
    * @return 1 pro OK, -1 pro chybu, -99 pro SQL chybu
    */
   protected int cancelSpecifiedDay(int days, int mealid, int messes) {
       ResultSet rs=null;
       Statement stm = dbmanager.getStatement();
       try {
           int exist = hasUserSpecifiedOrdered(days, mealid);
           if (exist > 0) {
               logger.info(this.getTerminalID()+" "+"*Rus* Existuje objednavka StrID: " + this.getUser().getId() + " " +  days + " dni dopredu " + "ChdId:" + mealid + " rusim -" + messes + "ks");
               // The order row is read again by its id, to compare its current piece count with
               // the amount to cancel.
               rs =stm.executeQuery("SELECT * FROM tobjednavky WHERE Objednavka_Id = " + exist);
               rs.beforeFirst();
               if (rs.next()) {
                   // Only a strictly larger stock is reduced. For example, with Kusu 3 and messes
                   // 1, the row keeps 2 pieces. With Kusu 2 and messes 2, or messes 5, the whole
                   // row is deleted.
                   if (rs.getInt("Kusu") > messes) {
                       stm.executeUpdate("UPDATE tobjednavky, tchody SET Kusu=Kusu-" + messes + " " + "WHERE tchody.Chod_Id = tobjednavky.Chod_Id  AND " + "Objednavka_Id=" + exist);
                       if (this.gs.getUseDonation() && !this.rewritePrices(days)) {
                           return -1;
                       }
                   } else {
                       stm.executeUpdate("DELETE FROM tobjednavky WHERE Stravnik_Id =" + this.getUser().getId() + " AND Objednavka_id = " + exist);
                       if (this.gs.getUseDonation() && !this.rewritePrices(days)) {
                           return -1;
                       }
                       return 1;
                   }
               } else {
                   return -1;
               }
           } else if(exist == -1) { //Neexistuje atm objednavka
               return -1;
           } else {
               return -1;
           }
       } catch (SQLException ex) {
           logger.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
        return -99;
       } finally {
            // rs is null when no order id was found, so the NullPointerException handler keeps the
            // cleanup from failing on that path.
            try {
                rs.close();
           } catch (SQLException ex) {
           
           } catch (NullPointerException ex) {
           
           }
            rs = null;
            try {
                stm.close();
           } catch (SQLException ex) {
           
           } catch (NullPointerException ex) {
           
           }
            stm = null;
       }
       // Reached after a successful partial reduction, which leaves the try block without
       // returning.
       return 1;
   }
   
    /*
     * Metoda, ktera zjisti ze sablon, zda jsou nactene a nastavene pro nasledny den relace
     * @param int iMeal - nastaveni jidla, ktere se ma vykonat
     * @param int iPlace - nastaveni mista, ze ktereho je objednavka
     * @param int iDays - o kolik dni od dnesniho dne to je objednavka na
     */
    protected List<Relation> getMealRelations(int iMeal, int iPlace, int iDays) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        
        try {
            // The two subqueries sum the user's pieces of the main and the dependent course at
            // iPlace on the target date, giving pocetHlavni and pocetZavisly for each relation
            // row.
            String querySQL = "SELECT hlavni_chod_id, zavisly_chod_id,automat,chody_cnt, "
                    + " (SELECT SUM(kusu) FROM tobjednavky where vydejna_id = " +
                    iPlace + " AND chod_id = rtr_relace.hlavni_chod_id AND stravnik_id = " + getUser().getId() + " " +
                    " AND datum = DATE_ADD(CURDATE(), INTERVAL "+iDays+" DAY) GROUP BY stravnik_id) as pocetHlavni, " +
                    " (SELECT SUM(kusu) FROM tobjednavky where vydejna_id = " +
                    iPlace + " AND chod_id = " +
                    " rtr_relace.zavisly_chod_id AND stravnik_id = " + getUser().getId() +
                    " AND datum = DATE_ADD(CURDATE(), INTERVAL "+iDays+" DAY) " +
                    " GROUP BY stravnik_id) as pocetZavisly FROM " +
                    " rtr_sablony, rtr_relace WHERE rtr_sablony.relace_id=rtr_relace.relace_id " +
                    " AND rtr_sablony.variant ="+iMeal+" AND "+
                    " id_misto = "+iPlace+" AND platiOd < DATE_ADD(CURDATE(), INTERVAL "+iDays+" DAY)"+
                    " AND platiDo >= DATE_ADD(CURDATE(), INTERVAL "+iDays+" DAY) GROUP BY rtr_sablony.id" +
                    ", hlavni_chod_id, zavisly_chod_id, "+
                    " rtr_relace.relace_id ORDER BY Priority";
            rs = stm.executeQuery(querySQL);
            List<Relation> result = new ArrayList<Relation>();
             rs.beforeFirst();
             while (rs.next()) {
                 // When the user has no order of a course, the subquery yields SQL NULL, and JDBC
                 // getInt turns that into 0. So an untouched dependent course appears as
                 // pocetZavisly 0.
                 Relation r = new Relation(rs.getInt("hlavni_chod_id"),
                         rs.getInt("zavisly_chod_id"),
                         rs.getBoolean("automat"),
                         rs.getInt("chody_cnt"),
                         rs.getInt("pocetHlavni"),
                         rs.getInt("pocetZavisly"));
                 result.add(r);
             }
             return result;
       } catch (SQLException ex) {
            logger.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return null;
       } finally {
            try {
                 if (rs != null) rs.close();
            } catch (SQLException ex) {
           
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException ex) {
           
            }
            stm = null;
       }
    }
    /*
     * Kontrola, jestli uz stravnik objednavku daneho typu nema
     * Kontroluje se symbol terminalu v tabulce chody
     * @param int days - kdy to je, kvuli datumu
     * @param int meal - ChodID
     * @return true pokud objednavka daneho typu existuje, jinak false
     */
    protected boolean hasUserTypeOrdered(int days, int meal) {

        //Zjisti, jestli uz stravnik objednavku nema:
        ResultSet rs=null;
        Statement stm = dbmanager.getStatement();
        try {
            String query = "select * from tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id=tchody.chod_id WHERE Stravnik_Id = " + getUser().getId() + " " + "AND Datum = DATE_ADD(CURDATE(), INTERVAL " + days + " DAY) AND " + "tchody.SymbolTerminalu = " + "(SELECT SymbolTerminalu FROM tchody WHERE chod_id = "+meal+" LIMIT 1) ";
            rs = stm.executeQuery(query);
            query = null;
            if(rs.next()) {
                return  true;
            } else {
                logger.debug(getTerminalID() + " " + "Stravnik jeste nema tento typ objednavky");
                return false;
            }


       } catch (SQLException ex) {
           logger.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
        // An SQL error also returns false, the same result as having no order of that type.
        return false;
       } finally {
           try {
               if (rs != null) rs.close();
            } catch (SQLException ex) {
           
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException ex) {
           
            }
            stm = null;
       }
    }
    
}
