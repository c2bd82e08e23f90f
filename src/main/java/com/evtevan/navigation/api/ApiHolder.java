/*
 * Shares one RouteApi, filled in by ApiClient's createService.
 */
package com.evtevan.navigation.api;

public class ApiHolder {
    public RouteApi service;
}
