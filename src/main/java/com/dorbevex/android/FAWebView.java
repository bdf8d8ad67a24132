package com.dorbevex.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorbevex.android.internal.utils.Ln;

/*
 * <a href="https://developer.android.com/guide/webapps/webview.html">View
 * javascript communication</a>
 */
public class FAWebView extends WebView {

	/** TAG for this class */
	private static final String TAG = FAWebView.class.getName();

	/**
	 * All three constructors apply the same setup, so views created in code and from XML behave
	 * the same.
	 */
	public FAWebView(Context context) {
		super(context);
		setFaWebViewProperties();
	}

	public FAWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFaWebViewProperties();
	}

	public FAWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFaWebViewProperties();
	}

	@SuppressLint({ "AddJavascriptInterface", "SetJavaScriptEnabled" })
	private void setFaWebViewProperties() {
		// JavaScript and the "DorbeVex" bridge are enabled only from API 17. From that level on,
		// page scripts can reach only the @JavascriptInterface methods. Below it, the view runs no
		// JavaScript at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getSettings().setJavaScriptEnabled(true);
			addJavascriptInterface(this, "DorbeVex");
		} else { 
			Ln.w(TAG, "WebView#addJavascriptInterface is disabled for Android SDK Version < 17. See http://developer.android.com/reference/android/webkit/WebView.html#addJavascriptInterface(java.lang.Object, java.lang.String)");
		}
	}

	/**
	 * The WebView calls bridge methods from page scripts on its own background thread, not the UI
	 * thread.
	 */
	@JavascriptInterface
	public void logEvent(String eventName, String lastDetails) {
		DorbeVex.logEvent(eventName, lastDetails);
		Ln.d(TAG, "Call from JS code of DorbeVex#logEvent done with params " + eventName + " and " + lastDetails);
	}

	@JavascriptInterface
	public void logEvent(String eventName) {
		// A null String still takes the String overload of DorbeVex.logEvent, so the event is
		// logged with a Details built from null rather than with no details.
		this.logEvent(eventName, null);
	}

	@JavascriptInterface
	public void logError(String errorName, String lastDetails) {
		DorbeVex.logError(errorName, lastDetails);
		Ln.d(TAG, "Call from JS code of DorbeVex#logError done with params " + errorName + " and " + lastDetails);

	}

	@JavascriptInterface
	public void logError(String errorName) {
		this.logError(errorName, null);
	}

	@JavascriptInterface
	public void faRegisterForPush() {
		DorbeVex.registerGcm();
		Ln.d(TAG, "Call from JS code of DorbeVex#registerGcm");
	}
}
