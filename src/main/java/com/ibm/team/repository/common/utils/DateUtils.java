package com.ibm.team.repository.common.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Date and time helpers.
 */
public class DateUtils {

    /**
     * Parses an RFC 3339 date-time such as "2024-05-01T12:30:00.250Z" or
     * "2024-05-01T14:30:00+02:00".
     *
     * @param time the text
     * @return the instant it names
     * @throws ParseException if the text is not an RFC 3339 date-time
     */
    public static Timestamp parseTimeRFC3339(String time) throws ParseException {
        if (time == null) {
            throw new ParseException("null", 0); //$NON-NLS-1$
        }
        String text = time.trim();
        // RFC 3339 allows a space in place of the "T" between date and time.
        if (text.length() > 10 && text.charAt(10) == ' ') {
            // For example, "2024-05-01 12:30:00Z" becomes "2024-05-01T12:30:00Z"; index 10 follows
            // the 10-character date.
            text = text.substring(0, 10) + 'T' + text.substring(11);
        }
        try {
            // The formatter needs an offset, so text without "Z" or ±hh:mm fails; the Timestamp
            // holds the instant with the offset applied.
            return Timestamp.from(OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
        } catch (DateTimeParseException e) {
            // The error index refers to the trimmed text with the space replaced, not to the given
            // text.
            ParseException pe = new ParseException(e.getMessage(), e.getErrorIndex());
            pe.initCause(e);
            throw pe;
        }
    }

    private DateUtils() {
        // static methods only
    }
}
