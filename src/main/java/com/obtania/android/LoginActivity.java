/*
 * Login screen for email and password or Facebook sign-in. Without a logged_email extra it opens
 * on a panel that chooses between the form and registration; with one it opens on the form, and
 * logged_forced turns it into a confirmation with the email locked. Both sign-in paths end in
 * login, which allows one TokenLoginTask at a time, shows a cancellable progress dialog and passes
 * either email and password or an access token. An opened Facebook session triggers a profile
 * request whose callback gets this activity, and LoginListener resets the dialog and task on
 * failure.
 */
package com.obtania.android;

import app.session.SessionInfoPrompt;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.session.SessionStore;
import app.session.TokenLoginTask;

import app.text.StringUtils;

import app.ui.FacebookLoginCallback;
import app.ui.LaunchRedirectActivity;

import com.obtania.android.net.RestService;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LoginActivity extends LaunchRedirectActivity {
	public static final String TAG = LoginActivity.class.getCanonicalName();

	// This is a handle to the AsyncTask done to login against the server. 
	public TokenLoginTask loginTask = null;

	/**
	 * Suggests device account names that match an email pattern.
	 */
	public AutoCompleteTextView emailField;

	private EditText passwordField;

	/**
	 * Public so LoginListener and setProgressDialog can cancel or replace it.
	 */
	public ProgressDialog progressDialog;
	private Button loginButton;

	private String loggedEmail;
	/**
	 * Read only when logged_email is present; otherwise stays false.
	 */
	private boolean loggedForced;

	private UiLifecycleHelper facebookHelper;

	/**
	 * Kept so no second profile request starts while one is still running.
	 */
	private RequestAsyncTask personalInfoRequest;
	private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
		public void call(Session session, SessionState state,
				Exception exception) {
			// Every session state change reaches handleSessionState.
			LoginActivity.this.handleSessionState(session, state);
		}
	};

	private Button noAccountButton;

	private Button alreadyAccountButton;

	private View switchPanel;

	private View dialogFields;

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 10 from any launched activity closes this screen with result 1; the
		// helper still receives the result afterwards, since finish does not return.
		if (resultCode == 10) {
			setResult(1);
			finish();
		}
		facebookHelper.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		// Example: after the already-have-account button opens the form, back returns to the
		// chooser panel; in a forced confirmation, or with the chooser showing, back leaves the
		// screen.
		if (!loggedForced && switchPanel.getVisibility() == View.GONE) {
			switchPanel.setVisibility(View.VISIBLE);
			dialogFields.setVisibility(View.GONE);
		} else
			super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		switchPanel = findViewById(R.id.LoginSwitchPanel);
		dialogFields = findViewById(R.id.LoginDialogFields);
		alreadyAccountButton = ((Button) findViewById(R.id.LoginSwitchPanelAlreadyAccount));
		noAccountButton = ((Button) findViewById(R.id.LoginSwitchPanelNoAccountYet));

		emailField = ((AutoCompleteTextView) findViewById(R.id.login_dialog_email_field));
		Account[] accounts = AccountManager.get(this).getAccounts();
		// The set drops duplicate names, so suggestion order is not defined.
		Set<String> emailSet = new HashSet<String>();
		for (Account account : accounts) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
				emailSet.add(account.name);
		}
		ArrayList accountList = new ArrayList(emailSet);
		emailField
				.setAdapter(new ArrayAdapter(this,
						android.R.layout.simple_dropdown_item_1line,
						accountList));
		passwordField = ((EditText) findViewById(R.id.login_dialog_password_field));
		loginButton = ((Button) findViewById(R.id.login_dialog_button));

		alreadyAccountButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchPanel.setVisibility(View.GONE);
				dialogFields.setVisibility(View.VISIBLE);
			}

		});

		noAccountButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LoginActivity.this.onNoAccountClicked();
			}

		});

		this.passwordField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// Only the send action submits the form. Other actions keep the default
						// handling.
						if (id == EditorInfo.IME_ACTION_SEND) {
							LoginActivity.this.onLoginClicked(textView);
							return true;
						}
						return false;
					}
				});

		this.loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				LoginActivity.this.onLoginClicked(view);
			}
		});

		if (getIntent().getStringExtra("logged_email") != null) {
			loggedEmail = getIntent().getStringExtra("logged_email");
			emailField.setText(loggedEmail);
			loggedForced = getIntent().getBooleanExtra("logged_forced", false);
		}

		if ((loggedEmail != null) && (loggedForced)) {
			// Confirmation mode: the email is fixed and only the password is entered.
			emailField.setEnabled(false);
			setTitle(R.string.login_dialog_confirm_label);
			loginButton.setText(R.string.login_dialog_confirm_label);
		}

		if (loggedEmail == null) {
			dialogFields.setVisibility(View.GONE);
			switchPanel.setVisibility(View.VISIBLE);
		} else {
			switchPanel.setVisibility(View.GONE);
			dialogFields.setVisibility(View.VISIBLE);
		}

		LoginButton authButton = (LoginButton) findViewById(R.id.authButton);
		// Permissions requested when the Facebook button opens a session.
		authButton.setReadPermissions(Arrays.asList(new String[] {
				"public_profile", "email", "user_location", "user_birthday" }));

		facebookHelper = new UiLifecycleHelper(this, sessionCallback);
		// The helper receives every later lifecycle call, so it must exist before onResume,
		// onPause and the others run.
		facebookHelper.onCreate(savedInstanceState);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_login, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void onDestroy() {
		super.onDestroy();
		// Cancels any shown dialog and the running task, interrupting it, so neither outlives the
		// screen.
		if (progressDialog != null)
			progressDialog.cancel();
		progressDialog = null;
		if (loginTask != null) {
			loginTask.cancel(true);
		}
		loginTask = null;
		facebookHelper.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_recovery_pswd:
			// Opens the recovery page in a viewer, passing no email.
			this.startActivity(new Intent(Intent.ACTION_VIEW,
					RestService.buildRecoveryUrl(null)));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onPause() {
		super.onPause();
		facebookHelper.onPause();
	}

	public void onResume() {
		super.onResume();
		Session session = Session.getActiveSession();
		// Handles a session that is already open or closed when the screen returns; an open one
		// starts a profile request unless one is running.
		if ((session != null)
				&& ((session.isOpened()) || (session.isClosed()))) {
			handleSessionState(session, session.getState());
		}
		facebookHelper.onResume();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		facebookHelper.onSaveInstanceState(outState);
	}

	public void onStart() {
		super.onStart();
		SessionStore sessionStore = new SessionStore(this);
		// Runs on every start: with no logged_email and a login reported by SessionStore, the
		// screen closes with result 1; a passed email keeps it open.
		if ((loggedEmail == null) && (sessionStore.isLoggedIn())) {
			setResult(1);
			finish();
		}
	}

	private void onLoginClicked(View view) {
		login(view, null, null);
	}

	private void onNoAccountClicked() {
		startRegisterActivity();
	}

	public void login(final View view, String facebookAccessToken,
			String facebookEmail) {
		// view is used only to hide the keyboard; null skips that.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		// Only one login runs at a time; a second tap while a task exists just logs.
		if (loginTask != null)
			Log.d(TAG, StringUtils
					.newBuilder("Another login task (").append(loginTask)
					.append(") is currently running...").toString());
		else {
			// When offline, the no-network dialog is shown and no task is created.
			if (!MainApp.instance.isNetworkConnected()) {
				SessionInfoPrompt.showNoConnection(this);
				return;
			}
			loginTask = new TokenLoginTask();
			// The Facebook login's email goes with the callback, so the task stores it.
			loginTask.callback = new LoginListener(this, facebookEmail);
			// Any earlier dialog is dismissed before a new one is shown.
			if (progressDialog != null)
				progressDialog.cancel();

			// The last two arguments make the dialog indeterminate and cancellable.
			progressDialog = ProgressDialog.show(this,
					getString(R.string.login_dialog_trying_access),
					getString(R.string.login_dialog_trying_access_wait), true,
					true);

			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog also cancels the task and clears it, so a new
							// tap can start again.
							if (loginTask != null) {
								loginTask.cancel(true);
								loginTask = null;
							}
						}
					});
			// A null token selects the form login with a two-element email and password array;
			// otherwise the one-element array holds only the token.
			if (facebookAccessToken == null) {
				String email = emailField.getText().toString().trim();
				String password = StringUtils.getTrimmedText(passwordField);

				Log.d(TAG, StringUtils
						.newBuilder("Executing a new classic login with task ")
						.append(loginTask).append(" (e: ").append(email)
						.toString());
				loginTask.execute(new String[] { email, password });
			} else {
				Log.d(TAG, StringUtils
						.newBuilder("Executing a new Facebook login with task ")
						.append(loginTask).toString());
				loginTask.execute(new String[] { facebookAccessToken });
			}
		}
	}

	private void startRegisterActivity() {
		// Request code 1; the register screen's result comes back through onActivityResult.
		startActivityForResult(new Intent(getApplicationContext(),
				RegisterActivity.class), 1);
	}

	private void handleSessionState(Session session, SessionState state) {
		// Only opened and closed states are handled; others are ignored.
		if (state.isOpened()) {
			Log.i(TAG, "Logged in...");
			if ((personalInfoRequest != null)
					&& (personalInfoRequest.getStatus().equals(
							AsyncTask.Status.RUNNING)))
				Log.w(TAG, "PersonalInfo request is running");
			else
				personalInfoRequest = Request.newMeRequest(session,
						new FacebookLoginCallback(this, session)).executeAsync();
		} else if (state.isClosed())
			Log.i(TAG, "Logged out...");
	}

	/**
	 * Static setter that replaces the activity's dialog reference without cancelling the old one.
	 */
	public static void setProgressDialog(LoginActivity activity, ProgressDialog dialog) {
		activity.progressDialog = dialog;
	}

	/**
	 * The login task's callback: it carries the activity and the email to store (null for a
	 * classic login, whose email the task reads from the form).
	 */
	public static class LoginListener implements TokenLoginTask.LoginCallback {
		public final LoginActivity activity;
		public final String email;

		public LoginListener(LoginActivity activity, String email) {
			this.activity = activity;
			this.email = email;
		}

		// Clearing the dialog and task lets the next tap start a new login.
		public void onLoginFail() {
			Log.d(LoginActivity.TAG, "LoginTask.onFailure()");
			// The dialog is cancelled before the reference is dropped.
			if (activity.progressDialog != null) {
				activity.progressDialog.cancel();
				activity.progressDialog = null;
			}
			activity.loginTask = null;
			Toast.makeText(
					activity.getApplicationContext(),
					activity
							.getString(R.string.login_dialog_trying_access_failure),
					Toast.LENGTH_SHORT).show();
		}
	}
}
