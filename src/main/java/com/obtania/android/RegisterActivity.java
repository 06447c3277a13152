/*
 * Collects sign-up data, checks it when the register button is pressed and then starts a
 * background registration. onCreate binds every view and adapter. The button listener trims each
 * input and checks name, surname, email and password in turn. It marks each failing label in the
 * error colour and restores the passing ones. Only if every check passes and the network is up
 * does it run a RegisterTask with a RegisterActivityCallback and show a progress dialog.
 * DuplicateEmailWatcher shows or hides a hint that opens the account recovery page.
 */
package com.obtania.android;

import app.session.SessionInfoPrompt;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtania.android.net.RestService;

import app.ui.LaunchRedirectActivity;
import app.ui.RegisterActivityCallback;
import app.adapter.GenderAdapter;
import app.adapter.SportSpinnerAdapter;
import app.dialogs.ButtonDialogBuilder;
import app.session.RegisterTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class RegisterActivity extends LaunchRedirectActivity {

	public EditText passwordField;
	public EditText countryField;

	public EditText nameField;
	public TextView nameLabel;
	public EditText surnameField;
	public TextView surnameLabel;
	public AutoCompleteTextView emailField;
	public TextView emailLabel;
	public TextView duplicateEmailLabel;
	public TextView passwordLabel;
	public Button registerButton;
	public AppCompatSpinner genderSpinner;
	public AppCompatSpinner sportSpinner;
	public ProgressDialog progressDialog;
	public ColorStateList textColors;
	/**
	 * A single watcher instance, registered on the email field in onCreate, so its duplicateEmail
	 * is compared on every text change.
	 */
	public DuplicateEmailWatcher textWatcher = new DuplicateEmailWatcher();

	public class DuplicateEmailWatcher implements TextWatcher {

		public String duplicateEmail;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String currentEmail = s.toString().trim();
			if (duplicateEmail != null && currentEmail.equals(duplicateEmail))
				duplicateEmailLabel.setVisibility(View.VISIBLE);
			else
				duplicateEmailLabel.setVisibility(View.GONE);
		}
	}

	public static void openRecoveryPage(RegisterActivity activity) {
		activity.startRecoveryIntent();
	}

	/**
	 * Returns the dialog shown by the last submit, or null before any request has been sent.
	 */
	public static ProgressDialog getProgressDialog(RegisterActivity activity) {
		return activity.progressDialog;
	}

	/**
	 * Opens the URL built by RestService in whichever app handles ACTION_VIEW for it.
	 */
	public final void startRecoveryIntent() {
		startActivity(new Intent(Intent.ACTION_VIEW, RestService.buildRecoveryUrl(null)));
	}

	/**
	 * Back asks for confirmation first. Only the positive button ends the activity, setting result
	 * code 11 before finish; no other action is set on this dialog.
	 */
	@Override
	public void onBackPressed() {
		ButtonDialogBuilder builder = new ButtonDialogBuilder(this);
		builder.setTitle(R.string.signup_exit_confirm_title);
		builder.setMessage(R.string.signup_exit_confirm_message);
		builder.positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				RegisterActivity.this.setResult(11);
				RegisterActivity.this.finish();
			}
		};
		AlertDialog dialog = builder.buildDialog();
		dialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		// ANAGRAFICA
		nameField = (EditText) findViewById(R.id.register_dialog_name_field);
		nameLabel = (TextView) findViewById(R.id.register_dialog_name_label);
		// The label's default colours are captured before any error styling, and all four labels
		// are restored to them once their field is valid again.
		textColors = nameLabel.getTextColors();

		surnameField = (EditText) findViewById(R.id.register_dialog_surname_field);
		surnameLabel = (TextView) findViewById(R.id.register_dialog_surname_label);

		genderSpinner = (AppCompatSpinner) findViewById(R.id.register_dialog_gender_spinner);
		GenderAdapter genderAdapter = new GenderAdapter(this);
		genderSpinner.setAdapter(genderAdapter);
		// STATO
		countryField = (EditText) findViewById(R.id.register_dialog_country_field);
		// Prefills the country with the default locale's country name in the default language, so
		// a device set to it_IT gets "Italia".
		countryField.setText(Locale.getDefault().getDisplayCountry());
		// EMAIL
		emailField = (AutoCompleteTextView) findViewById(R.id.register_dialog_email_field);

		AccountManager accountManager = AccountManager.get(this);
		// Account names that match the email pattern become autocomplete suggestions. The HashSet
		// drops names repeated across accounts, so the suggestion order is not fixed.
		Account[] accounts = accountManager.getAccounts();
		Set<String> emailSet = new HashSet<String>();
		for (Account account : accounts) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
				emailSet.add(account.name);
		}
		ArrayList<String> emails = new ArrayList<String>(emailSet);

		//Adapter
		final ArrayAdapter<String> emailAdapter = new ArrayAdapter<String>(
				this,
				android.R.layout.simple_dropdown_item_1line,
				emails
		);
		emailField.setAdapter(emailAdapter);
		emailField.addTextChangedListener(textWatcher);
		emailLabel = (TextView) findViewById(R.id.register_dialog_email_label);
		duplicateEmailLabel = (TextView) findViewById(R.id.register_dialog_duplicate_email_label);
		// Hidden at start, and only the watcher makes it visible.
		duplicateEmailLabel.setVisibility(View.GONE);
		duplicateEmailLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterActivity.openRecoveryPage(RegisterActivity.this);
			}
		});
		// PASSWORD
		passwordField = (EditText) findViewById(R.id.register_dialog_password_field);
		passwordLabel = (TextView) findViewById(R.id.register_dialog_password_label);
		// REGISTER
		registerButton = (Button) findViewById(R.id.register_dialog_button);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				String name = nameField.getText().toString().trim();
				String surname = surnameField.getText().toString().trim();
				String email = emailField.getText().toString().trim();
				// The password is trimmed like the other fields, so leading or trailing spaces
				// typed in it are dropped before validation and sending.
				String password = passwordField.getText().toString().trim();
				String country = countryField.getText().toString().trim();
				// sportSpinner is assigned later in onCreate, which finishes before any click can
				// arrive, so it is set by the time this runs.
				String sportType = (String) sportSpinner.getSelectedItem();
				// The gender adapter's item id is sent as text, so id 2 becomes "2".
				int genderID = (int) genderSpinner.getSelectedItemId();

				// Every check runs even after one fails, so all wrong fields are marked at once.
				// Passing fields get their normal text and colour back in case an earlier attempt
				// marked them.
				boolean invalid = false;

				if (!SessionInfoPrompt.isValidName(name)) {
					invalid = true;
					nameLabel.setText(R.string.register_dialog_name_label_error);
					nameLabel.setTextColor(getResources().getColor(R.color.registration_error));
				} else {
					nameLabel.setText(R.string.register_dialog_name_label);
					nameLabel.setTextColor(textColors);
				}

				if (!SessionInfoPrompt.isValidSurname(surname)) {
					invalid = true;
					surnameLabel.setText(R.string.register_dialog_surname_label_error);
					surnameLabel.setTextColor(getResources().getColor(R.color.registration_error));
				} else {
					surnameLabel.setText(R.string.register_dialog_surname_label);
					surnameLabel.setTextColor(textColors);
				}

				if (!SessionInfoPrompt.isValidEmail(email)) {
					invalid = true;
					emailLabel.setText(R.string.register_dialog_email_label_error);
					emailLabel.setTextColor(getResources().getColor(R.color.registration_error));
				} else {
					emailLabel.setText(R.string.register_dialog_email_label);
					emailLabel.setTextColor(textColors);
				}

				if (!SessionInfoPrompt.isValidPassword(password)) {
					invalid = true;
					passwordLabel.setText(R.string.register_dialog_password_label_error);
					passwordLabel.setTextColor(getResources().getColor(R.color.registration_error));
				} else {
					passwordLabel.setText(R.string.register_dialog_password_label);
					passwordLabel.setTextColor(textColors);
				}

				if (invalid) return;

				// When offline, the no-network dialog is shown and nothing is sent.
				if (!MainApp.instance.isNetworkConnected())
					SessionInfoPrompt.showNoConnection(RegisterActivity.this);
				else if (!invalid) {
					RegisterTask task = new RegisterTask(RegisterActivity.this);
					task.callback = new RegisterActivityCallback(RegisterActivity.this);
					// The nine strings are passed by position, so their order matters; the fifth
					// is an empty string.
					task.execute(
							name,
							surname,
							email,
							password,
							"",
							country,
							sportType,
							"" + genderID,
							SessionInfoPrompt.getOwner()
					);
					// The dialog is shown after the task starts and is stored in progressDialog,
					// where getProgressDialog can reach it.
					progressDialog = ProgressDialog.show(
							RegisterActivity.this,
							getString(R.string.register_dialog_waiting_title),
							getString(R.string.register_dialog_waiting_message)
					);
				}
			}
		});

		sportSpinner = (AppCompatSpinner) findViewById(R.id.register_dialog_sport_spinner);
		SportSpinnerAdapter sportSpinnerAdapter = new SportSpinnerAdapter(this);
		sportSpinner.setAdapter(sportSpinnerAdapter);
		// Preselects position 1, the adapter's second item.
		sportSpinner.setSelection(1);
	}

}
