/*
 * Shows how a host activity embeds the movie SDK and feeds it playback time. HostActivity hands
 * the SDK singleton a FrameLayout and asks for movie 1001. playMovie then posts positions from 0
 * to 20 s in 100 ms steps to the SDK's handler, printing each new toast. It pauses and resumes the
 * movie at 8 s, and after releaseSdk it waits for the end_play report.
 */
package com.zalterio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalterio.sdk.MovieSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import adservice.AdService;

// A host app's movie screen under Robolectric, with the ad service stand-in; not part of the test run.
@RunWith(RobolectricTestRunner.class)
public class MovieExample {
	public static class HostActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout container = new FrameLayout(this);
			setContentView(container);
			MovieSdk.getMovieInstance().intLayout(this, container);
			// The ve_info request carries mid=1001_720&cpid=7, and the ad service drops the _720
			// suffix to find the ads placed for 1001.
			MovieSdk.getMovieInstance().setHttpUrl("1001", 7, "720");
		}
	}

	@Test
	public void playMovie() throws Exception {
		ShadowLog.stream = System.out;
		AdService adService = new AdService();
		// Ads at 6 s lasting 4 s and at 15 s lasting 3 s.
		adService.place("1001", "ad-1", 6, 4, "placeholder media 1".getBytes());
		adService.place("1001", "ad-2", 15, 3, "placeholder media 2".getBytes());
		ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class);
		// Set before setup, because setup runs onCreate and with it intLayout.
		shadowOf(controller.get().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		controller.setup();

		MovieSdk sdk = MovieSdk.getMovieInstance();
		Toast toast = null;
		for (int position = 0; position <= 20000; position += 100) {
			sdk.mHandler.obtainMessage(0, position, 0).sendToTarget();
			// Idling runs the posted message before the toast is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowToast.getLatestToast() != toast) {
				toast = ShadowToast.getLatestToast();
				System.out.println("host: toast at " + position + " ms: " + ShadowToast.getTextOfLatestToast());
			}
			if (position == 8000) {
				System.out.println("host: movie paused at " + position + " ms");
				sdk.pauseVideo();
				System.out.println("host: movie resumed");
				sdk.startVideo();
			}
			Thread.sleep(10);
		}
		sdk.releaseSdk();
		// end_play goes out in the background, so this polls up to 100 times 50 ms, 5 s in all,
		// for it.
		for (int i = 0; i < 100 && adService.requests.stream().noneMatch(r -> r.contains("user_if=end_play")); i++) {
			Thread.sleep(50);
		}
		controller.destroy();
		adService.stop();
	}
}
