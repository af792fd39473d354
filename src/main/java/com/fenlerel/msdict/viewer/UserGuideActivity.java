/*
 * Shows the bundled HTML user guide from the app's assets in a full-screen WebView created in
 * code.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class UserGuideActivity extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	WebView web = new WebView(this);
	
	setContentView(web);
	
	web.loadUrl("file:///android_asset/userguide/userguide.html");
    }
}
