/*
 * Formats a date from a list of parts written in the caller's own token scheme. buildPattern turns
 * the parts, in order, into one SimpleDateFormat pattern: it quotes backslash-escaped parts as
 * literal text and translates the rest through convertFormat. formatDate then applies that pattern
 * with the given locale's month and weekday names.
 */
package me.carda.awesome_notifications.core.utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateUtils {
    /**
     * Tokens of the caller's scheme, each equal to its name; convertFormat maps them onto
     * SimpleDateFormat letters, so here mm means month number and nn means minutes.
     */
    public static final String DD = "DD";
    public static final String HH = "HH";
    public static final String MM = "MM";
    public static final String WW = "WW";
    public static final String yyyy = "yyyy";
    public static final String am = "am";
    public static final String dd = "dd";
    public static final String hh = "hh";
    public static final String mm = "mm";
    public static final String nn = "nn";
    public static final String ss = "ss";

    public static final String SSS = "SSS";
    public static final String yy = "yy";
    public static final String uuu = "uuu";
    public static final String escape = "\\";

    public static final String D = "D";
    public static final String d = "d";
    public static final String H = "H";
    public static final String M = "M";
    public static final String W = "W";
    public static final String Z = "Z";
    public static final String h = "h";
    public static final String m = "m";
    public static final String n = "n";
    public static final String S = "S";
    public static final String u = "u";
    public static final String w = "w";
    public static final String z = "z";
    public static final String s = "s";

    /**
     * Parts are joined in list order with nothing added between them, so separators must be parts
     * of their own: [dd, /, mm, /, yyyy, " ", HH, :, nn] becomes dd/MM/yyyy HH:mm.
     */
    private static String buildPattern(List<String> formatParts) {
        StringBuilder pattern = new StringBuilder();

        for (String part : formatParts) {
            if (part.startsWith(escape)) {
                // Drops the backslash, wraps the rest in single quotes and doubles any inner quote
                // so it prints as text: \o'clock becomes 'o''clock'.
                pattern.append('\'').append(part.substring(1).replace("'", "''")).append('\'');
            } else {
                String convertedPart = convertFormat(part);
                pattern.append(convertedPart);
            }
        }

        return pattern.toString();
    }

    /**
     * Case-sensitive lookup: M gives the short month name MMM, m gives the month number M, and n
     * gives minutes m.
     */
    private static String convertFormat(String format) {
        switch (format) {
            case MM:
                return "MMMM";

            case WW:
                return "ww";

            case yy:
                return yy;

            case dd:
                return dd;

            case hh:
                return "hh";

            case am:
                return "a";

            case mm:
                return "MM";

            case nn:
                return "mm";

            case ss:
                return "ss";

            case HH:
                return "HH";

            case yyyy:
                return "yyyy";

            case uuu:
            case SSS:
                return "SSS";

            case D:
                return "EEE";

            case DD:
                return "EEEE";

            case W:
                return "W";

            // z yields an ISO 8601 offset such as +08:00 through XXX, while Z yields a zone name
            // through zzz.
            case z:
                return "XXX";

            case Z:
                return "zzz";

            case d:
                return d;

            case h:
                return "h";

            case H:
                return "H";

            case m:
                return "M";

            case M:
                return "MMM";

            case n:
                return "m";

            case s:
                return "s";

            case S:
                return "SSS";

            case u:
                return "SSS";

            case w:
                return w;

            // Separators and unknown tokens pass through unchanged; an unquoted letter that
            // SimpleDateFormat does not know makes applyPattern throw IllegalArgumentException.
            default:
                return format;
        }
    }

    public static String formatDate(Date date, List<String> formatParts, Locale locale) {
        SimpleDateFormat sdf = new SimpleDateFormat();
        String pattern = buildPattern(formatParts);
        sdf.applyPattern(pattern);
        // Only text symbols such as month, weekday and am/pm names come from locale; the formatter
        // itself was built with the default locale.
        sdf.setDateFormatSymbols(new DateFormatSymbols(locale));

        return sdf.format(date);
    }
}
