/*
 * Persists the current navigation method as JSON plus an integer type tag in the session
 * preferences, and restores it by choosing the concrete class from that tag. saveMethod writes
 * both values and loadMethod reads them back, so the tag and the JSON must stay in step. A
 * subclass must assign the preferences object before either method is called.
 */
package com.evtevan.navigation.ian;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evtevan.navigation.ian.controllers.navigation.DestinationNavigationMethod;
import com.evtevan.navigation.ian.controllers.navigation.FreeRideNavigationMethod;
import com.evtevan.navigation.ian.controllers.navigation.NavigationMethod;
import com.evtevan.navigation.ian.controllers.navigation.RouteWaypointsNavigationMethod;

import java.io.IOException;

public class NavigationMethodStore {
    /**
     * One mapper is shared by every store. It reads and writes object fields directly instead of
     * going through getters and setters.
     */
    static ObjectMapper mapper = new ConfiguredObjectMapper();

    /**
     * Not assigned in this class. NavigationSession sets it in its constructor, and loadMethod,
     * saveMethod and getPreferences all depend on it.
     */
    SessionPreferences preferences;

    public NavigationMethod loadMethod() throws IOException {
        String serialized = preferences.getMethodSerialized().get();
        Log.i("MapSession", "Got " + serialized);
        NavigationMethod method;
        // Tags 1, 2 and 3 select destination, route waypoints and free ride. The preference
        // default 0, which is read when nothing was ever saved, falls into the default branch and
        // throws.
        switch (preferences.getMethodType().get()) {
            case 1:
                method = mapper.readValue(serialized, DestinationNavigationMethod.class);
                break;
            case 2:
                method = mapper.readValue(serialized, RouteWaypointsNavigationMethod.class);
                break;
            case 3:
                method = mapper.readValue(serialized, FreeRideNavigationMethod.class);
                break;
            default:
                throw new RuntimeException("Got method type " + preferences.getMethodType().get());
        }
        return method;
    }

    public SessionPreferences getPreferences() {
        return preferences;
    }

    public void saveMethod(NavigationMethod method) throws JsonProcessingException {
        // The JSON is written before the tag. loadMethod picks the deserialization class from the
        // tag alone, so the tag set below must name this method's class.
        String serialized = mapper.writeValueAsString(method);
        Log.i("MapSession", "Wrote " + serialized);
        preferences.getMethodSerialized().put(serialized);

        if (method instanceof DestinationNavigationMethod) {
            preferences.getMethodType().put(1);
        } else if (method instanceof RouteWaypointsNavigationMethod) {
            preferences.getMethodType().put(2);
        } else if (method instanceof FreeRideNavigationMethod) {
            preferences.getMethodType().put(3);
        }
        Log.i("MapSession", "Wrote type " + preferences.getMethodType().get());
    }

    static class ConfiguredObjectMapper extends ObjectMapper {
        public ConfiguredObjectMapper() {
            // Use field-level AutoDetection instead of default which is getter/setter
            this.setVisibility(this.getSerializationConfig().getDefaultVisibilityChecker()
                    .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                    .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                    .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                    .withCreatorVisibility(JsonAutoDetect.Visibility.NONE));

            // Ignoring unknown and ignored properties lets stored JSON that carries extra fields
            // still load instead of failing.
            this.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            this.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
        }
    }
}
