/*
 * Plays one video from the app's assets full screen. It returns the caller's callback URL as the
 * result when playback completes, when it is skipped, or when the asset is missing. The launching
 * Intent must carry a file name, a callback URL and a story id, and subclasses supply the layout,
 * surface and skip-button ids. A MediaPlayer is built and prepared asynchronously each time the
 * surface is created, and released when the surface is destroyed. The playback position is kept in
 * mCurrentVideoPosition, so the next prepare resumes from it; onStop pauses the player and onStart
 * restarts a player that is still prepared.
 */
package jp.dorravel.common.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import jp.dorravel.framework.maidengine.util.Storage;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

public abstract class AssetVideoPlayerActivityBase extends Activity
													implements SurfaceHolder.Callback,
																MediaPlayer.OnPreparedListener,
																MediaPlayer.OnSeekCompleteListener,
																MediaPlayer.OnCompletionListener {
	public static final String KEY_FILE_NAME ="file_name";
	public static final String KEY_CALLBACK_URL = "callback_url";
	public static final String KEY_STORY_ID = "story_id";
	/**
	 * Static, and overwritten by every getIntentForAssetVideoPlayerActivity call; finishWithResult
	 * hands it to setResult as the result code.
	 */
	public static int REQUEST_CODE_PLAY_VIDEO = -1;

	private String mFileName;
	private String mCallbackUrl;
	private String mStoryId;
	/**
	 * Milliseconds into the video, saved on pause and on release; zero means start from the
	 * beginning.
	 */
	private int mCurrentVideoPosition = 0;
	/**
	 * True only between onPrepared and releaseMediaPlayer; it keeps resume and skip from calling
	 * start or seek on an unprepared player.
	 */
	private boolean mIsPrepared = false;

	private SurfaceView mSurfaceView;
	private SurfaceHolder mHolder;
	private MediaPlayer mMediaPlayer;

	protected abstract int getContentViewLayoutId();
	protected abstract int getSurfaceViewId();
	protected abstract int getSkipButtonId();

	public static Intent getIntentForAssetVideoPlayerActivity(Class<? extends AssetVideoPlayerActivityBase> cls,int requestCode,Context context, String fileName, String callbackUrl, String storyId) {
		Intent intent = new Intent(context, cls);
		intent.putExtra(KEY_FILE_NAME, fileName);
		intent.putExtra(KEY_STORY_ID, storyId);
		intent.putExtra(KEY_CALLBACK_URL, callbackUrl);
		// Stored statically so the launched activity's finishWithResult can return it.
		REQUEST_CODE_PLAY_VIDEO = requestCode;
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.logd(AppLogChannel.DEBUG,"[asset_video_player] onCreate");
		// 初期表示はフルスクリーン
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout must be set before init, whose findViewById calls need the subclass's views.
		setContentView(getContentViewLayoutId());
		init();
		// アセットファイルが存在しなければ終了
		if(!Storage.isExistAsset(getApplicationContext(), mFileName)) {
			finishWithResult();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Acts only on a prepared player; on first start the surface is not created yet, so
		// playback begins from onPrepared instead.
		resumeMediaPlayer();
		AppLog.logd(AppLogChannel.DEBUG,"[asset_video_player] onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.logd(AppLogChannel.DEBUG,"[asset_video_player] onResume mCurrentVideoPosition :" + mCurrentVideoPosition);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLog.logd(AppLogChannel.DEBUG,"[asset_video_player] onPause mCurrentVideoPosition:" + mCurrentVideoPosition);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the position, so a restart on the same prepared player continues from it.
		pauseMediaPlayer();
		AppLog.logd(AppLogChannel.DEBUG,"[asset_video_player] onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseMediaPlayer();
		AppLog.logd(AppLogChannel.DEBUG,"[asset_video_player] onDestroy");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		AppLog.logd(AppLogChannel.DEBUG,"[asset_video_player] surfaceCreated");
		// surfaceDestroyed released the previous player, so each new surface rebuilds one that
		// resumes from the saved position.
		initMediaPlayer();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		AppLog.logd(AppLogChannel.DEBUG,"[asset_video_player] surfaceChanged");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		AppLog.logd(AppLogChannel.DEBUG,"[asset_video_player] surfaceDestroyed");
		// Releasing first saves the current position for the next surface.
		releaseMediaPlayer();
	}

	private void init() {
		initIntentData();
		initLayout();
	}

	private void initIntentData() {
		Intent intent = getIntent();
		mFileName = intent.getStringExtra(KEY_FILE_NAME);
		mCallbackUrl = intent.getStringExtra(KEY_CALLBACK_URL);
		mStoryId = intent.getStringExtra(KEY_STORY_ID);
		// All three extras are required; if any is absent, the activity throws instead of
		// finishing with a result.
		if (mFileName == null || mCallbackUrl == null || mStoryId == null) {
			// 前画面とか不正な状態なのでRuntimeExceptionにする
			throw new RuntimeException("[asset_video_player] video player valification failed.");
		}
	}

	private void initLayout() {
		mSurfaceView = findViewById(getSurfaceViewId());
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
		final ImageButton buttonSkip = findViewById(getSkipButtonId());
		buttonSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding the button after the first tap keeps further taps from reaching
				// skipMovie.
				buttonSkip.setVisibility(View.INVISIBLE);
				skipMovie();
			}
		});
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		AppLog.logd(AppLogChannel.DEBUG,"[asset_video_player] onPrepared ");
		mIsPrepared = true;
		// Restores the position saved by releaseMediaPlayer; for example, a surface recreated at
		// 12000 ms seeks there before starting.
		if (mCurrentVideoPosition != 0) {
			mMediaPlayer.seekTo(mCurrentVideoPosition);
			mMediaPlayer.start();
		} else {
			mMediaPlayer.start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		AppLog.logd(AppLogChannel.DEBUG,"[asset_video_player] onCompletion ");
		finishWithResult();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		AppLog.logd(AppLogChannel.DEBUG,"[asset_video_player] onSeekComplete ");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's down action is intercepted; every other key goes to default
		// handling.
		if ( event.getAction() ==  KeyEvent.ACTION_DOWN &&  keyCode ==KeyEvent.KEYCODE_BACK) {
			//戻れないようにする
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void initMediaPlayer() {
		AssetFileDescriptor afd = null;
		try {
			// The asset descriptor supplies an offset and a length, and the player reads only that
			// slice of the file. If opening fails, afd stays null, the setup below throws, and its
			// catch only logs, so nothing plays.
			afd = getResources().getAssets().openFd(mFileName);
			AppLog.logd(AppLogChannel.DEBUG,"[asset_video_player] TEST :: "  + afd.getFileDescriptor() + "  " + afd.getStartOffset() + "  " + afd.getLength());

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// StartのたびにReInitするためインスタンスが無くても作成
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}
			synchronized (mMediaPlayer) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
				// Closed once setDataSource has received the descriptor.
				afd.close();
				mMediaPlayer.setDisplay(mHolder);
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setOnSeekCompleteListener(this);
				mMediaPlayer.setLooping(false);
				// Preparation completes asynchronously, and playback starts in onPrepared.
				mMediaPlayer.prepareAsync();
			}
		} catch (Exception e) {
			AppLog.logd(AppLogChannel.DEBUG,"[asset_video_player] MediaPlayer Init Failed ");
		}
	}

	private synchronized void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			// The position is read before release because the released player can no longer be
			// queried; the next onPrepared seeks to it.
			mCurrentVideoPosition = mMediaPlayer.getCurrentPosition();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mIsPrepared = false;
		}
	}

	private synchronized void resumeMediaPlayer() {
		// The isPlaying check avoids re-seeking a player that is already running.
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && mIsPrepared) {
			if (mCurrentVideoPosition != 0) {
				mMediaPlayer.seekTo(mCurrentVideoPosition);
				mMediaPlayer.start();
			} else {
				mMediaPlayer.start();
			}
		}
	}

	private synchronized void pauseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
			// Read after pausing so the saved position matches where playback stopped.
			mCurrentVideoPosition = mMediaPlayer.getCurrentPosition();
		}
	}

	private synchronized void skipMovie(){
		// Seeking to the duration makes the player reach the end so onCompletion delivers the
		// result; a player that is not playable yet (or any more) finishes with the result at once.
		if (mMediaPlayer != null && mIsPrepared) {
			mMediaPlayer.seekTo(mMediaPlayer.getDuration());
		} else {
			finishWithResult();
		}
	}

	private void finishWithResult() {
		Intent resultData = new Intent();
		// Echoes the callback URL back to the caller, whichever path ended playback.
		resultData.putExtra(KEY_CALLBACK_URL, mCallbackUrl);
		setResult(REQUEST_CODE_PLAY_VIDEO, resultData);
		finish();
	}
}
