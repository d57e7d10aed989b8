package com.ValraDex.ma3aAlquranAlMghamsi1;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates podcast feeds use: RFC 822 (with or without the day name and seconds) and
 * ISO 8601.
 */
public final class DateParser
{
    private static final String[] FORMATS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm Z",
        "d MMM yyyy HH:mm:ss Z",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
    };

    private DateParser() {}

    /**
     * Null when the text matches none of the formats.
     */
    public static Date parse(String text)
    {
        if (text == null) return null;
        String trimmed = text.trim();
        for (String format : FORMATS)
        {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) return date;
        }
        return null;
    }
}
