package com.Mirarix.ToyerAlJanahOffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	static final String APP = "https://play.google.com/store/apps/details?hl=en&id=com.example.app";

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	AtomicInteger requests = new AtomicInteger();
	/**
	 * Volatile because the server's handler threads read status and json while the test thread
	 * sets them between rounds.
	 */
	volatile int status = 200;
	volatile String json;
	HttpServer server;

	@Before
	public void setUp() throws IOException {
		Start.nameNetworks(app);
		// A backlog of 0 lets the system choose the queue length.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/links_andriod/Toyer_Al_Janah_offLine.txt", ex -> answer(ex, "list address"));
		server.createContext("/Toyer_Al_Janah_offLine/adfalcon.php", ex -> answer(ex, json));
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Every exchange is counted and gets the current status, so a 404 still sends the body, with
	 * its length in bytes.
	 */
	void answer(HttpExchange ex, String body) throws IOException {
		requests.incrementAndGet();
		byte[] bytes = body.getBytes();
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/**
	 * text1 is pasted into the JSON without escaping, so a value containing a quote yields an
	 * unparsable body.
	 */
	static String json(boolean adfalcon, String text1) {
		return "{\"adfalcon\":" + adfalcon + ",\"NotificationLinkApp\":\"" + APP
				+ "\",\"NotificationText1\":\"" + text1 + "\",\"NotificationText2\":\"Text two\"}";
	}

	// the next check's time after a round, in minutes from now
	long round(String body) throws InterruptedException {
		json = body;
		Start.round();
		return Start.minutesToNextCheck(preferences);
	}

	@Test
	public void roundSavesLinkAndFlagAndPostsThePromotedApp() throws Exception {
		// A successful round schedules the next check 5 * 60 = 300 minutes ahead, against 5 after
		// a failure.
		assertEquals(5 * 60, round(json(true, "Text one")));
		assertEquals("list address", preferences.getString("Link", null));
		assertTrue(preferences.getBoolean("adfalcon", false));
		Notification n = shadowOf(nm).getNotification(2);
		assertEquals("Text one", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text two", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("market://details?id=com.example.app", shadowOf(n.contentIntent).getSavedIntent().getDataString());
		// Masking with the two flags compares only those bits and ignores any others the service
		// sets.
		assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR,
				n.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR));
	}

	@Test
	public void noNotificationForAnAppAlreadyShownNorWithoutText1() throws Exception {
		// With the same link already stored, the round treats the app as already shown and posts
		// nothing, yet still saves the flag.
		preferences.edit().putString("NotificationLinkApp", APP).commit();
		round(json(true, "Text one"));
		assertTrue(preferences.getBoolean("adfalcon", false));

		// Clearing first keeps keys from the previous round from ending Start.round's waits early.
		preferences.edit().clear().commit();
		round(json(false, ""));
		assertFalse(preferences.getBoolean("adfalcon", true));
		assertFalse(preferences.contains("NotificationLinkApp"));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void retryIn5MinutesAfterFailedDownloadBadBodyOrNoConnection() throws Exception {
		status = 404;
		assertEquals(5, round(json(true, "Text one")));
		assertFalse(preferences.contains("Link"));

		preferences.edit().clear().commit();
		status = 200;
		assertEquals(5, round("not the JSON"));
		assertFalse(preferences.contains("adfalcon"));

		preferences.edit().clear().commit();
		// Reset so the next check counts only requests made while every network reads as
		// disconnected.
		requests.set(0);
		for (NetworkInfo ni : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		assertEquals(5, round(json(true, "Text one")));
		assertEquals(0, requests.get());
	}

	@Test
	public void destroyStopsTheThreadAndAsksAndroidToStartItAgain() throws InterruptedException {
		json = json(true, "Text one");
		ServiceController<MyService> service = Start.round();
		// The thread is captured before destroy so the test can still join it afterwards.
		Thread thread = service.get().td;
		service.destroy();
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		thread.join(10 * 1000);
		assertFalse(thread.isAlive());
	}
}
