/*
 * Tests the movie SDK singleton against a local ad service that its requests reach through the
 * HTTP proxy settings: registration, cache handling and ad download when a movie loads, and the ad
 * player's lifecycle. Playback is simulated by posting positions in milliseconds to the SDK's
 * handler and idling the main looper. Player states come from the IjkMediaPlayer log tag, and
 * background work is awaited by polling. The movie tests each use their own movie id.
 */
package com.zalterio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalterio.util.UserResUtil;
import com.zalterio.video.IjkVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import adservice.AdService;

@RunWith(RobolectricTestRunner.class)
public class MovieSdkTest {
	private static final String IMEI = "356938035643809";
	private static final byte[] MEDIA = "media bytes".getBytes();
	private final MovieSdk sdk = MovieSdk.getMovieInstance();
	private AdService adService;
	private Activity activity;
	private FrameLayout container;
	private File cache;

	@Before
	public void setUp() throws Exception {
		adService = new AdService();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
		container = new FrameLayout(activity);
		activity.setContentView(container);
		cache = new File(activity.getFilesDir(), "MovieCache");
	}

	@After
	public void tearDown() {
		adService.stop();
	}

	@Test
	public void intLayoutAddsLayerAndRegistersOnce() throws Exception {
		// Clearing both preferences forces a fresh registration.
		UserResUtil.removeString(activity, "register");
		UserResUtil.removeString(activity, "user_type");
		int registers = count("/register?");
		sdk.intLayout(activity, container);
		assertTrue(container.getChildAt(0) instanceof RelativeLayout);
		assertTrue(cache.isDirectory());
		// The first layout registers and stores a user type once the server answers.
		waitFor(() -> UserResUtil.getBoolean(activity, "register", false)
				&& UserResUtil.getString(activity, "user_type", null) != null);

		int starts = count("user_if=start_play");
		// A second layout sends another start_play and now reads "registered", since the heartbeat
		// finds the earlier /register with this user_flag. The register count rising by only one
		// shows that it did not register again.
		sdk.intLayout(activity, container);
		waitFor(() -> count("user_if=start_play") > starts
				&& "registered".equals(UserResUtil.getString(activity, "user_type", null)));
		assertEquals(registers + 1, count("/register?"));
	}

	@Test
	public void setHttpUrlClearsCacheAndDownloadsAdsInsideIt() throws Exception {
		attach();
		File stale = new File(cache, "stale.zry");
		assertTrue(stale.createNewFile());
		loadMovie("m2");
		assertFalse(stale.exists());
		// The movie id carries the resolution: m2 with "720" is requested as mid=m2_720 with cpid
		// 3.
		assertEquals(1, count("/api/ve_info?mid=m2_720&cpid=3&"));
		File file = new File(cache, "m2-ad.zry");
		// The file holds 66 zero header bytes and then the 11 media bytes, 77 in all; it is polled
		// because the download runs in the background.
		waitFor(() -> file.length() == AdService.HEADER_SIZE + MEDIA.length);
		byte[] expected = new byte[AdService.HEADER_SIZE + MEDIA.length];
		System.arraycopy(MEDIA, 0, expected, AdService.HEADER_SIZE, MEDIA.length);
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
		// The ad id ../x would name a file outside the cache, so it is neither fetched nor
		// written.
		assertEquals(0, count("/ad?adid=..%2Fx"));
		assertFalse(new File(activity.getFilesDir(), "x.zry").exists());
	}

	@Test
	public void adIsPreparedStartedAndClosedWithTheMovie() throws Exception {
		attach();
		loadMovie("m3");
		ViewGroup layer = (ViewGroup) container.getChildAt(0);
		// With the ad at 5 s, no toast shows up to 900 ms; at 1000 ms the toast and the ad view
		// appear.
		play(0, 900);
		assertNull(ShadowToast.getLatestToast());
		play(1000, 1000);
		assertEquals("广告准备开始播放", ShadowToast.getTextOfLatestToast());
		assertTrue(layer.getChildAt(0) instanceof IjkVideoView);
		waitFor(() -> playerState("-> prepared"));
		// The ad stays prepared until 5000 ms and plays through 6900 ms. It closes at 7000 ms, its
		// 5 s start plus 2 s, and reports pv once.
		play(1100, 4900);
		assertTrue(playerState("-> prepared"));
		play(5000, 5000);
		assertTrue(playerState("-> started"));
		play(5100, 6900);
		assertEquals(1, layer.getChildCount());
		play(7000, 7000);
		assertEquals(0, layer.getChildCount());
		assertTrue(playerState("-> released"));
		waitFor(() -> count("/pv?adid=m3-ad&userFlag=" + IMEI) == 1);
		play(7100, 9100);
		assertEquals(0, layer.getChildCount());
	}

	@Test
	public void adPausesResumesAndClosesWhenTheMovieSeeksBack() throws Exception {
		attach();
		loadMovie("m4");
		ViewGroup layer = (ViewGroup) container.getChildAt(0);
		play(1000, 1000);
		waitFor(() -> playerState("-> prepared"));
		play(1100, 5000);
		// At 5000 ms the ad is playing, so pausing and starting the movie pause and start the ad
		// too.
		sdk.pauseVideo();
		assertTrue(playerState("started -> paused"));
		sdk.startVideo();
		assertTrue(playerState("paused -> started"));
		// Seeking back to 3000 ms, before the ad's start, removes the ad and releases its player.
		play(3000, 3000);
		assertEquals(0, layer.getChildCount());
		assertTrue(playerState("-> released"));
	}

	@Test
	public void releaseSdkReportsEndAndClearsCache() throws Exception {
		attach();
		loadMovie("m5");
		sdk.releaseSdk();
		// The cache is emptied at once, while the end_play report arrives later.
		assertEquals(0, cache.list().length);
		waitFor(() -> count("user_if=end_play") == 1);
	}

	private void attach() throws Exception {
		sdk.intLayout(activity, container);
		waitFor(() -> UserResUtil.getString(activity, "user_type", null) != null);
	}

	// an ad at 12 s whose file would fall outside the cache, and one at 5 s for 2 s
	private void loadMovie(String mid) throws Exception {
		adService.place(mid, "../x", 12, 2, MEDIA);
		adService.place(mid, mid + "-ad", 5, 2, MEDIA);
		sdk.setHttpUrl(mid, 3, "720");
		// Waits for the 5 s ad only, because the ../x ad is never downloaded.
		waitFor(() -> MovieSdk.movieData != null && MovieSdk.movieData.videos.stream()
				.anyMatch(data -> data.adid.equals(mid + "-ad") && data.is_down_over));
	}

	private void play(int from, int to) {
		// The range is inclusive in 100 ms steps, and each message is handled before the next is
		// posted, so play(1000, 1000) sends one position.
		for (int position = from; position <= to; position += 100) {
			sdk.mHandler.obtainMessage(0, position, 0).sendToTarget();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private boolean playerState(String change) {
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("IjkMediaPlayer");
		// Only the latest log line counts, and the colon ends the new state, so "-> prepared"
		// matches a line like "initialized -> prepared: path".
		return !logs.isEmpty() && logs.get(logs.size() - 1).msg.contains(change + ":");
	}

	private int count(String part) {
		return (int) adService.requests.stream().filter(request -> request.contains(part)).count();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times 50 ms, 10 s in all, then asserts once more so a timeout fails the
		// test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
