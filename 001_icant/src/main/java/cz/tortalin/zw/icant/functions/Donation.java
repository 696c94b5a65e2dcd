/*
 * Recomputes how many pieces of each of one user's orders on one date get the subsidised price
 * (KusuC1) and how many get the other price (KusuC2), then writes both counts back to each order
 * row. A connection comes from a JNDI data source. One grouped query reads the orders with their
 * price list, category and course data. A second statement then updates the rows one at a time
 * while the first result set is still open. Two local budgets are drawn down in query order: a
 * daily one from the category's pocetdot and a per-course-type one from PocetKusuDo.
 */
package cz.tortalin.zw.icant.functions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class Donation {
	
	/**
	 * Returns false when the data source can't be looked up or a connection or SQL call fails, and
	 * true once every row has been processed; date is bound as a string against TObj.Datum.
	 */
	public boolean rewritePrices(final int userID, final String date){
		ResultSet rs = null;
	    PreparedStatement stm = null;
	    Statement stm1 = null;
	    Connection con = null;
		  int tmDat     = -1;
		  int tmTyp     = -1;
		  int mxKusuTyp =0;
		  int mxKusuDot =0;
		  int pocDot=0;
		  int pocDotTyp=0;
		  int kusu=0;
		  Context cntx = null;
		  int kusuC1 = 0;
		  int kusuC2 = 0;
		  Context init_con;
		  DataSource ds;
		  try {
			    init_con = new InitialContext();
				cntx = (Context)init_con.lookup("java:comp/env");
				ds = (DataSource)cntx.lookup ("jdbc/CustomersDB");
				con = ds.getConnection();
		  } catch (NamingException e) {
			  return false;
			} catch (SQLException e) {
			  return false;
			} 
		  try
		  {
		  stm1 = con.createStatement();
		  // The ORDER BY on diner, date, course type and order id is what lets the loop reset its
		  // budgets only when Day or TypChodu changes between rows.
		  stm = con.prepareStatement("SELECT TObj.objednavka_id, TCen.dotchod, " +
				" TS.stravnik_id, extract(day from datum) as Day," +
				"tkategorie.pocetdot, "+
				" TCh.TypChodu, TCen.PocetKusuDo, " +
				"TCh.ChodTxt, TObj.Kusu, TObj.KusuC1, " +
				" TObj.KusuC2, TCen.Cena1VcetneDPH, " +
				"SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) AS Celkem " +
				"FROM tcenik AS TCen " +
				" LEFT JOIN tobjednavky AS TObj " +
				" ON (TObj.Stravnik_Id = " + userID + ") AND (TCen.Chod_Id = TObj.Chod_Id)" +
				" LEFT JOIN tstravnici AS TS" +
				" ON (TS.Kategorie_Id = TCen.Kategorie_Id) AND (TCen.PocetKusu = 1) "+ 
				" and ((TCen.PlatnostCenyOd <= TObj.Datum) and  "+
				" ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "+
				" and (TS.stravnik_id = " + userID + ")" + 
				" LEFT JOIN tkategorie " +
				" on TS.kategorie_id = tkategorie.kategorie_id"+
				" LEFT JOIN tchody AS TCh" +
				" ON (TCh.Chod_Id = TObj.Chod_Id)" +
				" WHERE  (TObj.Datum = ?)"+
				" AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR "+
				"(TS.PlatnostDo = '0000-00-00') ) AND (TObj.Datum >=TS.PlatnostOd))" + 
				"GROUP BY TObj.Datum, TS.Kategorie_Id, TCh.Chod_id,TS.Stravnik_Id, TObj.vydejna_id " +
				"ORDER BY TS.Stravnik_Id, TObj.Datum, TCh.TypChodu, TObj.objednavka_id");
		  stm.setString(1, date);
		  rs = stm.executeQuery();
	 	  rs.beforeFirst();
	 	  int objednavka_id = 0;
	 	 while (rs.next()) {
	 		   int dat = rs.getInt("Day");
	 		   int typ = rs.getInt("TypChodu");
	 		    kusu = rs.getInt("Kusu");
			  // A new day reloads both budgets; tmDat starts at -1, so the first row always takes
			  // this branch.
			  if (tmDat != dat) {
				    mxKusuDot = rs.getInt("pocetDot");
				    mxKusuTyp=rs.getInt("pocetKusuDo");
				    pocDot = mxKusuDot;
			        pocDotTyp = mxKusuTyp;
				    tmTyp  = typ;
				    tmDat  = dat;
			  }
			  // The type limit restarts with each TypChodu; the rows come ordered by it.
			  if (tmTyp != typ) {
				    pocDotTyp= rs.getInt("pocetKusuDo");
				    tmTyp  = typ;
			  }

			  // Subsidised course within the daily budget. Example: pocDot 2, pocDotTyp 1, kusu 2
			  // gives C1 1 and C2 1, leaving pocDotTyp 0 and pocDot 1.
			  if (rs.getBoolean("DotChod") && kusu<=pocDot) {						
				// When both the remaining and the initial type budget are zero, no piece of this
				// type is subsidised, so all go to C2.
				if ((pocDotTyp == 0) && (mxKusuTyp == 0)) {
					kusuC1 = 0;
		            kusuC2 = kusu;
				}
				else if (kusu <=pocDotTyp) {
						kusuC1 = kusu;
					    kusuC2 = 0;
						pocDotTyp = pocDotTyp-kusu;
				}
				else if (kusu > pocDotTyp) {
						kusuC1 = pocDotTyp;
						kusuC2 = kusu - pocDotTyp;
						pocDotTyp =0;
				}
				pocDot= pocDot - kusuC1;
			} else if (rs.getBoolean("DotChod")) {
				// kusu vyssi nez dotacovanych jidel - pokud je pocet dot >0 tak nejake mel dotovane ale ne vsechny 
				if ((pocDot == 0) && (mxKusuDot == 0)) {
				    kusuC1 = 0;
		            kusuC2 = kusu;
				}
				else if (pocDotTyp > pocDot) {
						// Subsidised course above the daily budget: C1 takes the smaller of the
						// remaining daily and type budgets. Example: pocDot 1, pocDotTyp 3, kusu 2
						// gives C1 1 and C2 1, and the daily budget is then spent.
						kusuC1 = pocDot;
						kusuC2 = kusu - pocDot;
			    }
				else {
					kusuC1 = pocDotTyp;
					kusuC2 = kusu - pocDotTyp;
				}
				pocDot =0;
			}
			else {
				// Courses not flagged DotChod put every piece in KusuC2.
				kusuC1= 0;
				kusuC2 = kusu;
			}
			objednavka_id = rs.getInt("objednavka_id");
			// The update uses stm1 because stm's result set is still being iterated.
			stm1.execute("UPDATE tobjednavky SET KusuC1 = "+ kusuC1 +", " +
					"KusuC2 = " + kusuC2 + " WHERE objednavka_id ="+ objednavka_id);
			
		  }
		  rs.close();
		  return true;
		}
		catch (SQLException e)
		{
			return false;
		}
		finally {
		    // Runs after either return; each close catches its own exception so the later
		    // resources are still closed.
		    if (rs!= null){
		        try {
		            rs.close();
		        } catch (SQLException ignore) {};
		    };
		    if (stm != null){
		        try {
		            stm.close();
		        } catch (SQLException ignore) {};
		    };
		    
		    if (stm1 != null){
		        try {
		            stm1.close();
		        } catch (SQLException ignore) {};
		    };
		    
		    if (con != null){
		        try {
		            con.close();
		        } catch (SQLException ignore) {};
		    };
		    if (cntx != null) {
		        try {
		            cntx.close();
		        } catch (Exception ignore) {};
		    };
		    rs = null;
		    ds = null;
		    stm = null;
		    stm1 = null;
		    cntx = null;
		    init_con = null;
		}
}
}
