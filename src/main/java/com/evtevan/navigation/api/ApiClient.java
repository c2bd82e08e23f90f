/*
 * Lazy singleton holding the RouteApi. The first getInstance call builds it on the application
 * context, so no Activity is kept. It clears AndroidAnnotations' OnViewChangedNotifier while
 * constructing and restores the previous notifier afterwards. createService then fills the
 * inherited service field with a RouteApiClient.
 */
package com.evtevan.navigation.api;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ApiClient extends ApiHolder {
    private static ApiClient instance = null;
    private Context context;

    private ApiClient(Context context) {
        this.context = context;
    }

    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new ApiClient(context.getApplicationContext());
            instance.createService();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        return instance;
    }

    private void createService() {
        service = new RouteApiClient(context);
    }

}
