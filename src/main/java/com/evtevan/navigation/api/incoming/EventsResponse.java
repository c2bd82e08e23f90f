/*
 * Holds a decoded server reply that lists events. Jackson fills the list from the "events" key and
 * the status from "status", and skips any other key.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evtevan.navigation.objects.Event;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventsResponse {

    /**
     * Stays null when the reply has no "events" key.
     */
    @JsonProperty
    List<Event> events;

    @JsonProperty
    String status;

    public List<Event> getEvents() {
        return events;
    }

    public String getStatus() {
        return status;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
