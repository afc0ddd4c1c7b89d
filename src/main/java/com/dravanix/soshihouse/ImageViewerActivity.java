/*
 * Shows one image, given as a URL, full-width on a black page inside a WebView, and offers a menu
 * action that downloads it into the external storage's download folder. The URL comes from the
 * saved instance state or else the launching intent. onCreate builds the HTML around it, and the
 * save action hands the same mUrl to a background task. That task reports its outcome as a numeric
 * code, which is read back on the UI thread to choose the toast.
 */
package com.dravanix.soshihouse;

import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravanix.soshihouse.configs.Extras;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.util.ByteArrayBuffer;

public class ImageViewerActivity extends SherlockActivity {
	/**
	 * Script that would scale each image wider than a given width down, keeping its aspect
	 * ratio.
	 */
	final String js = "javascript:(function () { var w = ' + width + '; for( var i = 0; i < document.images.length; i++ ) {var img = document.images[i];if( img.width > w ) {img.height = Math.round( img.height * ( w/img.width ) );img.width = w;img.style.display='block';};}})();";
	WebView mWebView = null;
	/**
	 * Image URL shared by the page built in onCreate and by the save action; null if neither the
	 * saved state nor the intent carried one.
	 */
	String mUrl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);

		mWebView = (WebView) findViewById(R.id.image_webviewer);
		// A wide viewport with overview mode lays the page out zoomed out to fit the screen, and
		// the built-in zoom controls let the user enlarge the image from there.
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);

		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// The saved state is checked first, under the same key as the intent extra, so the intent
		// is read only when no URL was saved.
		mUrl = (savedInstanceState == null) ? null : (String) savedInstanceState
				.getSerializable(Extras.INTENT_VIEW_IMAGE);
		if (mUrl == null) {
			Bundle extras = getIntent().getExtras();
			mUrl = extras != null ? extras.getString(Extras.INTENT_VIEW_IMAGE) : null;
		}

		// htmlEncode escapes quotes and angle brackets so the URL cannot end the src attribute
		// early; a null URL becomes the text "null". The table cell centres the full-width image
		// vertically on the black page.
		String html = "<body style='margin: 0; padding: 0; background-color:#000000;'><table width='100%' height='100%'><tr><td valign='middle'><img src='" + TextUtils.htmlEncode(String.valueOf(mUrl)) + "' width='100%' /></td></tr></table></body>";
		mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "about:blank");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.ID_ACTION_SAVEIMG, 0, "Save Picture").setIcon(R.drawable.ic_save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.ID_ACTION_SAVEIMG :
				new StartSavingPicture().execute(mUrl);
				return true;
		}
		return false;
	}

	/**
	 * Runs the download off the UI thread; only the first parameter is used.
	 */
	private class StartSavingPicture extends AsyncTask<String, Void, Void> {
		/**
		 * Outcome code written in doInBackground and read in onPostExecute: 0 failed, 1 saved, 2
		 * no mounted external storage.
		 */
		private int success = 0;

		@Override
		protected void onPreExecute() {
			Toast.makeText(ImageViewerActivity.this, "Saving picture...", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Void doInBackground(String... params) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File downloadDir = new File(Environment.getExternalStorageDirectory(),
						"download");
				if (!downloadDir.exists())
					downloadDir.mkdirs();
				try {
					String filename = URLEncoder.encode(params[0]);
					URL surl = new URL(params[0]);
					File f = new File(downloadDir, filename);

					URLConnection ucon = surl.openConnection();
					InputStream is = ucon.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);

					// The whole image is held in memory, read one byte at a time through the
					// buffered stream; 50 is only the starting capacity, which grows as bytes are
					// appended.
					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					int current = 0;
					try {
						while ((current = bis.read()) != -1) {
							baf.append((byte) current);
						}
					} finally {
						bis.close();
					}

					/* Write the downloaded bytes to the file. */
					FileOutputStream fos = new FileOutputStream(f);
					try {
						fos.write(baf.toByteArray());
					} finally {
						fos.close();
					}
					// Marked as saved only after the file has been written and closed.
					success = 1;
					// Hands the new file to the media scanner so that it shows up in media apps.
					MediaScannerConnection.scanFile(ImageViewerActivity.this,
							new String[] { f.getAbsolutePath() }, null, null);
				} catch (IOException e) {
					// Any I/O failure, including a malformed URL, reports failure, even if part of
					// the file was written.
					success = 0;
				}
			} else {
				// Storage not mounted, so nothing was fetched.
				success = 2;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			switch (success) {
				case 0 :
					Toast.makeText(ImageViewerActivity.this, "Failed to save picture",
							Toast.LENGTH_LONG).show();
					break;
				case 1 :
					Toast.makeText(ImageViewerActivity.this,
							"Picture has been saved in \"/download\" folder successfully", Toast.LENGTH_SHORT).show();
					break;
				case 2 :
					Toast.makeText(ImageViewerActivity.this,
							"You do not have an external storage mounted", Toast.LENGTH_LONG).show();
					break;
			}
		}
	}
}
