/*
 * Turns the current JSON token into a Boolean by its kind: JSON booleans as given, integers by
 * whether they are nonzero, and anything else by its trimmed text.
 */
package com.evtevan.navigation.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads a flag the server sends as true/false, 0/1 or their text ("1", "true").
 */
public class APIBooleanDeserializer extends JsonDeserializer<Boolean> {
    @Override
    public Boolean deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        JsonToken token = parser.getCurrentToken();
        if (token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE)
            return parser.getBooleanValue();
        if (token == JsonToken.VALUE_NUMBER_INT)
            return parser.getIntValue() != 0;
        // "true" matches in any case and "1" matches only exactly: " TRUE " gives true, while
        // "yes", "1.0" or "01" give false.
        String text = parser.getText().trim();
        return text.equalsIgnoreCase("true") || text.equals("1");
    }
}
