/*
 * Reads key=value lines from the resource "/lang.txt" into a static table and serves them by key.
 * loadStrings has to run before getString returns anything, because it also fills the weekday and
 * month fields from the keys SUN to SAT and JAN to DEC.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class LocalizedStrings {
    private static Hashtable strings = new Hashtable();

    // Day of Week
    public static String weekdaySun;
    public static String weekdayMon;
    public static String weekdayTue;
    public static String weekdayWed;
    public static String weekdayThu;
    public static String weekdayFri;
    public static String weekdaySat;

    // Month of Year
    public static String monthJan;
    public static String monthFeb;
    public static String monthMar;
    public static String monthApr;
    public static String monthMay;
    public static String monthJun;
    public static String monthJul;
    public static String monthAug;
    public static String monthSep;
    public static String monthOct;
    public static String monthNov;
    public static String monthDec;

    public static String[] weekdayNames;
    public static String[] monthNames;

    public static final void loadStrings() {
        // The resource is looked up through the class of MORANGE.instance, so that instance must
        // exist before this is called.
        InputStream in = ((Object) MORANGE.instance).getClass().getResourceAsStream("/lang.txt");
        InputStreamReader isr;
        try {
            // Tries UTF-8 first and falls back to the platform default encoding if that fails.
            isr = new InputStreamReader(in, "UTF-8");
        } catch (Exception e) {
            isr = new InputStreamReader(in);
        }

        try {
            int c;
            StringBuffer sb = new StringBuffer();
            String key = null;

            // read returns -1 at the end of the stream, and the cast to char turns it into 0xFFFF,
            // which ends the loop.
            while ((c = (char) isr.read()) != 0xFFFF) {
                // '#' only starts a comment at the start of a line, before any key.
                if (c == '#' && sb.length() == 0 && key == null) { // comment line
                               // search till end of line
                    while (c != '\n' && c != 0xFFFF) {
                        c = (char) isr.read();
                    }
                } else if (c == '=' && key == null) {
                    // Only the first '=' splits the line, because key is set afterwards; "A=b=c"
                    // gives key "A" and value "b=c".
                    key = sb.toString();
                    sb.delete(0, sb.length());
                } else if (c == '\\') {
                    // "\n" becomes a newline and "\\" a backslash; after any other character both
                    // the backslash and that character are dropped.
                    c = (char) isr.read();
                    if (c == 'n') { // newline
                        sb.append('\n');
                    } else if (c == '\\') { // backslash
                        sb.append('\\');
                    } else { // ignore others
                    }
                } else if (c == '\n') { // new line
                    // An entry is stored only when its line ends with '\n'; a later line with the
                    // same key replaces the earlier value.
                    if (!StringUtil.isEmpty(key)) {
                        strings.put(key, sb.toString());
                    }
                    sb.delete(0, sb.length());
                    key = null;
                } else if (c == '\r') {
                               // ignore carriage return
                } else {
                    sb.append((char) c);
                }
            }
        } catch (Exception e) {
        }
        // Read errors are swallowed, keeping the entries read so far, and the names below are
        // filled in either way.
        try {
            isr.close();
        } catch (Exception e) {
        }

        initDayAndMonthNames();
    }

    public static final String getString(String key) {
        // A missing key gives null, which StringUtil.nullToEmpty converts before it is returned.
        return StringUtil.nullToEmpty((String) strings.get(key));
    }

    private static void initDayAndMonthNames() {
        weekdaySun = getString("SUN");
        weekdayMon = getString("MON");
        weekdayTue = getString("TUE");
        weekdayWed = getString("WED");
        weekdayThu = getString("THU");
        weekdayFri = getString("FRI");
        weekdaySat = getString("SAT");

        monthJan = getString("JAN");
        monthFeb = getString("FEB");
        monthMar = getString("MAR");
        monthApr = getString("APR");
        monthMay = getString("MAY");
        monthJun = getString("JUN");
        monthJul = getString("JUL");
        monthAug = getString("AUG");
        monthSep = getString("SEP");
        monthOct = getString("OCT");
        monthNov = getString("NOV");
        monthDec = getString("DEC");

        // Index 0 is Sunday here, and index 0 of monthNames is January.
        weekdayNames = new String[] {
            weekdaySun,
            weekdayMon,
            weekdayTue,
            weekdayWed,
            weekdayThu,
            weekdayFri,
            weekdaySat
        };

        monthNames = new String[] {
            monthJan,
            monthFeb,
            monthMar,
            monthApr,
            monthMay,
            monthJun,
            monthJul,
            monthAug,
            monthSep,
            monthOct,
            monthNov,
            monthDec
        };
    }
}
