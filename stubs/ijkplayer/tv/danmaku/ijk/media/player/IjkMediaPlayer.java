/*
 * Stand-in for ijkplayer's IjkMediaPlayer, a native FFmpeg player that can't load on the JVM.
 * It keeps its data source and play state and logs each change; it decodes nothing, so it knows no video size.
 */
package tv.danmaku.ijk.media.player;

import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class IjkMediaPlayer {
	private String mDataSource;
	private String mState = "idle";

	public static void loadLibrariesOnce(Object libLoader) {
	}

	public static void native_profileBegin(String libName) {
	}

	public void setDataSource(String path) throws IOException {
		if (!new File(path).isFile()) {
			throw new FileNotFoundException(path);
		}
		mDataSource = path;
		setState("initialized");
	}

	public void setDisplay(SurfaceHolder sh) {
	}

	public void prepareAsync() {
		// Prepared at once in this stub, unlike ijkplayer, which prepares in the background.
		setState("prepared");
	}

	public void start() {
		setState("started");
	}

	public void pause() {
		setState("paused");
	}

	public void stop() {
		setState("stopped");
	}

	public void release() {
		setState("released");
	}

	public int getVideoHeight() {
		return 0;
	}

	private void setState(String state) {
		Log.i("IjkMediaPlayer", mState + " -> " + state + ": " + mDataSource);
		mState = state;
	}
}
