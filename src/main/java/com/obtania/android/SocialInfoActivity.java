/*
 * Lets the user link a Facebook session, set auto-share and auto-sync flags for Facebook and
 * Google, and upload them. On every start, a loader fetches the stored settings under a cancelable
 * progress dialog and fills in the checkboxes. Facebook session changes reach updateSessionState
 * through UiLifecycleHelper and statusCallback, which keep accessToken current. Saving hands a
 * SocialInfo and the current user to a SocialInfoFragment that is found or added by tag. That
 * fragment's upload task reports back through the SocialInfoListener methods: success finishes the
 * activity, failure shows an error dialog. changesMade is kept across recreation and decides
 * whether leaving asks to save first.
 */
package com.obtania.android;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.Toast;

import com.obtania.android.net.PreconditionException;
import com.obtania.android.net.UserRESTClient;
import com.obtania.android.user.User;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;

import app.ui.LaunchRedirectActivity;
import app.ui.SocialInfoCancelListener;
import app.dialogs.ButtonDialogBuilder;
import app.dialogs.ErrorDialogFragment;
import app.dialogs.ProgressDialogFragment;
import app.social.SocialInfo;
import app.track.ui.SocialInfoFragment;

import java.util.Arrays;

public class SocialInfoActivity extends LaunchRedirectActivity 
	implements LoaderManager.LoaderCallbacks<SocialInfo>, SocialInfoFragment.SocialInfoListener {
	
	public static final String TAG = SocialInfoActivity.class.getCanonicalName();	

	/**
	 * Holds the settings delivered by the loader or the object built by saveSocialInfo, and stays
	 * null until one of them sets it.
	 */
	public SocialInfo socialInfo;

	//Facebook
	public LoginButton facebookLoginButton;
	public CheckedTextView facebookAutoshareCheckbox;
	public CheckedTextView facebookAutosyncCheckbox;
	
	//Google
	public CheckedTextView googleAutoshareCheckbox;
	public CheckedTextView googleAutosyncCheckbox;

	public UiLifecycleHelper uiLifecycleHelper;

	/**
	 * The Facebook token to upload: taken from an opened session, set to "" once the session
	 * closes, and null while no session state has been seen.
	 */
	public String accessToken;
	public ProgressDialog loadingDialog;
	public SocialInfoFragment requestFragment;
	/**
	 * Only ever set to true here, by a click on the login button or any checkbox; a recreated
	 * instance reads it back from the "changes" key.
	 */
	public boolean changesMade;

	public static void onSessionStateChanged(SocialInfoActivity activity, Session session, SessionState state, Exception exception) {
		activity.updateSessionState(session, state);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_info);
		if (savedInstanceState != null) {
			changesMade = savedInstanceState.getBoolean("changes", false);
		}

		FragmentManager fmgr = getSupportFragmentManager();
		FragmentTransaction transaction = fmgr.beginTransaction();
		String tag = SocialInfoFragment.class.getCanonicalName();
		// After recreation, the fragment added earlier is found by its tag instead of a second one
		// being added. Only a newly created fragment gets state 0.
		requestFragment = (SocialInfoFragment) fmgr.findFragmentByTag(tag);
		if (requestFragment == null) {
			requestFragment = new SocialInfoFragment();
			requestFragment.state = 0;
			transaction.add(requestFragment, tag);
		}
		// The listener is pointed at this instance every time, because a reused fragment would
		// otherwise still refer to the previous activity.
		requestFragment.listener = this;

		transaction.commit();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		//Facebook
		facebookLoginButton = (LoginButton) findViewById(R.id.social_info_facebook_login_button);
		facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_location", "user_birthday"));
		facebookLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changesMade = true;
			}}
		);
		
		// statusCallback is a field initializer, so it already exists here even though it is
		// declared further down.
		uiLifecycleHelper = new UiLifecycleHelper(this, statusCallback);
		uiLifecycleHelper.onCreate(savedInstanceState);
		facebookAutosyncCheckbox = (CheckedTextView) findViewById(R.id.social_info_facebook_autosync_checkbox);
		facebookAutoshareCheckbox = (CheckedTextView) findViewById(R.id.social_info_facebook_autoshare_checkbox);
		
		//Google
		googleAutoshareCheckbox = (CheckedTextView) findViewById(R.id.social_info_google_autoshare_checkbox);
		googleAutosyncCheckbox = (CheckedTextView) findViewById(R.id.social_info_google_autosync_checkbox);
		
		// A CheckedTextView does not change its checked state on a click by itself, so each
		// listener toggles it and also records that a change was made.
		facebookAutoshareCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changesMade = true;
				facebookAutoshareCheckbox.toggle();
			}
		});
		
		googleAutoshareCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changesMade = true;
				googleAutoshareCheckbox.toggle();
			}
		});
		
		//Solo Autosync o Facebook o Google sono supportati, non entrambi
		facebookAutosyncCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changesMade = true;
				facebookAutosyncCheckbox.toggle();
				// Checking Facebook auto-sync clears Google's; unchecking it leaves Google's as it
				// is.
				CheckedTextView facebookView = (CheckedTextView) v;
				if (facebookView.isChecked())
					googleAutosyncCheckbox.setChecked(false);
			}
		});
		googleAutosyncCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changesMade = true;
				googleAutosyncCheckbox.toggle();
				// This mirrors the Facebook listener: checking Google auto-sync clears Facebook's,
				// and unchecking changes nothing else.
				if (googleAutosyncCheckbox.isChecked())
					facebookAutosyncCheckbox.setChecked(false);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each start shows the loading dialog again and calls initLoader, which reuses the loader
		// already registered under id 1 instead of creating a new one.
		loadSocialInfo();
	}

	/**
	 * Shows a cancelable loading dialog, with cancellation handled by SocialInfoCancelListener,
	 * then asks for loader 1. onCreateLoader builds that loader only if none exists yet, and
	 * onLoadFinished closes the dialog.
	 */
	public void loadSocialInfo() {
		loadingDialog = ProgressDialog.show(
				SocialInfoActivity.this,
				getString(R.string.social_info_loading_title),
				getString(R.string.social_info_loading_msg)
		);
		loadingDialog.setCancelable(true);
		loadingDialog.setOnCancelListener(new SocialInfoCancelListener(SocialInfoActivity.this));
		getSupportLoaderManager().initLoader(1, null, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded so the Facebook session can complete a login started by the login button.
		uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.social_info_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		handleExitRequest();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		switch (itemId) {
			case android.R.id.home:
				handleExitRequest();
				return true;
			case R.id.menu_save:
				saveSocialInfo();
				return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * With no changes, the activity finishes at once. Otherwise the user is asked: yes saves, and
	 * the activity closes only when onUploadSucceeded runs; no finishes and drops the edits.
	 */
	public void handleExitRequest() {
		if (changesMade) {
			ButtonDialogBuilder builder = new ButtonDialogBuilder(this);
			builder.positiveText = getString(android.R.string.yes);
			builder.positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveSocialInfo();
				}
			};
			builder.negativeText = getString(android.R.string.no);
			builder.negativeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};
			AlertDialog alertDialog = builder.buildDialog();
			alertDialog.setTitle(getString(R.string.social_info_dialog_changes_title));
			alertDialog.setMessage(getString(R.string.social_info_changes_dialog_msg));
			alertDialog.show();
		} else {
			finish();
		}
	}

	/**
	 * socialInfo is assigned only in onLoadFinished, and only when the loader had no exception;
	 * after a failed load a new one carries the choices on screen.
	 */
	public void saveSocialInfo() {
		if (socialInfo == null)
			socialInfo = new SocialInfo();
		// accessToken may be null or "" here, as described at its field.
		socialInfo.facebookToken = accessToken;
		socialInfo.facebookAutoSync = facebookAutosyncCheckbox.isChecked();
		socialInfo.facebookAutoShare = facebookAutoshareCheckbox.isChecked();
		// The upload call has no Google parameters, so these two are kept here but not sent.
		socialInfo.googleAutoSync = googleAutosyncCheckbox.isChecked();
		socialInfo.googleAutoShare = googleAutoshareCheckbox.isChecked();
		// The user and the settings are placed on the fragment before its upload task is created
		// and started.
		SocialInfoFragment fragment = requestFragment;
		User user = MainApp.instance.getCurrentUser();
		fragment.user = user;
		fragment.socialInfo = socialInfo;
		// Cancel a pending upload before starting a new one
		AsyncTask task = fragment.uploadTask;
		if (task != null) {
			task.cancel(true);
		}
		// SocialInfoTask is an inner class of the fragment, so it is created through the fragment
		// instance.
		fragment.uploadTask = fragment.new SocialInfoTask();
		fragment.uploadTask.execute(new Void[0]);
	}

	@Override
	public Loader<SocialInfo> onCreateLoader(int i, Bundle bundle) {
		// forceLoad starts the fetch at once instead of waiting for a content change.
		SocialInfoLoader loader = new SocialInfoLoader(this, MainApp.instance.getCurrentUser());
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<SocialInfo> socialInfoLoader, SocialInfo socialInfo) {
		// A failure is read from the loader's own field, because loadInBackground returns its
		// result field either way.
		Exception loaderException = ((SocialInfoLoader) socialInfoLoader).exception;
		if (loaderException != null) {
			// On failure, the checkboxes keep their current states and socialInfo is not replaced.
			Toast toast = Toast.makeText(SocialInfoActivity.this, getString(R.string.TemporaryNetProblem), Toast.LENGTH_LONG);
			toast.show();
		} else {
			this.socialInfo = socialInfo;
			Log.i(TAG, new StringBuilder("Social Info ").append(this.socialInfo).toString());
			facebookAutosyncCheckbox.setChecked(this.socialInfo.isFacebookAutoSync());
			facebookAutoshareCheckbox.setChecked(this.socialInfo.isFacebookAutoShare());
			googleAutosyncCheckbox.setChecked(this.socialInfo.googleAutoSync);
			googleAutoshareCheckbox.setChecked(this.socialInfo.googleAutoShare);
			String facebookToken = this.socialInfo.facebookToken;
			// The login button is hidden only for a non-blank stored token; a token of "  " trims
			// to length 0 and leaves the button visible.
			if (facebookToken != null && facebookToken.trim().length() > 0) {
				facebookLoginButton.setVisibility(View.GONE);
			}
		}
		// The dialog is dismissed on both paths and the field cleared, so later code sees null.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		this.loadingDialog = null;
	}

	@Override
	public void onLoaderReset(Loader<SocialInfo> socialInfoLoader) {
		Log.w(TAG, "Loader reset");
	}

	@Override
	public void onResume() {
		super.onResume();
		Session session = Session.getActiveSession();
		// Applies the state of a session that is already opened or closed directly, so accessToken
		// and the login button match it even without a callback.
		if (session != null && (session.isOpened() || session.isClosed()) ) {
			updateSessionState(session, session.getState());
		}
		uiLifecycleHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiLifecycleHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiLifecycleHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiLifecycleHelper.onSaveInstanceState(outState);
		// Saved under "changes", which onCreate reads back.
		outState.putBoolean("changes", changesMade);
	}

	public Session.StatusCallback statusCallback =
			new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					SocialInfoActivity.onSessionStateChanged(SocialInfoActivity.this, session, state, exception);
				}
			};

	/**
	 * An opened session supplies the token and hides the login button. A closed one sets the token
	 * to "" but does not show the button again, and any other state changes nothing.
	 */
	public final void updateSessionState(Session session, SessionState state) {
		if (state.isOpened()) {
			Log.i(TAG, "Logged in...");
			accessToken = session.getAccessToken();
			facebookLoginButton.setVisibility(View.GONE);
		} else if (state.isClosed()) {
			Log.i(TAG, "Logged out...");
			accessToken = "";
		}
	}

	@Override
	public void onUploadStarted(SocialInfoFragment requestFragment) {
		Log.d(TAG, "Running request");
		DialogFragment dialogFragment = ProgressDialogFragment.newInstance(this);
		FragmentManager fmgr = getSupportFragmentManager();
		FragmentTransaction transaction = fmgr.beginTransaction();
		// Any progress dialog already shown under this tag is removed in the same transaction
		// before the new one is added; show puts the transaction on the back stack and commits it.
		Fragment dialog = fmgr.findFragmentByTag(ProgressDialogFragment.tag);
		if (dialog != null) {
			transaction.remove(dialog);
		}
		transaction.addToBackStack(null);
		dialogFragment.show(transaction, ProgressDialogFragment.tag);
	}

	@Override
	public void onUploadSucceeded(SocialInfoFragment requestFragment) {
		Log.d(TAG, "Success request");
		finish();
	}

	@Override
	public void onUploadFailed(SocialInfoFragment requestFragment) {
		Log.d(TAG, new StringBuilder("Failed request ").append(requestFragment.error).toString());
		FragmentManager fmgr = getSupportFragmentManager();
		FragmentTransaction transaction = fmgr.beginTransaction();
		// The progress dialog is removed first, then an error dialog is chosen from the error's
		// type.
		Fragment dialog = fmgr.findFragmentByTag(ProgressDialogFragment.tag);
		if (dialog != null) {
			transaction.remove(dialog);
		}
		transaction.commit();

		//Differentiamo gli errori
		Exception error = requestFragment.error;
		// A PreconditionException gets the dedicated conflict title and message, passed as "title"
		// and "message" arguments. Any other error uses the default ErrorDialogFragment, and both
		// use the tag "errorDialog".
		if (error instanceof PreconditionException) {
			String title = getString(R.string.social_info_error_dialog_fb_conflict_title);
			String msg = getString(R.string.social_info_error_dialog_fb_conflict_msg);
			ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
			Bundle arg = new Bundle();
			arg.putString("title", title);
			arg.putString("message", msg);
			dialogFragment.setArguments(arg);
			dialogFragment.show(getSupportFragmentManager(), "errorDialog");
		} else {
			ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(this);
			errorDialog.show(getSupportFragmentManager(), "errorDialog");
		}
	}

	/**
	 * Fetches the settings on a background thread for the user that MainApp reports as current
	 * when the load runs. A failure is caught and kept in exception, and the result field is
	 * returned as it stands.
	 */
	public static class SocialInfoLoader extends AsyncTaskLoader<SocialInfo> {
		public Exception exception;
		public SocialInfo result;

		public SocialInfoLoader(Context context, User user) {
			super(context);
		}

		@Override
		public SocialInfo loadInBackground() {
			try {
				result = new UserRESTClient().retrieveSocialInfo(MainApp.instance.getCurrentUser());
			} catch (Exception e) {
				exception = e;
				e.printStackTrace();
			}
			return result;
		}
	}
}
