package cz.tortalin.zw.icant.functions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers compute order deadlines from a day count or weekday plus a time of day. Instance
 * helpers test epoch-millisecond strings against the current time.
 */
public class DateFunction {

	/**
	 * 1000*60*60*24 = 86,400,000 fits in an int, so the int product does not overflow before
	 * widening.
	 */
	final static long msPerDay = 1000 * 60 * 60 * 24;

	/**
	 * Vrácení poslední jídelní order jako string
	 * 
	 * @param dayNumber
	 *            Počet dní
	 * @param lastTime
	 *            Poslední čas pro objednávání
	 * @param datum
	 *            Datum objednávky
	 * @param so_ne
	 *            Zohlednit víkend
	 * @return Vrácení čitelného formátu data a času
	 */
	public static String getLastTimeOrderAsString(int dayNumber, Date lastTime, Date datum, boolean so_ne) {
		DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return formatter.format(getLastTimeOrder(dayNumber, lastTime, datum, so_ne));
	}
	
	/**
	 * Vrácení poslední jídelní order jako string
	 * 
	 * @param dayNumber
	 *            Den v tydnu (1 = pondeli)
	 * @param lastTime
	 *            Poslední čas pro objednávání
	 * @param datum
	 *            Datum objednávky
	 * @return Vrácení čitelného formátu data a času
	 */
	public static String getLastTimeOrderAbsoluteAsString(int dayNumber, Date lastTime, Date datum) {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe and these
		// methods are static.
		DateFormat formatter= new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return formatter.format(getLastTimeOrderAbsolute(dayNumber, lastTime, datum));
	}

