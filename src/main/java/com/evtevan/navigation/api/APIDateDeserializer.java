/*
 * Parses "yyyy-MM-dd HH:mm:ss" text as Europe/Amsterdam wall-clock time into whole seconds since
 * the Unix epoch. deserializeSimple serves direct calls and deserialize serves Jackson fields
 * typed Long, both with the same logic. Each call builds its own SimpleDateFormat, so no instance
 * of that non-thread-safe class is shared. Unparseable text becomes an unchecked RuntimeException
 * wrapping the ParseException instead of a Jackson error.
 */
package com.evtevan.navigation.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class APIDateDeserializer extends JsonDeserializer<Long> {
    public static long deserializeSimple(String date) {
        try {
            TimeZone tz = TimeZone.getTimeZone("Europe/Amsterdam");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            format.setTimeZone(tz);
            // Converting milliseconds to seconds truncates, but this pattern carries no
            // milliseconds, so nothing is lost.
            return TimeUnit.MILLISECONDS.toSeconds(format.parse(date).getTime());
        } catch(ParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Long deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException {
        // Takes the current token's text, so the JSON value must be a string in the pattern above.
        String date = parser.getText();

        try {
            TimeZone tz = TimeZone.getTimeZone("Europe/Amsterdam");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            format.setTimeZone(tz);
            return TimeUnit.MILLISECONDS.toSeconds(format.parse(date).getTime());
        } catch(ParseException e) {
            throw new RuntimeException(e);
        }
    }
}
