package com.renraro.shoplys.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renraro.shoplys.R;

/**
 * Plays the YouTube video whose id arrives in the extra "VIDEO_ID", by showing the video's embed
 * page in a web view.
 */
public class ActivityYoutubePlayer extends Activity {

	public static final String EXTRA_VIDEO_ID = "VIDEO_ID";
	private static final String YOUTUBE_EMBED_URL = "https://www.youtube.com/embed/";

	private WebView webviewPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
		// The caller passes null when it could not read the id from the video address; there is
		// nothing to play then.
		if (videoId == null || videoId.trim().length() == 0) {
			Log.w("[Shoply]ActivityYoutubePlayer", "no video id, closing");
			finish();
			// Returning here skips the layout and web view setup. webviewPlayer then stays null,
			// and onDestroy checks for that.
			return;
		}

		setContentView(R.layout.activity_youtube_player);
		webviewPlayer = (WebView) findViewById(R.id.webview_player);
		// The embed page is a script player; the chrome client lets the web view play its video.
		webviewPlayer.getSettings().setJavaScriptEnabled(true);
		webviewPlayer.setWebChromeClient(new WebChromeClient());
		// With a WebViewClient set, links on the page load in this web view instead of opening
		// another app.
		webviewPlayer.setWebViewClient(new WebViewClient());
		// The id is trimmed first, so " abc " loads the embed address ending in "abc".
		webviewPlayer.loadUrl(YOUTUBE_EMBED_URL + videoId.trim());
	}

	/**
	 * Stops the video with the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webviewPlayer != null) {
			webviewPlayer.destroy();
		}
	}
}