	/**
	 * Vraci presny datum, a cas na kdy maji byt order se zohlednenim vikendu
	 * 
	 * @param dayNumber
	 *            Počet dní
	 * @param lastTime
	 *            Poslední čas pro objednávání
	 * @param datum
	 *            Datum objednávky
	 * @param so_ne
	 *            Zohlednit víkend
	 * @return Vrácení posledního odobjednatelného datumu a to se zohledněním
	 *         víkendů
	 */
	public static Date getLastTimeOrder(int dayNumber, Date lastTime, Date datum,
			boolean so_ne) {
		Date lastTimeOrder;
		Calendar k;
		k = Calendar.getInstance();
		// Monday-first weeks matter where DAY_OF_WEEK is set directly; here only date arithmetic
		// follows.
		k.setFirstDayOfWeek(Calendar.MONDAY);

		k.setTime(datum);
		// Only hour and minute come from lastTime; the date comes from datum and seconds are
		// forced to zero.
		k.set(Calendar.HOUR_OF_DAY, lastTime.getHours());
		k.set(Calendar.MINUTE, lastTime.getMinutes());
		k.set(Calendar.SECOND, 0);
		// Zjisteni datumu pri zpetne obednavce
		if (so_ne == true) {
			// Kdyz se zohlednuje sobota, nedele
			k.add(Calendar.DATE, -dayNumber);

		} else {

			/**
			 * Pocet vikendu a dni navic
			 */
			int nw = 0;

			// Prvne vypocitat pocet vikendu
			k.add(Calendar.DAY_OF_MONTH, -2 * (dayNumber / 5));
			// Goes back dayNumber days plus two per full block of five. Example: dayNumber 7 from a
			// Wednesday is 7 + 2 = 9 days back, landing on a Monday.
			k.add(Calendar.DAY_OF_MONTH, -dayNumber);

			// Pokud vysledek pripadne na vikend nebo zbytek dni vikend
			// preskakuje, odecist dalsi dva dny
			if (k.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			{
				// Landing on Sunday moves two more days back to Friday.
				nw = nw + 2;
			} else if (k.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
			{
				// Landing on Saturday moves two more days back to Thursday.
				nw = nw + 2;
			} else if (k.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
					&& (dayNumber % 5) > 2
					&& (dayNumber % 5) > 0)
			{
				// Friday adds two days only when dayNumber % 5 is 3 or 4.
				nw = nw + 2;
			} else if (k.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY
					&& (dayNumber % 5) > 3
					&& (dayNumber % 5) > 1)
			{
				// Thursday adds two days only when dayNumber % 5 is 4.
				nw = nw + 2;
			} else if (k.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY
					
					&& (dayNumber % 5) > 4
					&& (dayNumber % 5) > 2)
			{
				nw = nw + 2;
			} else if (k.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY
					
					&& (dayNumber > 5)
					&& (dayNumber % 5) > 3)
			{
				// Tuesday adds two days only for dayNumber above 5 with remainder 4, e.g. 9.
				nw = nw + 2;
			} else if (k.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
					
					&& (dayNumber > 6)
					&& (dayNumber % 5) > 4)
			{
				nw = nw + 2;
			}
			k.add(Calendar.DATE, -nw);

		}

		// Poslední možné odobjednání
		lastTimeOrder = k.getTime();
		return lastTimeOrder;

	}

	/**
	 * Vraci posledni cas objednani pro zadany den v tydnu predchoziho tydne
	 * 
	 * @param dayNumber
	 *            Den v tydnu (1 = pondeli)
	 * @param lastTime
	 *            Poslední čas pro objednávání
	 * @param datum
	 *            Datum objednávky
	 * @return Poslední možné odobjednání
	 */
	public static Date getLastTimeOrderAbsolute(int dayNumber, Date lastTime,
			Date datum) {
		Date lastTimeOrder;
		Calendar k;
		k = Calendar.getInstance();
		k.setFirstDayOfWeek(Calendar.MONDAY);

		k.setTime(datum);
		k.set(Calendar.HOUR_OF_DAY, lastTime.getHours());
		k.set(Calendar.MINUTE, lastTime.getMinutes());
		k.set(Calendar.SECOND, 0);

		int denVTydnu_new = -1;
		// Monday is 1, Sunday 7 (remainder 0).
		switch (dayNumber % 7) {
		case 1:
			denVTydnu_new = Calendar.MONDAY;
			break;
		case 2:
			denVTydnu_new = Calendar.TUESDAY;
			break;
		case 3:
			denVTydnu_new = Calendar.WEDNESDAY;
			break;
		case 4:
			denVTydnu_new = Calendar.THURSDAY;
			break;
		case 5:
			denVTydnu_new = Calendar.FRIDAY;
			break;
		case 6:
			denVTydnu_new = Calendar.SATURDAY;
			break;
		case 0:
			denVTydnu_new = Calendar.SUNDAY;
			break;
		}

		// Steps back one week, then DAY_OF_WEEK picks the target day inside that Monday-first
		// week. Example: a Wednesday datum with dayNumber 1 gives the Monday nine days earlier.
		// Sunday resolves to the end of that week, not its start.
		k.add(Calendar.DAY_OF_WEEK, -7);
		k.set(Calendar.DAY_OF_WEEK, denVTydnu_new);

		// Poslední možné odobjednání
		lastTimeOrder = k.getTime();
		return lastTimeOrder;
	}

	/**
	 * Datum posunute o zadany pocet dni
	 * 
	 * @param t
	 *            pocet dni dopredu
	 * @return String
	 */
	public String getFormatedDate(int t) {
		Calendar c = Calendar.getInstance();
		// t may be negative to go back; the day is added to the current date.
		c.add(Calendar.DATE, t);
		// MONTH is zero-based, so one is added here because toDate subtracts one again.
		return toDate(c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c
				.get(Calendar.YEAR));
	}

	/**
	 * Je datum prvni je prvni?
	 * 
	 * @param d1
	 *            Datum 1
	 * @param d2
	 *            Datum 2
	 * @return BOOL
	 */
	public boolean isFirstDatePrevious(Date d1, Date d2) {
		// Strict comparison, so equal instants give false.
		return (d1.before(d2));
	}

	/**
	 * Vraci zadane datum beze zmeny
	 * 
	 * @param d1
	 *            Datum 1
	 * @return String
	 */
	public String getNextDate(String d1) {
		return d1;
	}

	/**
	 * Zjisti, zda je datum v povolenem rozsahu vzhledem k aktualnimu dni v
	 * tydnu
	 * 
	 * @param sd1
	 *            Datum 1 (v milisekundach)
	 * @param dayNumber
	 *            Den v tydnu
	 * @return BOOL
	 */
	public boolean isDatePreviousAbsolute(String sd1, int dayNumber) {
		Calendar c = Calendar.getInstance();
		Calendar c1 = Calendar.getInstance();
		// sd1 must be epoch milliseconds in decimal; Long.valueOf throws NumberFormatException for
		// anything else.
		long dt1 = Long.parseLong(sd1);
		c.setTimeInMillis(dt1);
		int denVTydnu_new = -1;
		int aktualniDenVTydnu = -1;

		// Converts Calendar's Sunday=1 numbering to Monday=1 through Sunday=7.
		switch (c.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			denVTydnu_new = 7;
			break;
		case Calendar.MONDAY:
			denVTydnu_new = 1;
			break;
		case Calendar.TUESDAY:
			denVTydnu_new = 2;
			break;
		case Calendar.WEDNESDAY:
			denVTydnu_new = 3;
			break;
		case Calendar.THURSDAY:
			denVTydnu_new = 4;
			break;
		case Calendar.FRIDAY:
			denVTydnu_new = 5;
			break;
		case Calendar.SATURDAY:
			denVTydnu_new = 6;
			break;
		}
		
		switch (c1.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			aktualniDenVTydnu = 7;
			break;
		case Calendar.MONDAY:
			aktualniDenVTydnu = 1;
			break;
		case Calendar.TUESDAY:
			aktualniDenVTydnu = 2;
			break;
		case Calendar.WEDNESDAY:
			aktualniDenVTydnu = 3;
			break;
		case Calendar.THURSDAY:
			aktualniDenVTydnu = 4;
			break;
		case Calendar.FRIDAY:
			aktualniDenVTydnu = 5;
			break;
		case Calendar.SATURDAY:
			aktualniDenVTydnu = 6;
			break;
		}
		
		// More than (14 - today) days ahead of now gives false. Example: on a Wednesday (3) the
		// limit is 11 days.
		if((c.getTimeInMillis() - c1.getTimeInMillis())>(14-aktualniDenVTydnu)*msPerDay)
		{
			return false;
		}
		else if((c.getTimeInMillis() - c1.getTimeInMillis())>(7-aktualniDenVTydnu)*msPerDay)
		{
			if(aktualniDenVTydnu < dayNumber)
			{
				return false;
			}
			else if(aktualniDenVTydnu == dayNumber)
			{
				// On the matching weekday, false while now is at or before the target's time of
				// day, true once it has passed.
				if(c1.get(Calendar.HOUR_OF_DAY) == c.get(Calendar.HOUR_OF_DAY) && c1.get(Calendar.MINUTE) <= c.get(Calendar.MINUTE))
				{
					return false;
				}
				if(c1.get(Calendar.HOUR_OF_DAY) < c.get(Calendar.HOUR_OF_DAY))
				{
					return false;
				}
				return true;
			}
			else
			{
				return true;
			}
		}
		else 
		{
			// Within (7 - today) days of now, always true.
			return true;
		}
	}

	/**
	 * Zjisti, zda je datum pred terminem danym poctem dni, bez obedu v sobotu
	 * a v nedeli
	 * 
	 * @param sd1
	 *            Datum 1 (v milisekundach)
	 * @param dayNumber
	 *            Počet dní
	 * @return BOOL
	 */
	public boolean isDatePrevious(String sd1, int dayNumber) {
		// Weekend days are excluded by default.
		return isDatePrevious(sd1, dayNumber, false);
	}

	/**
	 * Zjisti, zda je datum pred terminem danym poctem dni
	 * 
	 * @param sd1
	 *            Datum 1 (v milisekundach)
	 * @param dayNumber
	 *            Počet dní
	 * @param useSaturdaysSundays
	 *            Obedy v sobotu a v neděli
	 * @return BOOL
	 */
	public boolean isDatePrevious(String sd1, int dayNumber,
			boolean useSaturdaysSundays) {
		Calendar c = Calendar.getInstance();
		long dt1 = Long.parseLong(sd1);
		Calendar c1 = Calendar.getInstance();

		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(dt1);

		try {
			
			   // True when the target's time of day is at or before now's. Example: now 10:30 and
			   // target 10:15 gives true.
			   boolean timePassed = ((c2.get(Calendar.HOUR_OF_DAY) == c1.get(Calendar.HOUR_OF_DAY)) &&
					   (c2.get(Calendar.MINUTE) <=  c1.get(Calendar.MINUTE)))
					   || (c2.get(Calendar.HOUR_OF_DAY) < c1.get(Calendar.HOUR_OF_DAY));

			// Posun hranice o dny vikendu podle aktualniho dne v tydnu
			switch (c.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				if (((useSaturdaysSundays == false) && (dayNumber > 5))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)) {
					c1.add(Calendar.DAY_OF_WEEK, 1);
				} else if (((useSaturdaysSundays == false) && (dayNumber > 4))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)) {
					c1.add(Calendar.DAY_OF_WEEK, 1);
				} else if (((useSaturdaysSundays == false) && (dayNumber > 3))
						&& c2.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
					c1.add(Calendar.DAY_OF_WEEK, 1);
				} else if (((useSaturdaysSundays == false) && (dayNumber > 2))
						&& c2.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
					c1.add(Calendar.DAY_OF_WEEK, 1);
				} else if (((useSaturdaysSundays == false) && (dayNumber > 1))
						&& c2.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
					c1.add(Calendar.DAY_OF_WEEK, 1);
				}

				else if (((useSaturdaysSundays == false) && (dayNumber > 0))
						&& c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
					c1.add(Calendar.DAY_OF_WEEK, 1);
				}
				break;
			case Calendar.MONDAY:
				if (((useSaturdaysSundays == false) && (dayNumber > 4))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY))
				{
					if (timePassed) {
					c1.add(Calendar.DAY_OF_WEEK, 3);
					} else {
						c1.add(Calendar.DAY_OF_WEEK, 2);
					}
				}
				break;
			case Calendar.TUESDAY:
				if (((useSaturdaysSundays == false) && (dayNumber > 4))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)) {
					if (timePassed) {
						c1.add(Calendar.DAY_OF_WEEK, 3);
						} else {
							c1.add(Calendar.DAY_OF_WEEK, 2);
						}
				} else if (((useSaturdaysSundays == false) && (dayNumber > 3))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)) {
					if (timePassed) {
						c1.add(Calendar.DAY_OF_WEEK, 3);
						} else {
							c1.add(Calendar.DAY_OF_WEEK, 2);
						}
				}
				break;
			case Calendar.WEDNESDAY:
				if (((useSaturdaysSundays == false) && (dayNumber > 4))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)) {
					if (timePassed) {
						c1.add(Calendar.DAY_OF_WEEK, 3);
						} else {
							c1.add(Calendar.DAY_OF_WEEK, 2);
						}
				} else if (((useSaturdaysSundays == false) && (dayNumber > 3))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)) {
					if (timePassed) {
						c1.add(Calendar.DAY_OF_WEEK, 3);
						} else {
							c1.add(Calendar.DAY_OF_WEEK, 2);
						}
				}

				// A plain if, but the earlier branches test other target weekdays, so at most one
				// shift applies.
				if (((useSaturdaysSundays == false) && (dayNumber > 2))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)) {
					if (timePassed) {
						c1.add(Calendar.DAY_OF_WEEK, 3);
						} else {
							c1.add(Calendar.DAY_OF_WEEK, 2);
						}
				}
				break;
			case Calendar.THURSDAY:
				if (((useSaturdaysSundays == false) && (dayNumber > 4))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)) {
					if (timePassed) {
						c1.add(Calendar.DAY_OF_WEEK, 3);
						} else {
							c1.add(Calendar.DAY_OF_WEEK, 2);
						}

				} else if (((useSaturdaysSundays == false) && (dayNumber > 3))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)) {
					if (timePassed) {
						c1.add(Calendar.DAY_OF_WEEK, 3);
						} else {
							c1.add(Calendar.DAY_OF_WEEK, 2);
						}
				} else if (((useSaturdaysSundays == false) && (dayNumber > 2))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)) {
					if (timePassed) {
						c1.add(Calendar.DAY_OF_WEEK, 3);
						} else {
							c1.add(Calendar.DAY_OF_WEEK, 2);
						}
				} else if (((useSaturdaysSundays == false) && (dayNumber > 1))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)) {
					if (timePassed) {
						c1.add(Calendar.DAY_OF_WEEK, 3);
						} else {
							c1.add(Calendar.DAY_OF_WEEK, 2);
						}
				}
				break;
			case Calendar.FRIDAY:

				if (((useSaturdaysSundays == false) && (dayNumber > 4))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)) {
					if (timePassed) {
						c1.add(Calendar.DAY_OF_WEEK, 3);
						} else {
							c1.add(Calendar.DAY_OF_WEEK, 2);
						}
				} else if (((useSaturdaysSundays == false) && (dayNumber > 3))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)) {
					if (timePassed) {
						c1.add(Calendar.DAY_OF_WEEK, 3);
						} else {
							c1.add(Calendar.DAY_OF_WEEK, 2);
						}
				} else if (((useSaturdaysSundays == false) && (dayNumber > 2))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)) {
					if (timePassed) {
						c1.add(Calendar.DAY_OF_WEEK, 3);
						} else {
							c1.add(Calendar.DAY_OF_WEEK, 2);
						}
				}
				else if (((useSaturdaysSundays == false) && (dayNumber > 1))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)) {
					if (timePassed) {
						c1.add(Calendar.DAY_OF_WEEK, 3);
						} else {
							c1.add(Calendar.DAY_OF_WEEK, 2);
						}
				}
				else if (((useSaturdaysSundays == false) && (dayNumber > 0))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)) {
					if (timePassed) {
						c1.add(Calendar.DAY_OF_WEEK, 3);
						} else {
							c1.add(Calendar.DAY_OF_WEEK, 2);
						}
				}

				break;

			case Calendar.SATURDAY:
				if (((useSaturdaysSundays == false) && (dayNumber > 4))
						&& ((c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
								|| (c2.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) || (c2
								.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY))) {
					c1.add(Calendar.DAY_OF_WEEK, 2);
				}
				else if (((useSaturdaysSundays == false) && (dayNumber > 3))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)) {
					c1.add(Calendar.DAY_OF_WEEK, 2);
				} else if (((useSaturdaysSundays == false) && (dayNumber > 2))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)) {
					c1.add(Calendar.DAY_OF_WEEK, 2);
				} else if (((useSaturdaysSundays == false) && (dayNumber > 1))
						&& (c2.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)) {
					c1.add(Calendar.DAY_OF_WEEK, 2);
				} else if (((useSaturdaysSundays == false) && (dayNumber > 0))
						&& ((c2.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) || (c2
								.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY))) {
					if (timePassed) {
						c1.add(Calendar.DAY_OF_WEEK, 1);
					} else {
						c1.add(Calendar.DAY_OF_WEEK, 2);
					}
				}
				break;
			}
			/* A konecny rozdil */
			long limit = c1.getTimeInMillis() + (msPerDay * dayNumber);
			// A target exactly at the threshold counts as not previous.
			if (dt1 < limit) {
				return true;
			} else {
				return false;
			}
		} finally {
			c.clear();
			c = null;
			c1.clear();
			c1 = null;
			c2.clear();
			c2 = null;
		}
	}

	/**
	 * Je prvni datum minuly?
	 * 
	 * @param d1
	 *            Datum 1
	 * @return BOOL
	 */
	public boolean isPrevious(String d1) {
		Calendar c = Calendar.getInstance();
		long dt1 = Long.parseLong(d1);
		// Strict, so the current millisecond itself is not previous.
		return (dt1 < c.getTimeInMillis());
	}

	/**
	 * Konverze na datum
	 * 
	 * @param m
	 *            Mesic
	 * @param d
	 *            Den
	 * @param y
	 *            Rok
	 * @return String
	 */
	public String toDate(int m, int d, int y) {
		m--;
		Calendar c = Calendar.getInstance();
		// Non-lenient, so out-of-range fields throw IllegalArgumentException once fields are
		// computed, at the first get.
		c.setLenient(false);
		c.set(y, m, d);
		// Output has no zero padding. Example: month 3, day 5 ends in "-3-5".
		String str = Integer.toString(c.get(Calendar.YEAR)) + "-";
		str += Integer.toString(c.get(Calendar.MONTH) + 1) + "-";
		str += Integer.toString(c.get(Calendar.DATE));
		return str;
	}

	/**
	 * Je dane datum datem?
	 * 
	 * @param m
	 *            Mesic
	 * @param d
	 *            Den
	 * @param y
	 *            Rok
	 * @return BOOL
	 */
	public boolean isDate(int m, int d, int y) {
		m--;
		Calendar c = Calendar.getInstance();
		c.setLenient(false);
		try {
			c.set(y, m, d);
			// set alone does not validate; getTime forces the check that throws for invalid dates,
			// e.g. month 2, day 30.
			c.getTime();
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}

	}

}
