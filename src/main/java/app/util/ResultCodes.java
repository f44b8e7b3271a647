/*
 * Holds app-wide static settings and converts dates between the form layout dd-MM-yyyy and the API
 * layout yyyy-MM-dd. Both public converters delegate to convert, which trims, truncates to the
 * source pattern's length, parses strictly and reformats.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Shared result codes, the server environment and the date formats of the API. */
public final class ResultCodes {

    /** Server environment: 1 production, 0 sandbox, 2 local. */
    public static int environment = 1;

    /** The refresh of an expired token was refused (= ErrorCode.TOKEN_INVALID): sign in again. */
    public static final int CODE_SESSION_EXPIRED = 1001;

    public static String versionName = "";
    public static String gameVersion = "";

    private static final String DISPLAY_DATE = "dd-MM-yyyy";
    private static final String API_DATE = "yyyy-MM-dd";

    private ResultCodes() {
    }

    /** "dd-MM-yyyy" as the forms show it → "yyyy-MM-dd" as the API takes it; "" stays "". */
    public static String toApiDate(String displayDate) {
        return convert(displayDate, DISPLAY_DATE, API_DATE);
    }

    /** "yyyy-MM-dd" (an ISO time may follow) → "dd-MM-yyyy"; "" stays "". */
    public static String toDisplayDate(String apiDate) {
        return convert(apiDate, API_DATE, DISPLAY_DATE);
    }

    private static String convert(String value, String from, String to) {
        if (value == null || value.trim().isEmpty()) return "";
        String text = value.trim();
        // Cuts anything past the pattern's length, so a 10-character yyyy-MM-dd value followed by
        // an ISO time keeps only its first 10 characters.
        if (text.length() > from.length()) text = text.substring(0, from.length());
        try {
            // New formatters are made on each call, so no SimpleDateFormat state is shared between
            // threads.
            SimpleDateFormat in = new SimpleDateFormat(from, Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            in.setLenient(false);
            return new SimpleDateFormat(to, Locale.US).format(in.parse(text));
        } catch (ParseException e) {
            // Unparseable text comes back trimmed but otherwise as given.
            return value.trim();
        }
    }
}
