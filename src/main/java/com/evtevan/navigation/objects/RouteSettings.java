/*
 * Wraps the avoid flags under the JSON key Avoid. equals and hashCode delegate to
 * RouteAvoidSettings, and a null avoid equals only another null and hashes to 0.
 */
package com.evtevan.navigation.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RouteSettings {
	/**
	 * Must be non-null before Route.toContentValues reads its flags.
	 */
	@JsonProperty("Avoid") RouteAvoidSettings avoid;

	public RouteSettings() {

	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RouteSettings that = (RouteSettings) o;

		return avoid != null ? avoid.equals(that.avoid) : that.avoid == null;

	}

	public RouteAvoidSettings getAvoid() {
		return avoid;
	}

	@Override
	public int hashCode() {
		return avoid != null ? avoid.hashCode() : 0;
	}

	public void setAvoid(RouteAvoidSettings avoid) {
		this.avoid = avoid;
	}

	@Override
	public String toString() {
		return "RouteSettings{" +
				"avoid=" + avoid +
				'}';
	}
}
