package galrirex.util;

import java.util.Calendar;

/**
 * Rozhoduje, zda datum (ve formatu Long) spada pred definovany pocet dni
 * vzhledem k aktualnimu casu.
 *
 */
public class DateFunction {

    /**
     * Rozhodne, zda casova znacka lezi pred aktualnim casem posunutym o zadany
     * pocet dni (s upravou pres vikend).
     *
     * @param sd1 String se zkoumanym datem (long)
     * @param dayNumber Pocet dni
     * @return true, pokud je casova znacka sd1 mensi nez posunuty aktualni cas, v opacnem
     * pripade false.
     */
    public boolean isDatePrevious(String sd1, int dayNumber) {

        // c is used only for today's weekday, c1 is the current time that gets shifted and
        // compared, and c2 holds the checked timestamp read as epoch milliseconds. A non-numeric
        // sd1 throws NumberFormatException.
        Calendar c = Calendar.getInstance(); //aktualni den
        long dt1 = Long.valueOf(sd1); //casova znacka pro kontrolu

        Calendar c1 = Calendar.getInstance(); //aktualni den s casem
        Calendar c2 = Calendar.getInstance();
        
        c2.setTimeInMillis(dt1);
            boolean useSaturdaysSundays = false; //nebude pouzivat objednavky v sobotu a v nedeli
            boolean timePassed = false;
            // True when the timestamp's hour and minute are at or before the current hour and
            // minute. Only the timestamp's weekday and time of day are compared below, never its
            // date.
            if ((c2.get(Calendar.HOUR_OF_DAY) == c1.get(Calendar.HOUR_OF_DAY) && c2.get(Calendar.MINUTE) <= c1.get(Calendar.MINUTE)) || c2.get(Calendar.HOUR_OF_DAY) < c1.get(Calendar.HOUR_OF_DAY)) {
                timePassed = true;
            }

            // useSaturdaysSundays is always false here, so every weekend shift below is applied.
            // Monday and Tuesday get no shift.
            switch (c.get(Calendar.DAY_OF_WEEK)) {

                case Calendar.SUNDAY: //jsme v momente v nedeli
                    //posun pres vikend
                    if (!useSaturdaysSundays) {
                        if (c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                            // Adding to DAY_OF_WEEK moves the date by whole days, like adding to
                            // DATE.
                            c1.add(Calendar.DAY_OF_WEEK, 1);
                        }
                    }
                    //korekce hodin
                    if (timePassed && !useSaturdaysSundays) {
                        if (c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                            // Moves c1 back to the timestamp's hour, keeping the current minutes.
                            c1.add(Calendar.HOUR_OF_DAY, -(c1.get(Calendar.HOUR_OF_DAY) - c2.get(Calendar.HOUR_OF_DAY)));
                        }
                    }

                    break;
                case Calendar.MONDAY:
                    break;

                case Calendar.TUESDAY:
                    break;
                case Calendar.WEDNESDAY:
                    //posun pres vikend
                    if (!useSaturdaysSundays) {
                        if (c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || c2.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || c2.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                            if (timePassed) {
                                // Example: now Friday 14:30, timestamp Monday 10:00. timePassed
                                // is true, so c1 moves 3 days to Monday 14:30, then back 14 - 10 +
                                // 1 = 5 hours to 09:30.
                                c1.add(Calendar.DAY_OF_WEEK, 3);
                            } else {
                                c1.add(Calendar.DAY_OF_WEEK, 2);
                            }
                        }
                    }

                    //korekce hodin
                    if (timePassed && !useSaturdaysSundays) {
                        if (c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || c2.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || c2.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                            // Midweek the correction lands one hour before the timestamp's hour,
                            // unlike Saturday and Sunday.
                            c1.add(Calendar.HOUR_OF_DAY, -(c1.get(Calendar.HOUR_OF_DAY) - c2.get(Calendar.HOUR_OF_DAY) + 1));
                        }
                    }

                    break;
                case Calendar.THURSDAY:
                    //posun pres vikend
                    if (!useSaturdaysSundays) {
                        if (c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || c2.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || c2.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                            if (timePassed) {
                                c1.add(Calendar.DAY_OF_WEEK, 3);
                            } else {
                                c1.add(Calendar.DAY_OF_WEEK, 2);
                            }
                        }
                    }

                    //korekce hodin
                    if (timePassed && !useSaturdaysSundays) {
                        if (c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || c2.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || c2.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                            c1.add(Calendar.HOUR_OF_DAY, -(c1.get(Calendar.HOUR_OF_DAY) - c2.get(Calendar.HOUR_OF_DAY) + 1));
                        }
                    }

                    break;
                case Calendar.FRIDAY:
                    //posun pres vikend
                    if (!useSaturdaysSundays) {
                        if (c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || c2.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || c2.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                            if (timePassed) {
                                c1.add(Calendar.DAY_OF_WEEK, 3);
                            } else {
                                c1.add(Calendar.DAY_OF_WEEK, 2);
                            }
                        }
                    }

                    //korekce hodin
                    if (timePassed && !useSaturdaysSundays) {
                        if (c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || c2.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || c2.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                            c1.add(Calendar.HOUR_OF_DAY, -(c1.get(Calendar.HOUR_OF_DAY) - c2.get(Calendar.HOUR_OF_DAY) + 1));
                        }
                    }

                    break;
                case Calendar.SATURDAY:
                    //posun pres vikend
                    if (!useSaturdaysSundays) {
                        if (c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || c2.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                            // On Saturday a Sunday or Monday timestamp shifts c1 by 2 days whether
                            // or not timePassed is set.
                            c1.add(Calendar.DAY_OF_WEEK, 2);
                        }
                    }
                    //korekce hodin
                    if (timePassed && !useSaturdaysSundays) {
                        if (c2.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || c2.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                            c1.add(Calendar.HOUR_OF_DAY, -(c1.get(Calendar.HOUR_OF_DAY) - c2.get(Calendar.HOUR_OF_DAY)));
                        }
                    }

                    break;
            }

            // dayNumber whole days are added to the shifted time; the result is true only when dt1
            // is strictly earlier.
            boolean result = (dt1 < c1.getTimeInMillis() + (3600L * 1000 * 24 * dayNumber));

            try {
                return result;
            } finally {
                // The result is already computed, so clearing the calendars does not change it.
                c.clear();
                c = null;
                c1.clear();
                c1 = null;
                c2.clear();
                c2 = null;
            }
    }
}
