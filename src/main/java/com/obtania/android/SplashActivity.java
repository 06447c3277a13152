/*
 * Splash screen that waits for training recovery, then opens MainActivity unless the intent flags
 * it as already started, and finishes in both cases.
 */
package com.obtania.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {

	public void openMainActivity() {
		Intent intent = getIntent();
		// When the alreadyStartedActivity extra is true, the splash only finishes and no new
		// MainActivity is started.
		boolean alreadyStartedActivity = intent.getBooleanExtra("alreadyStartedActivity", false);
		if (!alreadyStartedActivity) {
			startActivity(new Intent(this, MainActivity.class));
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recovery runs on a worker thread, and openMainActivity is posted back to the UI thread
		// once it returns.
		if (!MainApp.instance.isRecovered()) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					MainApp.instance.recoverTrainings();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							openMainActivity();
						}
					});
				}
			};
			thread.start();
		} else {
			openMainActivity();
		}
	}

	
	 /**
	  * Back is ignored, so the splash cannot be left before it finishes.
	  */
	 @Override
	 public void onBackPressed() {}
}
