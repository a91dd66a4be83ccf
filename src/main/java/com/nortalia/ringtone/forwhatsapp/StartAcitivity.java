/*
 * Splash screen that waits about a second while in the foreground, then routes on in finish().
 * onCreate turns any deep link in the intent data into deepLinkKey and runs start-up work;
 * onResume starts the SplashTimer and onPause cancels it, so the wait starts over each time the
 * screen comes back. When the timer ends, finish() records a notification id if one was passed in,
 * then opens SearchActivity for an onSearchKey extra or otherwise MainActivity with deepLinkKey,
 * and may open the link named by the openApp extra.
 */
package com.nortalia.ringtone.forwhatsapp;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.widget.Toast;

import com.nortalia.ringtone.forwhatsapp.service.AlarmNotification;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.Arrays;
import java.util.List;

public class StartAcitivity extends Activity {

	private SplashTimer splashTimer;
	private String deepLinkKey = "";

	public void startSplashTimer() {
		// The guard keeps only one timer running; it lasts 1000 ms, and its 200 ms ticks do
		// nothing.
		if (splashTimer == null) {
			splashTimer = new SplashTimer(1000, 200);
			splashTimer.start();
		}
	}

	@Override
	public void finish() {
		// Cancelling here stops a timer that is still pending from calling finish a second time.
		if (splashTimer != null) {
			splashTimer.cancel();
		}

		String idSent = getIntent().getStringExtra("idLastSent");
		// Only a non-empty id is recorded, and the app icon badge count is cleared with it.
		if (idSent != null && !idSent.isEmpty()) {
			AlarmNotification.recordSentId(idSent);
			ShortcutBadger.removeCount(getApplicationContext());
		}
		String onSearchKey = getIntent().getStringExtra("onSearchKey");
		if (onSearchKey != null && !onSearchKey.isEmpty()) {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("onSearchKey", onSearchKey);
			startActivity(intent,
					ActivityOptions.makeCustomAnimation(StartAcitivity.this, R.anim.show_search, R.anim.hide_search).toBundle());
			
			MainApplication application = (MainApplication) getApplication();
            if (application != null) {
            	application.trackEventDetail(getClass().getSimpleName(), "OpenFromNotify", onSearchKey, idSent);
            }
		} else {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			// NEW_TASK is needed because the activity is started from the application context, not
			// from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Bundle options = ActivityOptions.makeCustomAnimation(
					getApplicationContext(),
                    R.anim.show_main_activity, R.anim.hide_start_activity)
					.toBundle();
			// add deeplink key
			if(!AppUtils.isEmpty(deepLinkKey)){
				intent.putExtra("onSearchKey", deepLinkKey);
			}
			getApplicationContext().startActivity(intent, options);
		}

		String openApp = getIntent().getStringExtra("openApp");
		if (openApp != null && openApp.length() > 0) {
			app.rating.promo.RateDialog.openLink(this, openApp);
		}
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_starting);
		boolean restart = false;
		Intent intent = getIntent();
		// On a restart the apology toast shows, and screen tracking and prepareStart are skipped.
		if ("true".equals(intent.getStringExtra("restart"))) {
			Toast.makeText(this, "Sorry, the application has unknown error.\nIt needs to restart...",
                    Toast.LENGTH_LONG).show();
			restart = true;
		}
		//check deep link request
		if(intent!=null && intent.getData()!=null){
			String deepLink = String.valueOf(intent.getData());

			// Segments are tried in this order, and the first one found past the start of the link
			// wins.
			List<String> segments = Arrays.asList("/tim-kiem/", "/bai-hat/", "/danh-muc/", "/top-news", "/top-downloads");
			
			String typeKey = "";
			for(String segment : segments){
				int index =deepLink.indexOf(segment); 
				if( index>0){
					typeKey = segment;
					index+=typeKey.length();
					
					if(typeKey.equals("/top-news")){
						deepLinkKey = "topnew";
					}else if(typeKey.equals("/top-downloads")){
						deepLinkKey = "topdown";
					}else{
						// The text after the segment becomes the query:
						// ".../tim-kiem/love_song-remix.html" gives "love song remix", and the
						// loop folds runs of spaces into one.
						deepLinkKey = deepLink.substring(index);
						deepLinkKey = deepLinkKey.replace(".html", "").replace("_", " ").replace("-", " ").replace("%20", " ").replace("+", " ");
						deepLinkKey = deepLinkKey.replace(".", " ");
						while (deepLinkKey.contains("  ")) {
							deepLinkKey = deepLinkKey.replace("  ", " ");
						}
					}
					break;
				}
			}
		}

		try {
			((MainApplication) getApplication()).setListVisible(true);
		} catch (Exception e) {
			AppUtils.logError(e);
		}
		if (!restart) {
			((MainApplication) getApplication()).trackScreen(getClass().getSimpleName());
			AppUtils.prepareStart(this);
		}
	}

	@Override
	protected void onResume() {
		startSplashTimer();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The timer stops while the splash is not shown; onResume starts a new one.
		if (splashTimer != null) {
			splashTimer.cancel();
			splashTimer = null;
		}
		super.onPause();
	}

	/**
	 * When the countdown ends it calls finish, which does the routing.
	 */
	private class SplashTimer extends CountDownTimer {

		public SplashTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			finish();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
}
