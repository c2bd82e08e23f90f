/*
 * Implements RouteApi as blocking HTTP calls through one RestTemplate. Each method maps one
 * operation to a path under the base URL and returns the decoded response body. The constructor
 * fixes the converter chain and the header interceptor once, so every call carries the
 * authentication headers and is decoded the same way. Every method follows one error pattern: a
 * NestedRuntimeException from the exchange goes to the error handler when one is set, and the
 * method then returns null. With no handler, the exception propagates to the caller.
 */
package com.evtevan.navigation.api;

import android.content.Context;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

public final class RouteApiClient implements RouteApi {

	/**
	 * Prefix for every endpoint path. It is read once at construction, so changing the system
	 * property later does not affect this instance.
	 */
	private String baseUrl;
	private org.springframework.web.client.RestTemplate restTemplate;
	/**
	 * Optional. While it is null, failures are rethrown instead of reported.
	 */
	private org.androidannotations.rest.spring.api.RestErrorHandler errorHandler;

	public RouteApiClient(Context context) {

		this.restTemplate = new org.springframework.web.client.RestTemplate();
		// The system property "navappapi.baseurl" points runs and tests at another server.
		this.baseUrl = System.getProperty("navappapi.baseurl", "https://www.tourplanner.example/navappapi");
		// Removes RestTemplate's default converters, so only the three added below are consulted,
		// in this order: form data, then JSON through Jackson, then the debug catch-all.
		this.restTemplate.getMessageConverters().clear();
		this.restTemplate.getMessageConverters().add(new org.springframework.http.converter.FormHttpMessageConverter());
		this.restTemplate
				.getMessageConverters()
				.add(new org.springframework.http.converter.json.MappingJackson2HttpMessageConverter());
		// Must stay last. It accepts every type and media type, so any converter added after it
		// would never be chosen.
		this.restTemplate.getMessageConverters().add(new DebugCatchConverter());
		// Gives the template a fresh interceptor list, so the auth interceptor added next is the
		// only one and runs on every request.
		this.restTemplate.setInterceptors(new ArrayList<>());
		this.restTemplate.getInterceptors().add(ContextAuthInterceptor.create(context));

	}

	@Override
	public void setRestErrorHandler(org.androidannotations.rest.spring.api.RestErrorHandler errorHandler) {
		// Each call reads the field afresh, so the handler applies to calls started after this.
		// Passing null brings back the rethrow behaviour.
		this.errorHandler = errorHandler;
	}

