package com.Mirarix.ToyerAlJanahOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

// The app's start, Robolectric being the phone: `mvn -q test -Dtest=Start` (plain `mvn test` skips it).
// Android creates MyService; this prints what its first round saved and posted, then destroys it.
@RunWith(RobolectricTestRunner.class)
public class Start {

	// a phone names its networks "WIFI" and "MOBILE"; Robolectric's leaves the names empty
	static void nameNetworks(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo ni : cm.getAllNetworkInfo())
			ReflectionHelpers.setField(ni, "mTypeName",
					ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
	}

	// creates MyService; waits (bounded: a refused connection is retried for seconds) for its first round's
	// answers or retry, and for the notification of a newly saved app
	static ServiceController<MyService> round() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String shown = preferences.getString("NotificationLinkApp", "");
		ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
		long deadline = System.currentTimeMillis() + 60 * 1000;
		while (System.currentTimeMillis() < deadline
				&& !(preferences.contains("Link") && preferences.contains("adfalcon"))
				&& preferences.getLong("time_update_list", Long.MAX_VALUE) > System.currentTimeMillis() + 60 * 60 * 1000)
			Thread.sleep(200);
		Thread.sleep(500);
		while (System.currentTimeMillis() < deadline && shadowOf(nm).getAllNotifications().isEmpty()
				&& !shown.equals(preferences.getString("NotificationLinkApp", "")))
			Thread.sleep(200);
		return service;
	}

	static long minutesToNextCheck(SharedPreferences preferences) {
		return Math.round((preferences.getLong("time_update_list", 0) - System.currentTimeMillis()) / 60000.0);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		nameNetworks(app);
		ServiceController<MyService> service = round();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		for (String key : new String[] { "Link", "adfalcon", "NotificationLinkApp" })
			System.out.println(key + ": " + preferences.getAll().get(key));
		System.out.println("next check in " + minutesToNextCheck(preferences) + " minutes");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
					+ n.extras.getString(Notification.EXTRA_TEXT) + " / opens "
					+ shadowOf(n.contentIntent).getSavedIntent().getDataString());
		service.destroy();
		System.out.println("destroyed; asked Android to start: "
				+ shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
