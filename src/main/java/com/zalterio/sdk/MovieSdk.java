/*
 * Plays downloaded video ads over a host view, timed against a playback position delivered to
 * mHandler. intLayout must run first: it attaches the overlay layout, creates the cache directory
 * and starts device reporting. setHttpUrl then fetches the ad list, and HttpUtil calls back into
 * jsonEend, which starts one DownFile per accepted entry into that directory. mHandler, fed
 * positions in milliseconds, loads a finished download 2.9 to 4 seconds before its start, starts
 * it near its start time, and closes it after its length, then sends a view report. State is
 * shared through static fields that download, network and UI threads all touch.
 */
package com.zalterio.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.zalterio.util.DownFile;
import com.zalterio.util.HttpUtil;
import com.zalterio.util.MovieData;
import com.zalterio.util.UserResUtil;
import com.zalterio.video.IjkVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class MovieSdk {
	public static Activity mContext;
	
	/**
	 * Millisecond offsets added to an ad's start and end times. dpVideo may change them once per
	 * ad list, based on the video height of the first ad loaded.
	 */
	private int correct_start_time = -40;
	private int correct_end_time = -60;
	
	/**
	 * Ads of the current list. jsonEend replaces it wholesale on the network thread, and mHandler
	 * reads it.
	 */
	private static ArrayList<MovieData.Data> sVideos = new ArrayList<MovieData.Data>();
	/**
	 * Running downloads. setHttpUrl flags each one for cancellation before a new list replaces
	 * them.
	 */
	private static ArrayList<DownFile> down_list = new ArrayList<DownFile>();
	
	private static String Path;
	private String tmp_file;
	private IjkVideoView mVideoview;
	private RelativeLayout re;
	private File mFile;
	
	private boolean isDeviceOK = true;
	// 单例模式
	private MovieSdk() {
	}
	private static MovieSdk instance = new MovieSdk();

	public static MovieSdk getMovieInstance() {
		return instance;
	}
	
	/**
	 * Index into sVideos of the ad on screen, or -1 after one closes. The close check in mHandler
	 * reads the start and length from this entry.
	 */
	public static int now_play_index;
	public static MovieData movieData;
	/**
	 * These two flags form a small state machine: both false is idle, init-over alone means loaded
	 * and waiting, and both true means playing.
	 */
	private boolean is_second_view_init_over;
	private boolean is_second_view_playing_video;
	
	public void intLayout(Activity context,ViewGroup vg){
		mContext = context;
		re = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		
		re.setGravity(Gravity.CENTER);
		vg.addView(re, lp);

		// The cache sits under the app files directory. mkdir creates only this last level, which
		// is enough because getFilesDir already exists.
		Path = mContext.getFilesDir().getPath()+"/MovieCache/";
		tmp_file = Path+ "tmp.mp4";
		mFile = new File(Path);
		if (!mFile.exists()) {
			mFile.mkdir();
		}
		getScreenWh();
		// Runs last, so mContext is already set when UserResUtil's threads write preferences.
		register();
	}
	
	
	public boolean isvideo;
	public void setHttpUrl(String mid, int cpid, String bit) {
		// mid and bit are joined by an underscore, so mid 12 with bit hd sends mid=12_hd.
		String url = NetUrl.UrlTest + "/api/ve_info?mid=" + mid + "_" + bit
				+ "&cpid=" + cpid + "&request_from=8&is_Enc=1";
		isvideo = false;
		// Stops any ad on screen, cancels running downloads and empties the cache before the new
		// list is requested.
		if(re != null && mVideoview !=null){
			mVideoview.stopPlayback();
			re.removeAllViews();
		}
		if(down_list.size()>0){
			for(int i=0;i<down_list.size();i++){
				DownFile downFile = down_list.get(i);
				downFile.isColse = true;
			}
		}
		// Lets dpVideo recalibrate the offsets for the first ad of the new list.
		isCorrect = false;
		clearCache();
		HttpUtil.getData(url);
	}
	
	/**
	 * Runs on HttpUtil's worker thread, not the UI thread. Each entry's file path is the cache
	 * directory plus adid plus .zry. An entry whose resolved path falls outside the cache
	 * directory, such as one whose adid contains ../, is skipped and gets no file_path and no
	 * download.
	 */
	public static void jsonEend(String result) {
		movieData = JSON.parseObject(result, MovieData.class);
		down_list.clear();
		if (movieData != null) {
			sVideos = movieData.videos;
			for(int i=0;i<sVideos.size();i++){
				String file_name = sVideos.get(i).adid+".zry";
				String file_path = Path+file_name;
				if (!isInsideCache(new File(file_path))) {
					continue;
				}
				sVideos.get(i).file_path = file_path;
				MovieData.Data data = sVideos.get(i);
				// The DownFile constructor starts its own thread, so the download begins here.
				DownFile downFile = new DownFile(sVideos.get(i).url,file_path,data);
				down_list.add(downFile);
			}
		}
	}
	
	/**
	 * Compares canonical paths with a trailing separator, so a sibling directory such as
	 * MovieCacheX does not pass the prefix test. Any IOException counts as outside.
	 */
	private static boolean isInsideCache(File file) {
		try {
			String base = new File(Path).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * msg.arg1 is the current position in milliseconds. For start "30.5", the load window is 26500
	 * to 27600. With the default offset of -40, playback starts between 30460 and 30560.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			for (int i = 0; i < sVideos.size(); i++) {
				MovieData.Data data = sVideos.get(i);
				int start_time = (int) (Float.parseFloat(data.start) * 1000);
				
				// 视频下载完成，准备播放
				if (!is_second_view_init_over&& !is_second_view_playing_video
						&& msg.arg1 >= start_time - 4000
						&& msg.arg1 <= start_time - 2900) {
						// Only a completed download is loaded. An unfinished one is checked again
						// on later messages that fall inside the window.
						if(data.is_down_over){
							initVideo(data.file_path);
							now_play_index = i;
							is_second_view_init_over = true;
						}
				}

				// This start check runs against every entry's start time, so any entry whose
				// window matches starts the loaded view.
				if (!is_second_view_playing_video&&is_second_view_init_over
						&& msg.arg1 >= start_time+correct_start_time
						&& msg.arg1 <= start_time+correct_start_time+100) {

					is_second_view_playing_video = true;
					Log.e("zalterio", "开始播放广告");
					mVideoview.start();
				}

				// Close uses the entry at now_play_index. With start 30500, second "15" and end
				// offset -60, the ad closes once the position reaches 45440, or if it drops below
				// 30460 after a seek back.
				if (is_second_view_playing_video&&is_second_view_init_over) {
					start_time = (int) (Float
							.parseFloat(sVideos.get(now_play_index).start) * 1000);
					int second = (int) (Float
							.parseFloat(sVideos.get(now_play_index).second) * 1000);
					if (msg.arg1 >=start_time + second + correct_end_time
							|| msg.arg1 < start_time + correct_start_time) {
						Log.e("zalterio", "广告关闭");
						closePlayer();
						// The flags are cleared before now_play_index becomes -1, so later loop
						// iterations skip this block and never index with -1.
						is_second_view_init_over = false;
						is_second_view_playing_video = false;
						TelephonyManager telephonyManager = (TelephonyManager) mContext
								.getSystemService(Context.TELEPHONY_SERVICE);
						String imei = telephonyManager.getDeviceId();
						// The view report appends the device id as userFlag to the entry's pv URL.
						String pv = sVideos.get(now_play_index).pv
								+ "&userFlag=" + imei;
						HttpUtil.playCallback(pv);
						now_play_index = -1;
					}

				}
			}
		}
	};

	
	private void initVideo(String file_path){
		// Native libraries load once per process. The view is added full-size to the overlay
		// before dpVideo hands it a file.
		IjkMediaPlayer.loadLibrariesOnce(null);
		IjkMediaPlayer.native_profileBegin("libijkplayer.so");
		mVideoview = new IjkVideoView(mContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		re.addView(mVideoview, lp);
		dpVideo(file_path);
	}

	private boolean isCorrect= false;
	private void dpVideo(final String file_path) {
		Toast.makeText(mContext, "广告准备开始播放", Toast.LENGTH_SHORT).show();
		// On a worker thread, the ad file is copied to tmp.mp4 without its first 66 bytes, and the
		// path is then set on the UI thread. The view is captured in a local, so this thread keeps
		// the same view even if mVideoview is later replaced.
		final IjkVideoView videoview = mVideoview;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FileInputStream in = new FileInputStream(file_path);
					in.skip(66);
					FileOutputStream ot = new FileOutputStream(tmp_file);

					byte[] buffer = new byte[1024];
					int n = 0;
					while ((n = in.read(buffer)) != -1) {
						ot.write(buffer, 0, n);
					}
					in.close();
					ot.close();

					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							videoview.setVideoPath(tmp_file);
						}
					});
					
					// Runs once per ad list. After a one-second wait, the video height sets the
					// offsets: 900 to 1200 gives -100 at start, 500 to 899 gives -70, and any
					// other height leaves the current values.
					if(!isCorrect){
						SystemClock.sleep(1000);
						int height = videoview.getVideoHeight();
						videoview.video_height = height;
						if(height <=1200 && height >=900){
							correct_start_time = -100;
							correct_end_time = -60;
						} else if(height <900 && height >=500){
							correct_start_time = -70;
							correct_end_time = -60;
						}
						isCorrect = true;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	// 关闭播放
	private void closePlayer() {
		// The temporary copy is deleted only when a view existed. The downloaded ad file stays in
		// the cache.
		if (mVideoview != null) {
			re.removeAllViews();
			mVideoview.stopPlayback();
			mVideoview = null;
			
			File file = new File(tmp_file);
			file.delete();
		}
	}

	private void clearCache() {
		// Deletes the direct children of the cache directory, both downloaded ads and tmp.mp4, but
		// keeps the directory itself.
		if (mFile.isDirectory()) {
			File childFile[] = mFile.listFiles();
			for (File f : childFile) {
				f.delete();
			}
		}
	}

	private void getScreenWh() {
		DisplayMetrics metric = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int screen_width = metric.widthPixels; // 屏幕宽度（像素）
		int screen_height = metric.heightPixels; // 屏幕高度（像素）
	}

	public void startVideo() {
		// Both this method and pauseVideo do nothing when no ad view is loaded.
		if(mVideoview !=null){
			mVideoview.start();
		}
	}

	public void pauseVideo() {
		if(mVideoview !=null){
			mVideoview.pause();
		}
	}

	
	
	private void register(){
		// Fills the UserResUtil statics before any reporting thread starts, because those threads
		// read them to build URLs.
		UserResUtil.user_phone_type = Build.MODEL;
		TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		UserResUtil.user_imei = telephonyManager.getDeviceId();
		// user_flag is the MD5 hex of the device id followed by a fixed suffix.
		UserResUtil.user_flag = UserResUtil.md5(UserResUtil.user_imei + "SALT_PLACEHOLDER");
		UserResUtil.user_os_version = Build.VERSION.RELEASE;

		// Registration is sent only until the stored register flag is true. Heartbeat and start
		// are sent on every call.
		boolean register = UserResUtil.getBoolean(mContext, "register", false);
		if (!register) {
			UserResUtil.register();
		}
		UserResUtil.heartbeat();

		long time = System.currentTimeMillis() / 1000;
		UserResUtil.user_start_time = UserResUtil.user_start_tag = String.valueOf(time);

		// Uses the user type stored by an earlier heartbeat. The heartbeat started above may
		// overwrite it.
		UserResUtil.user_type = UserResUtil.getString(mContext, "user_type", null);
		UserResUtil.start();
	}

	/**
	 * Reports the end time, then empties the cache.
	 */
	public void releaseSdk() {
		long time = System.currentTimeMillis() / 1000;
		UserResUtil.user_end_time = String.valueOf(time);
		UserResUtil.end();
		clearCache();
	}
}
