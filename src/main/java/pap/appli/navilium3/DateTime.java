package pap.appli.navilium3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A date with its parts; month is a 0-based index into CONST.MONTHS.
 */
class DateTime {

    int year, month, day;
    private Date date;

    static DateTime fromDate(Date d) {
        DateTime dt = new DateTime();
        dt.date = d;
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        dt.year = c.get(Calendar.YEAR);
        dt.month = c.get(Calendar.MONTH);
        dt.day = c.get(Calendar.DAY_OF_MONTH);
        return dt;
    }

    static DateTime now() {
        return fromDate(new Date());
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss", "yyyy-MM-ddTHH:mm:ss" or "yyyy-MM-dd"; anything else gives now.
     */
    static DateTime fromIsoString(String iso) {
        String s = iso == null ? "" : iso.replace('T', ' ');
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try { return fromDate(new SimpleDateFormat(pattern, Locale.US).parse(s)); }
            catch (ParseException ignored) { }
        }
        return now();
    }

    /**
     * "à l'instant", "il y a 5 min", "il y a 3 h", "hier", "il y a 4 jours", then "le 3 mars 2020".
     */
    String formatApproxDate() {
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
        if (minutes < 1) return "à l'instant";
        if (minutes < 60) return "il y a " + minutes + " min";
        if (minutes < 24 * 60) return "il y a " + (minutes / 60) + " h";
        long days = minutes / (24 * 60);
        if (days == 1) return "hier";
        if (days < 7) return "il y a " + days + " jours";
        return "le " + day + " " + CONST.MONTHS[month] + " " + year;
    }
}
