/*
 * Plays a file in a SurfaceView through an IjkMediaPlayer that each setVideoPath call creates anew
 * and prepares asynchronously. start, pause, stopPlayback and getVideoHeight act on that player,
 * and they do nothing, or give 0, when there is none.
 */
package com.zalterio.video;

import android.content.Context;
import android.view.SurfaceView;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkVideoView extends SurfaceView {
	public int video_height;
	private IjkMediaPlayer mMediaPlayer;

	public IjkVideoView(Context context) {
		super(context);
	}

	public void setVideoPath(String path) {
		mMediaPlayer = new IjkMediaPlayer();
		try {
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setDisplay(getHolder());
			mMediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed data source releases the new player and leaves the field null.
			stopPlayback();
		}
	}

	public void start() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}

	public void pause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
	}

	public void stopPlayback() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public int getVideoHeight() {
		return mMediaPlayer == null ? 0 : mMediaPlayer.getVideoHeight();
	}
}