	/**
	 * Sends DELETE to /route/{routeID}, with the id filled in from the map; routeId 42 gives
	 * .../route/42. The null entity means no body and no headers beyond those the interceptor
	 * adds.
	 */
	@Override
	public GenericResponse deleteRoute(int routeId) {
		try {
			Map<String, Object> vars = new HashMap<String, Object>();
			vars.put("routeID", routeId);
			// getBody() is null when the response has no body, and that null is returned as is.
			return restTemplate.exchange(baseUrl + "/route/{routeID}",
					HttpMethod.DELETE, null, GenericResponse.class, vars)
					.getBody();
		} catch (NestedRuntimeException ex) {
			// Reached for any NestedRuntimeException, which covers RestTemplate's client errors
			// and conversion failures such as the one the debug converter throws.
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				// After the handler is told, null is returned, so callers must accept a null
				// result whenever a handler is installed.
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Same DELETE pattern as deleteRoute, on /favorite/{favoriteID}.
	 */
	@Override
	public GenericResponse deleteFavorite(int favoriteId) {
		try {
			Map<String, Object> vars = new HashMap<String, Object>();
			vars.put("favoriteID", favoriteId);
			return restTemplate.exchange(baseUrl + "/favorite/{favoriteID}",
					HttpMethod.DELETE, null, GenericResponse.class, vars)
					.getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * DELETE on /track/{trackID}. The read for a single track uses /track/track/{trackID} instead.
	 */
	@Override
	public GenericResponse deleteTrack(int trackId) {
		try {
			Map<String, Object> vars = new HashMap<String, Object>();
			vars.put("trackID", trackId);
			return restTemplate.exchange(baseUrl + "/track/{trackID}",
					HttpMethod.DELETE, null, GenericResponse.class, vars)
					.getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Plain GET with no body and no URI variables. Jackson maps the response to FavoritesResponse
	 * when its content type is JSON; otherwise the debug converter is reached and the call fails.
	 */
	@Override
	public FavoritesResponse getFavorites() {
		try {
			HttpEntity<Object> entity = null;
			return restTemplate.exchange(baseUrl + "/favoritelist",
					HttpMethod.GET, entity, FavoritesResponse.class)
					.getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Same no-argument GET pattern as getFavorites, on /tracklist.
	 */
	@Override
	public TrackListResponse getTrackList() {
		try {
			HttpEntity<Object> entity = null;
			return restTemplate.exchange(baseUrl + "/tracklist",
					HttpMethod.GET, entity, TrackListResponse.class)
					.getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * GET /routelist with no arguments; the same response type also comes back from
	 * getTrackRoutes.
	 */
	@Override
	public RoutesResponse getRoutes() {
		try {
			HttpEntity<Object> entity = null;
			return restTemplate.exchange(baseUrl + "/routelist",
					HttpMethod.GET, entity, RoutesResponse.class)
					.getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * GET on /track/track/{trackID}; trackId 7 expands to .../track/track/7.
	 */
	@Override
	public TrackResponse getTrack(int trackId) {
		try {
			Map<String, Object> vars = new HashMap<String, Object>();
			vars.put("trackID", trackId);
			return restTemplate.exchange(baseUrl + "/track/track/{trackID}",
					HttpMethod.GET, null, TrackResponse.class, vars)
					.getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * POSTs the message as the request body. No content type is set on the entity, so the first
	 * converter whose canWrite accepts the message's class serializes it.
	 */
	@Override
	public ValidateEmailResponse validateEmail(EmailMessage emailMessage) {
		try {
			HttpEntity<EmailMessage> entity = new HttpEntity<EmailMessage>(
					emailMessage);
			return restTemplate.exchange(baseUrl + "/validateemail",
					HttpMethod.POST, entity, ValidateEmailResponse.class)
					.getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * The event id goes into the query string: eventId 3 gives .../eventroutelist?event=3. The
	 * result is decoded into the same type as getRoutes.
	 */
	@Override
	public RoutesResponse getTrackRoutes(int eventId) {
		try {
			Map<String, Object> vars = new HashMap<String, Object>();
			vars.put("eventID", eventId);
			return restTemplate.exchange(baseUrl + "/eventroutelist?event={eventID}", HttpMethod.GET, null, RoutesResponse.class, vars).getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * POST to /favorite. updateFavorite sends PUT to the same path, so the method alone tells the
	 * two apart.
	 */
	@Override
	public FavoriteUploadResponse uploadFavorite(FavoriteUploadMessage message) {
		try {
			HttpEntity<FavoriteUploadMessage> entity = new HttpEntity<FavoriteUploadMessage>(
					message);
			return restTemplate.exchange(baseUrl + "/favorite",
					HttpMethod.POST, entity, FavoriteUploadResponse.class)
					.getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * POSTs the track message to /track, the path that deleteTrack extends with an id.
	 */
	@Override
	public TrackUploadResponse uploadTrack(TrackUploadMessage message) {
		try {
			HttpEntity<TrackUploadMessage> entity = new HttpEntity<TrackUploadMessage>(
					message);
			return restTemplate.exchange(baseUrl + "/track", HttpMethod.POST,
					entity, TrackUploadResponse.class).getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * GET /events with no arguments or body.
	 */
	@Override
	public EventsResponse getEvents() {
		try {
			HttpEntity<Object> entity = null;
			return restTemplate.exchange(baseUrl + "/events", HttpMethod.GET,
					entity, EventsResponse.class).getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * POSTs the moment message to /moment and decodes a MomentUploadResponse.
	 */
	@Override
	public MomentUploadResponse uploadMoment(MomentUploadMessage message) {
		try {
			HttpEntity<MomentUploadMessage> entity = new HttpEntity<MomentUploadMessage>(
					message);
			return restTemplate.exchange(baseUrl + "/moment",
					HttpMethod.POST, entity, MomentUploadResponse.class)
					.getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * POST to /user. login sends GET to the same path with query parameters, so the method alone
	 * tells the two apart.
	 */
	@Override
	public RegistrationResponse register(RegisterMessage registerMessage) {
		try {
			HttpEntity<RegisterMessage> entity = new HttpEntity<RegisterMessage>(
					registerMessage);
			return restTemplate.exchange(baseUrl + "/user",
					HttpMethod.POST, entity, RegistrationResponse.class)
					.getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * GET /info with no arguments, decoded as SupportResponse.
	 */
	@Override
	public SupportResponse getSupport() {
		try {
			HttpEntity<Object> entity = null;
			return restTemplate.exchange(baseUrl + "/info", HttpMethod.GET,
					entity, SupportResponse.class).getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * POSTs the purchase message to /purchase.
	 */
	@Override
	public PurchaseResponse purchase(PurchaseMessage purchaseMessage) {
		try {
			HttpEntity<PurchaseMessage> entity = new HttpEntity<PurchaseMessage>(
					purchaseMessage);
			return restTemplate.exchange(baseUrl + "/purchase",
					HttpMethod.POST, entity, PurchaseResponse.class)
					.getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * The three arguments are expanded into the query string from the map. The keys must match the
	 * placeholders username, password and gcm. A missing key makes template expansion throw
	 * IllegalArgumentException, which is not a NestedRuntimeException and so is never passed to
	 * the error handler.
	 */
	@Override
	public LoginResponse login(String email, String password,
			String gcmToken) {
		try {
			Map<String, Object> vars = new HashMap<String, Object>();
			vars.put("username", email);
			vars.put("password", password);
			vars.put("gcm", gcmToken);
			HttpEntity<Object> entity = null;
			return restTemplate.exchange(
					baseUrl
							+ "/user?email={username}&password={password}&gcm={gcm}",
					HttpMethod.GET, entity, LoginResponse.class,
					vars).getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * GET /userstatus with no arguments; the interceptor's token header is the only thing that
	 * identifies the user.
	 */
	@Override
	public UserStatusResponse getUserStatus() {
		try {
			HttpEntity<Object> entity = null;
			return restTemplate.exchange(baseUrl + "/userstatus",
					HttpMethod.GET, entity, UserStatusResponse.class).getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * POSTs the session message to /navigationsession and decodes the same GenericResponse type as
	 * the delete calls.
	 */
	@Override
	public GenericResponse uploadNavigationSession(
			NavigationSessionMessage sessionMessage) {
		try {
			HttpEntity<NavigationSessionMessage> entity = new HttpEntity<NavigationSessionMessage>(
					sessionMessage);
			return restTemplate.exchange(baseUrl + "/navigationsession",
					HttpMethod.POST, entity, GenericResponse.class).getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Sends the same EmailMessage type as validateEmail, but to /password, and decodes
	 * ForgotPasswordResponse.
	 */
	@Override
	public ForgotPasswordResponse forgotPassword(EmailMessage emailMessage) {
		try {
			HttpEntity<EmailMessage> entity = new HttpEntity<EmailMessage>(
					emailMessage);
			return restTemplate.exchange(baseUrl + "/password",
					HttpMethod.POST, entity, ForgotPasswordResponse.class)
					.getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * PUT to /favorite with the update message as body.
	 */
	@Override
	public FavoriteUpdateReponse updateFavorite(
			FavoriteUpdateMessage updateMessage) {
		try {
			HttpEntity<FavoriteUpdateMessage> entity = new HttpEntity<FavoriteUpdateMessage>(
					updateMessage);
			return restTemplate.exchange(baseUrl + "/favorite",
					HttpMethod.PUT, entity, FavoriteUpdateReponse.class)
					.getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * PUT /route carries the route in the body. deleteRoute, by contrast, puts the id in the path.
	 */
	@Override
	public RoutePutResponse putRoute(PutRouteMessage message) {
		try {
			HttpEntity<PutRouteMessage> entity = new HttpEntity<PutRouteMessage>(
					message);
			return restTemplate.exchange(baseUrl + "/route",
					HttpMethod.PUT, entity, RoutePutResponse.class).getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

	/**
	 * GET /route/route/{routeID}; routeId 42 gives .../route/route/42, while deleteRoute uses
	 * .../route/42.
	 */
	@Override
	public RouteResponse getRoute(int routeId) {
		try {
			Map<String, Object> vars = new HashMap<String, Object>();
			vars.put("routeID", routeId);
			return restTemplate.exchange(baseUrl + "/route/route/{routeID}",
					HttpMethod.GET, null, RouteResponse.class, vars)
					.getBody();
		} catch (NestedRuntimeException ex) {
			if (this.errorHandler != null) {
				this.errorHandler.onRestClientExceptionThrown(ex);
				return null;
			} else {
				throw ex;
			}
		}
	}

}
