/*
 * Application object that builds one map ApplicationContext on first request and keeps a single
 * Notification that other components read and replace. Startup stops early when required splits
 * are missing, otherwise it prepares map storage.
 */
package com.evtevan.navigation.application;

import android.app.Notification;

import com.evtevan.navigation.util.MapStorageUtils_;
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;
import com.here.android.mpa.common.ApplicationContext;

import androidx.multidex.MultiDexApplication;

public class EvteVanApplication extends MultiDexApplication {

	private ApplicationContext hereContext;

	private Notification notification = null;
	public ApplicationContext getHereContext() {
		if (hereContext == null)
			hereContext = new ApplicationContext(this);
		return hereContext;
	}

	public Notification getNotification() {
		return notification ;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}

	@Override
	public void onCreate() {
		// A true result means the app has been disabled, so neither super.onCreate nor storage
		// setup runs.
		if (MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) {
			return;
		}
		super.onCreate();
		// The map storage place is set before any offline-map screen or service reads it.
		MapStorageUtils_.getInstance_(this).initStorage();
	}
}
