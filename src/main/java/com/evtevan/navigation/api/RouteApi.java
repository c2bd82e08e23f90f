/*
 * Declares the calls to the route server, each returning a typed response object. Most calls send
 * one outgoing message object, while lookups and deletes take an int id. Extending
 * RestClientErrorHandling lets a RestErrorHandler such as ApiExceptionHandler receive client
 * exceptions. The implementation used at runtime is RouteApiClient, created by ApiClient.
 */
package com.evtevan.navigation.api;

import com.evtevan.navigation.api.incoming.EventsResponse;
import com.evtevan.navigation.api.incoming.FavoriteUpdateReponse;
import com.evtevan.navigation.api.incoming.FavoriteUploadResponse;
import com.evtevan.navigation.api.incoming.FavoritesResponse;
import com.evtevan.navigation.api.incoming.ForgotPasswordResponse;
import com.evtevan.navigation.api.incoming.GenericResponse;
import com.evtevan.navigation.api.incoming.LoginResponse;
import com.evtevan.navigation.api.incoming.MomentUploadResponse;
import com.evtevan.navigation.api.incoming.PurchaseResponse;
import com.evtevan.navigation.api.incoming.RegistrationResponse;
import com.evtevan.navigation.api.incoming.RoutePutResponse;
import com.evtevan.navigation.api.incoming.RouteResponse;
import com.evtevan.navigation.api.incoming.RoutesResponse;
import com.evtevan.navigation.api.incoming.SupportResponse;
import com.evtevan.navigation.api.incoming.TrackListResponse;
import com.evtevan.navigation.api.incoming.TrackResponse;
import com.evtevan.navigation.api.incoming.TrackUploadResponse;
import com.evtevan.navigation.api.incoming.UserStatusResponse;
import com.evtevan.navigation.api.incoming.ValidateEmailResponse;
import com.evtevan.navigation.api.outgoing.EmailMessage;
import com.evtevan.navigation.api.outgoing.FavoriteUpdateMessage;
import com.evtevan.navigation.api.outgoing.FavoriteUploadMessage;
import com.evtevan.navigation.api.outgoing.MomentUploadMessage;
import com.evtevan.navigation.api.outgoing.NavigationSessionMessage;
import com.evtevan.navigation.api.outgoing.PurchaseMessage;
import com.evtevan.navigation.api.outgoing.PutRouteMessage;
import com.evtevan.navigation.api.outgoing.RegisterMessage;
import com.evtevan.navigation.api.outgoing.TrackUploadMessage;

import org.androidannotations.rest.spring.api.RestClientErrorHandling;

public interface RouteApi extends RestClientErrorHandling {
    RoutesResponse getRoutes();

    FavoritesResponse getFavorites();

    /**
     * Sends a full route message and returns a RoutePutResponse rather than a GenericResponse.
     */
    RoutePutResponse putRoute(final PutRouteMessage route);

    /**
     * The route is addressed by its int id, as in getRoute.
     */
    GenericResponse deleteRoute(final int routeId);

    RouteResponse getRoute(final int routeId);

    TrackUploadResponse uploadTrack(final TrackUploadMessage message);

    MomentUploadResponse uploadMoment(final MomentUploadMessage message);

    FavoriteUploadResponse uploadFavorite(final FavoriteUploadMessage message);

    /**
     * Updates an existing favorite, separate from uploadFavorite, which creates one.
     */
    FavoriteUpdateReponse updateFavorite(final FavoriteUpdateMessage message);

    /**
     * Favorites, tracks and routes are each deleted by their int id, and each delete returns a
     * GenericResponse.
     */
    GenericResponse deleteFavorite(final int id);

    TrackListResponse getTrackList();

    TrackResponse getTrack(final int id);

    GenericResponse deleteTrack(final int id);

    /**
     * Routes here are looked up by an event id, not a track id.
     */
    RoutesResponse getTrackRoutes(final int eventId);

    UserStatusResponse getUserStatus();

    EventsResponse getEvents();

    SupportResponse getSupport();

    GenericResponse uploadNavigationSession(final NavigationSessionMessage data);

    /**
     * Sends credentials and the gcmToken as three separate strings instead of a message object.
     */
    LoginResponse login(final String username, final String password, final String gcmToken);

    RegistrationResponse register(final RegisterMessage data);

    /**
     * Password reset and email validation both take the same EmailMessage type.
     */
    ForgotPasswordResponse forgotPassword(final EmailMessage data);

    ValidateEmailResponse validateEmail(final EmailMessage data);

    PurchaseResponse purchase(final PurchaseMessage data);

}
