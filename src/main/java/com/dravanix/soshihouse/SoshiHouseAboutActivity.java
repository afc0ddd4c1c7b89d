/*
 * Builds the about screen by putting the app name, a space and the versionName that the package
 * manager reports for this package into the about text view; ScreensTest expects "SoshiHouse 1.0".
 */
package com.dravanix.soshihouse;

import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/** Shows the app's name and the version that the manifest gives. */
public class SoshiHouseAboutActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// If the package lookup fails, the text ends in a bare space after the name.
			version = "";
		}
		((TextView) findViewById(R.id.about_text)).setText(getString(R.string.app_name) + " " + version);
	}
}
