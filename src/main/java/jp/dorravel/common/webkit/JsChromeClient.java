/*
 * Handles WebView page events: it forwards load progress to the listener, shows script alerts as
 * native dialogs, grants a fixed quota when web storage runs out, and writes console messages to
 * the app log with one formatted entry per message line.
 */
package jp.dorravel.common.webkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

public class JsChromeClient extends WebChromeClient {
	/**
	 * Quota in bytes passed to updateQuota; 5242880 is 5 × 1024 × 1024.
	 */
	public static int WEBSTRAGE_SIZE = 5242880;

	protected Activity mActivity;
	protected JsView mJsView;
	private JsViewClientListener mListener;

	public JsChromeClient() {
	}

	
	public JsChromeClient(Activity activity, JsView jsview , JsViewClientListener listener ) {
		mActivity = activity;
		mJsView = jsview;
		mListener = listener;
	}
	
	@Override
	public void onProgressChanged(WebView view, int progress) {
		// The no-argument constructor leaves the listener null, and then progress is not reported
		// and the view is not touched.
		if (mListener != null)
			mListener.notifyPageLoadProgress( mJsView.getUrl(), progress );
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(message)
		.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		})
		.show();
		// The result is confirmed at once, before the user taps OK, so the script resumes
		// immediately; returning true marks the alert as handled by this client.
		result.confirm();
		return true;
	}

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, 
										long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		quotaUpdater.updateQuota( WEBSTRAGE_SIZE );
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		String message = formatConsole( cm );
		AppLog.logd( AppLogChannel.JAVASCRIPT, message );
		
        // Returning true marks the console message as handled by this client.
        return true;
	}
	

	/**
	 * 複数 行であるかの対応
	 */
	public static String formatConsole( ConsoleMessage cm ) {
		String[] lines;
		String result = null;
		String first = null;
		if( cm.message() == null ) {
			result = formatConsole( "", cm.lineNumber(), cm.sourceId(), cm.messageLevel() );
		}
		else {
			lines = cm.message().split( "\n" );	
			if( lines.length > 0 ) { 
				first = formatConsole( lines[0], cm.lineNumber(), cm.sourceId(), cm.messageLevel() );
				
				StringBuilder sb = new StringBuilder( first );
				for( int i = 1; i < lines.length; i++ ) {
					String message = lines[i];
					sb.append( "\n" );
					sb.append( formatConsole( message, cm.lineNumber(), cm.sourceId(), cm.messageLevel() ));
				}
				result = sb.toString();
			}
			else {
				// split gives an empty array only when the message is made only of newlines,
				// because trailing empty strings are dropped; that case is formatted like a null
				// message.
				result = formatConsole( "", cm.lineNumber(), cm.sourceId(), cm.messageLevel() );
			}

		}

		return result;
	}

	private static String formatConsole(String message, int lineNum, String sourceId, ConsoleMessage.MessageLevel level ) {
		return String.format( "[console][%s] %s [%s:%d]", level.toString(), message, sourceId, lineNum);
	}
}
