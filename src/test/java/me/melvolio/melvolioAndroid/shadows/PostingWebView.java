/*
 * A Robolectric WebView shadow that records postUrl calls instead of loading them: the URL, the
 * body decoded as UTF-8 text, and a call count, all public for tests.
 */
package me.melvolio.melvolioAndroid.shadows;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps loadUrl only; this also keeps what postUrl was handed, and how often. */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {
	/**
	 * Each call overwrites these fields, so only the latest post is kept.
	 */
	public String postedUrl, postedData;
	public int posts;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		postedUrl = url;
		postedData = new String(postData, StandardCharsets.UTF_8);
		posts++;
	}
}
