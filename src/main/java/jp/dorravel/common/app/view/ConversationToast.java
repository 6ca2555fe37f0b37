/*
 * Builds a long-duration toast whose view is a TextView inflated from a caller-supplied layout.
 * The toast sits at the screen centre, shifted vertically by 5/32 of the display height. The
 * constructor runs initLayout before initParams because setText writes into the inflated TextView,
 * which must exist first. Both setText overloads go to that TextView rather than to Toast's own
 * text handling.
 */
package jp.dorravel.common.app.view;

import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class ConversationToast extends Toast {

	private static final int TOAST_DURATION = Toast.LENGTH_LONG;
	/**
	 * Wait time in milliseconds; ConversationToastFactory uses it as the minimum gap between two
	 * shown toasts.
	 */
	public static final long TOAST_WAIT_TIME = 4000L;
	
	/**  ウィンドウのYの分数表現の分子の値 */
	private static int GRAVITY_Y_NUMERATOR = 5;
	/** ウィンドウのYの分数表現の分母の値 */
	private static int GRAVITY_Y_DENOMINATOR = 32;

	private Context mContext;
	
	private TextView mTextView; // Toast にセットするテキスト
	
	public ConversationToast(Context context, int layoutId, CharSequence text) {
		super(context);
		mContext = context;
		init(layoutId, text);
	}

	protected void init(int layoutId, CharSequence text) {
		initLayout(layoutId);
		// A null text throws a NullPointerException at toString here.
		initParams(text.toString());
	}

	protected void initParams(String text) {
	    // 表示期間設定
	    setDuration(TOAST_DURATION);
	    // テキストセット
	    setText(text);
	}

	protected void initLayout(int layoutId) {
	    // The layout's root element must be a TextView, otherwise this cast throws
	    // ClassCastException.
	    mTextView = (TextView) LayoutInflater.from(mContext).inflate(layoutId, null);
	    
	    WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
	    Display disp = windowManager.getDefaultDisplay();
	    // Multiplying before dividing keeps integer precision: a 1280 px high display gives 1280 *
	    // 5 / 32 = 200 px.
	    int y = ((disp.getHeight() * GRAVITY_Y_NUMERATOR) / GRAVITY_Y_DENOMINATOR);
	    
	    setView(mTextView);
	    // 表示位置指定
	    setGravity(Gravity.CENTER, 0, y);
	}
	
	@Override
	public void setText(CharSequence s) {
	    mTextView.setText(s);
	}
	
	@Override
	public void setText(int resId) {
	    mTextView.setText(resId);
	}
}
