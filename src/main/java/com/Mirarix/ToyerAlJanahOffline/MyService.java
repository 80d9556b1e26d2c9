/*
 * A background service that runs a worker thread which wakes every minute. Once the stored
 * next-fetch time in default shared preferences has passed and Wi-Fi or mobile data is connected,
 * the thread fetches a link text and a JSON settings object from two URLs. Results are saved in
 * shared preferences under "Link", "adfalcon" and "NotificationLinkApp", and a notification link
 * that differs from the stored one posts a status-bar notification. The thread and the response
 * callbacks share the "time_update_list" timestamp: starting a fetch pushes it five hours ahead,
 * and any failure pulls it back to five minutes ahead. Destroying the service stops the thread and
 * starts the service again.
 */
package com.Mirarix.ToyerAlJanahOffline;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Calendar;

import org.json.JSONObject;

public class MyService extends Service {
	/**
	 * Current worker. A thread keeps looping only while this field still points at it, so clearing
	 * the field tells that worker to stop.
	 */
	ThreadDemo td;

	@Override
	public void onStart(Intent intent, int startId) {

	}

	// restart the service whenever it is destroyed
	@Override
	public void onDestroy() {
		// Clearing td before the interrupt makes the loop's td == this check fail, so the
		// interrupted sleep ends the run instead of starting another pass.
		ThreadDemo worker = td;
		td = null;
		worker.interrupt();
		startService(new Intent(this, MyService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only started use is supported; any attempt to bind throws.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		td = new ThreadDemo();
		td.start();
	}

	/**
	 * Scans every network the ConnectivityManager reports and returns true if any network of type
	 * WIFI or MOBILE is connected; all other types are ignored.
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	public void Add_adfalcon(boolean adfalcon) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("adfalcon", adfalcon);
		editor.commit();
	}

	public void Add_Link(String Link) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("Link", Link);
		editor.commit();
	}

	public void add_time(long time) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("time_update_list", time);
		editor.commit();
	}

	// get time saved
	public Long get_time() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to 0 when nothing is stored, so the first loop pass always finds the fetch due.
		Long time = preferences.getLong("time_update_list", 0);
		return time;
	}

	private class ThreadDemo extends Thread {
		public void run() {
			while (td == this) {
				try {
					if (get_time() <= Calendar.getInstance().getTimeInMillis()) {
						if (haveNetworkConnection()) {

							// Set before the requests: 5 * 60 * 60 * 1000 = 18,000,000 ms, five
							// hours ahead. Failure paths in the callbacks overwrite it with a
							// five-minute retry, so only a round in which both requests succeed
							// waits the full interval.
							add_time(Calendar.getInstance().getTimeInMillis()
									+ (5 * 60) * 60 * 1000);
							AsyncHttpClient client = new AsyncHttpClient();
							// The request runs asynchronously, and the whole response body is
							// stored as-is under "Link".
							client.get(
									"http://content.example/links_andriod/Toyer_Al_Janah_offLine.txt",
									new AsyncHttpResponseHandler() {

										@Override
										public void onSuccess(String result) {
											Add_Link(result);
										}

										@Override
										public void onFailure(Throwable error,
												String content) {
											add_time(Calendar.getInstance()
													.getTimeInMillis()
													+ 5 * 60 * 1000);
										}
									});

							// Seconds since the epoch, sent as the not parameter so that the
							// request URL changes every second.
							long tsLong = System.currentTimeMillis() / 1000;

							client = new AsyncHttpClient();
							client.get(
									"http://content.example/Toyer_Al_Janah_offLine/adfalcon.php?not="
											+ tsLong,
									new AsyncHttpResponseHandler() {

										@Override
										public void onSuccess(String response) {
											JSONObject obj;
											try {
												obj = new JSONObject(response);

												// getBoolean and getString throw when a key is
												// missing, which lands in the catch and sets a
												// five-minute retry. "adfalcon" is saved before the
												// notification keys are read.
												Boolean adfalcon = obj
														.getBoolean("adfalcon");
												Add_adfalcon(adfalcon);

												String NotificationLinkApp = obj
														.getString("NotificationLinkApp");
												String NotificationText1 = obj
														.getString("NotificationText1");
												String NotificationText2 = obj
														.getString("NotificationText2");

												// Notifies only when the link and the first text are
												// both nonblank and the link differs from the stored
												// one. The link is stored before notifying, so the
												// same link never notifies twice.
												if (!NotificationLinkApp
														.equals("")
														&& !NotificationText1
																.equals("")) {
													if (!Get_NotificationLinkApp()
															.equals(NotificationLinkApp)) {
														Add_NotificationLinkApp(NotificationLinkApp);
														NotificationAdApp(
																NotificationLinkApp,
																NotificationText1,
																NotificationText2);
													}
												}

											} catch (Exception e) {
												add_time(Calendar.getInstance()
														.getTimeInMillis()
														+ 5 * 60 * 1000);
											}
										}

										@Override
										public void onFailure(Throwable error,
												String content) {
											add_time(Calendar.getInstance()
													.getTimeInMillis()
													+ 5 * 60 * 1000);
										}
									});
						} else {
							// With no connection, the next check is 5 * 60 * 1000 = 300,000 ms
							// ahead, five minutes.
							add_time(Calendar.getInstance().getTimeInMillis()
									+ 5 * 60 * 1000);
						}
					}
				} catch (Exception e) {
					add_time(Calendar.getInstance().getTimeInMillis() + 5 * 60
							* 1000);
				}
				try {
					// One-minute pause between checks; an interrupt from onDestroy arrives here.
					Thread.sleep(60 * 1000);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void NotificationAdApp(String link, String text1, String text2) {
		Context context = getApplicationContext();

		Intent intentDescription = new Intent(Intent.ACTION_VIEW);
		String id = Uri.parse(link).getQueryParameter("id");
		intentDescription.setData(Uri.parse("market://details?id="
				+ (id != null ? id : link)));
        
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent made here.
        PendingIntent pIntent= PendingIntent.getActivity(this, 0, intentDescription, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification myNotification = new Notification.Builder(context)
				.setContentTitle(text1)
				.setContentText(text2)
				.setTicker("Notification!")
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pIntent)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_launcher)
				.build();
		// Added after build, so the notification survives clear-all, while setAutoCancel still
		// removes it when it is tapped.
		myNotification.flags |= Notification.FLAG_NO_CLEAR;

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// A fixed id of 2 means each new notification replaces the previous one.
		notificationManager.notify(2, myNotification);

	}

	public void Add_NotificationLinkApp(String NotificationLinkApp) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("NotificationLinkApp", NotificationLinkApp);
		editor.commit();
	}

	public String Get_NotificationLinkApp() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Returns an empty string when no link has been stored yet.
		String NotificationLinkApp = preferences.getString(
				"NotificationLinkApp", "");
		return NotificationLinkApp;
	}

}
