/*
 * Full-size loading panel that inflates a progress bar, a percentage label and a frame animation,
 * and keeps the bar and label in step. Callers drive it through updateProgress(progress, max),
 * which ignores steps that go backwards, or restart it with the reset methods. The bar's own max
 * is the only store of the total; the percentage text is always derived from it. The animation
 * runs only while the window has focus, and showProgress and hideProgress toggle the panel's
 * visibility.
 */
package jp.dorravel.novel.jks.app.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.dorravel.novel.jks.R;

public class LoadingView extends LinearLayout {

	private static final String PROGRESS_TEXT_FORMAT = "%d%%";

	private ProgressBar mProgressBar;
	private TextView mProgressText;

	/**
	 * Highest progress accepted since the max last changed; updateProgress(int, int) drops any
	 * smaller value.
	 */
	int mProgress;

	public LoadingView(Context context) {
		super(context);
		init();
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

		// Inflating with a null root leaves the inflated layout without parent layout params, so
		// FILL_PARENT params are set next to make it fill this view.
		LinearLayout ll = (LinearLayout)((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.view_loading, null, false);
		ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.addView(ll);

		initProgressSetting(this);
	}

	private void initProgressSetting(View parent) {
		mProgress = 0;
		mProgressBar = parent.findViewById(R.id.progress_bar);
		// Max starts at 1 so the bar shows 0% before a real max is set.
		mProgressBar.setMax(1);
		mProgressBar.setProgress(0);

		mProgressText = parent.findViewById(R.id.progress_percentage);
		mProgressText.setText(String.format(PROGRESS_TEXT_FORMAT, 100));
		updateProgress(0);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		// Null when the inflated layout has no animation frame; when present, its drawable must be
		// an AnimationDrawable or the cast throws.
		ImageView animationView = findViewById(R.id.progress_frame_animation);
		if (animationView != null) {
			AnimationDrawable animation = (AnimationDrawable)animationView.getDrawable();
			if (hasWindowFocus) {
				animation.start();
			} else {
				animation.stop();
			}
		}
	}

	/** プログレスバーを取得する
	 *
	 * @return プログレスバー */
	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	/** プログレステキストを取得する
	 *
	 * @return プログレステキスト */
	public TextView getProgressText() {
		return mProgressText;
	}

	/** 進捗状況に応じて表示するプログレステキストを取得する
	 *
	 * @param progress
	 *            進捗状況
	 * @return プログレス表示用文字列 */
	public String getProgressString(int progress) {
		int max = getMax();
		// Integer division truncates, for example progress 2 of max 3 gives 66%. A max of 0 has
		// nothing to load and shows 100%, as 1 of 1 does.
		int percent = max > 0 ? progress * 100 / max : 100;
		return String.format(PROGRESS_TEXT_FORMAT, percent);
	}

	private void updateProgress(int progress) {
		// Raises the bar max when progress exceeds it, so progress 5 against max 3 becomes 5 of 5
		// and shows 100% instead of overrunning the bar.
		if (getMax() < progress) {
			setMax(progress);
		}

		getProgressBar().setProgress(progress);
		getProgressText().setText(getProgressString(progress));
	}

	/** ローディングプログレスを進める
	 *
	 * @param progress
	 *            進捗状況
	 * @param max
	 *            最大数 */
	public void updateProgress(int progress, int max) {
		// A new total restarts the backward-step guard, so after max changes from 10 to 20 a
		// progress of 2 is accepted even if 8 was shown before.
		if (getMax() != max) {
			setMax(max);
			mProgress = 0;
		}

		// Late or out-of-order updates are dropped: with max 10, progress 6 followed by progress 4
		// leaves the bar at 6.
		if (progress < mProgress) {
			return;
		}

		mProgress = progress;
		updateProgress(mProgress);
	}

	/** 再度一からプログレスを初期化する(ゼロの状態から再スタートする)
	 *
	 * @param max
	 *            最大数 */
	public void resetProgress(int max) {
		// Unlike updateProgress, this always clears the guard and shows 0 of the given max, even
		// when max is unchanged.
		setMax(max);
		mProgress = 0;
		updateProgress(0);
	}

	/** 再度一からプログレス初期化(1の状態から再スタートする)し、進捗状況を表す */
	public void resetProgressWithInitialMax() {
		/*
		 * 0 / 0 (%) は存在しないので、「1 / 1 (%)」として、開始時は0%と見せない
		 */
		setMax(1);
		mProgress = 1;
		updateProgress(mProgress);
	}

	/** ローディングのプログレスを表示する */
	public void showProgress() {
		setVisibility(View.VISIBLE);
	}

	/** ローディングのプログレスを隠す */
	public void hideProgress() {
		// GONE also removes the panel from layout, and isVisible then returns false.
		setVisibility(View.GONE);
	}

	/** ローディング表示の状態を取得する
	 *
	 * @return 表示中の場合はtrue, 非表示中の場合はfalse */
	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}

	/** 最大値を設定する
	 *
	 * @param max
	 *            最大値 */
	public void setMax(int max) {
		getProgressBar().setMax(max);
	}

	/** 現在設定されている最大値を取得する
	 *
	 * @return 最大値 */
	public int getMax() {
		return getProgressBar().getMax();
	}
}
