/*
 * Signs a user in to a server by building an account from the entered server, username and
 * password, and fetching its profile on a background task. If the fetch succeeds, the account is
 * stored, the active account ID is saved to preferences, and the drawer screen opens. If it fails,
 * an error dialog is shown. In custom mode the servers come from a preloaded list in a spinner,
 * and choosing one copies its URL and HTTPS flag into the address field and checkbox. Otherwise
 * the user types the address. The sign-in button stays enabled only while all three fields have
 * text. A non-null mAuthenticationTask blocks new attempts until onFinally clears it.
 */
package com.belmerix.onappdroid.ui.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.belmerix.onappdroid.OnAppConfig;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppServers;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.ui.MainActivity;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

public class LoginActivity extends SherlockActivity {

	/**
	 * Set only in custom mode; stays null otherwise, and checkCredentials stores it with the
	 * manager only in that mode.
	 */
	private OnAppServers mCustomServers;
	/**
	 * Stays null outside custom mode and is still passed as is to the account in checkCredentials.
	 */
	private OnAppServers.OnAppServer mSelectedServer;
	
	/**
	 * onLogin copies these from the views on the UI thread, so the background task reads fixed
	 * strings rather than touching widgets.
	 */
	private String mServerAddress;
	private String mUsername;
	private String mPassword;
	/**
	 * Assigned only in custom mode, so outside it this keeps its earlier value (null at first).
	 */
	private String mServerKey;
	
	private EditText mServerText;
	private EditText mUsernameText;
	private EditText mPasswordText;
	
	private Spinner mServerSpinner;
	private Button mSigninButton;
	/**
	 * Created when the field is initialised, but it only runs once onCreate attaches it, after
	 * every view field has been assigned.
	 */
	private TextWatcher mWatcher = validationTextWatcher();
	private CheckBox mHTTPSCheckbox;
	
	/**
	 * Overwritten from the checkbox on every login attempt, so this default only matters before
	 * the first one.
	 */
	private boolean mUseHTTPS = true;
	
    /**
     * Serves as a busy flag: non-null from onLogin until onFinally, and onLogin ignores calls
     * while it is set.
     */
    private SafeAsyncTask<Boolean> mAuthenticationTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        mServerText		= ((EditText) findViewById(R.id.et_serveraddress));
        mServerSpinner 	= ((Spinner) findViewById(R.id.spinner_serverspinner));
        mUsernameText	= (EditText) findViewById(R.id.et_username);
        mPasswordText	= (EditText) findViewById(R.id.et_password);
        mSigninButton	= (Button) findViewById(R.id.b_signin);
        mHTTPSCheckbox 	= (CheckBox) findViewById(R.id.checkbox_ssl);

        if (OnAppConfig.isCustom()) {
        	mCustomServers = MainActivity.loadServers(this);
        	
        	// In custom mode the address field and checkbox are still filled by onSelectedServer
        	// and read by onLogin, so both modes share one login path.
        	ViewUtils.setGone(mServerText, true);
        	ViewUtils.setGone(mHTTPSCheckbox, true);
        	ViewUtils.setGone(mServerSpinner, false);
        	
        	// ArrayAdapter shows each server's toString() in the login_cloud_name view, and its
        	// positions match indexes into getServers().
        	mServerSpinner.setAdapter(new ArrayAdapter(this, R.layout.login_spinner_item, R.id.login_cloud_name, mCustomServers.getServers()));
        	mServerSpinner.setSelection(0);
        	// Called directly so the fields hold the first server before any listener runs. An
        	// empty server list makes get(0) throw here.
        	onSelectedServer(0);
        	
        	mHTTPSCheckbox.setChecked(mCustomServers.getServers().get(0).isHttps());
        	
        	// The spinner may also report its first selection at layout, which only repeats
        	// onSelectedServer(0).
        	mServerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view,
						int position, long id) {
					// pass the index
					onSelectedServer(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) { /* empty */ }
			});
        	
        } else {
        	// In custom mode the address field has no watcher, and its populated check relies on
        	// the URL that onSelectedServer wrote.
        	mServerText.addTextChangedListener(mWatcher);
        }
        
        
        // Sign in on enter / done.
        mPasswordText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The key listener sees both the down and the up event, so acting only on
				// ACTION_DOWN signs in once per press. The enabled check keeps Enter from getting
				// past the empty-field rule.
				if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) && (mSigninButton.isEnabled())) {
					onLogin(null);
					return true;
				}
				return false;
			}
		});
        
        mPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Soft-keyboard Done follows the same rule as hardware Enter: it does nothing
				// while the button is disabled.
				if ((actionId == EditorInfo.IME_ACTION_DONE) && (mSigninButton.isEnabled())) {
					onLogin(null);
					return true;
				}
				return false;
			}
		});

        // input watchers
        mUsernameText.addTextChangedListener(mWatcher);
        mPasswordText.addTextChangedListener(mWatcher);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	startAccountsActivity();
	        	return true;
            default: break;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
    	// Back always goes to the accounts list instead of the previous screen.
    	startAccountsActivity();
    }
    
    private void startAccountsActivity() {
    	// back to accounts list
    	Intent i = new Intent(this, AccountsActivity.class);
    	startActivity(i);
    	// Finishing removes the login screen from the back stack.
    	finish();
    }
    
    private void onSelectedServer(int index) {
    	// The index comes from the spinner, whose adapter wraps this same list, so a position maps
    	// straight to a server.
    	mSelectedServer = mCustomServers.getServers().get(index);
    	mServerText.setText(mSelectedServer.getUrl());
    	mHTTPSCheckbox.setChecked(mSelectedServer.isHttps());
    }
    
    private TextWatcher validationTextWatcher() {
        return new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                updateUIWithValidation();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
                /* do nothing */
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                /* do nothing */
            }

        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Syncs the button with the field contents whenever the screen shows, including the first
        // display before any edit.
        updateUIWithValidation();
    }

    private void updateUIWithValidation() {
        // For example, a server and username with an empty password give false, so the button is
        // disabled.
        boolean populated = populated(mServerText) && populated(mUsernameText) && populated(mPasswordText);
        mSigninButton.setEnabled(populated);
    }

    private boolean populated(EditText editText) {
        // Any character counts, so a field holding only spaces passes.
        return editText.length() > 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	// The same progress dialog is returned for every id; showProgress and hideProgress both
    	// use id 0.
    	ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.message_signing_in));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mAuthenticationTask != null) {
                    // Cancels the running task with interruption. Its onFinally then hides the
                    // dialog and clears the busy flag.
                    mAuthenticationTask.cancel(true);
                }
            }
        });
        return dialog;
    }


    public void onLogin(View view) {
        // Ignores calls while an attempt is running, such as a double tap or Enter followed by
        // Done.
        if (mAuthenticationTask == null) {
            mServerAddress 	= mServerText.getText().toString();
            mUsername 		= mUsernameText.getText().toString();
            mPassword 		= mPasswordText.getText().toString();
            mUseHTTPS 		= mHTTPSCheckbox.isChecked();
            
            if (OnAppConfig.isCustom()) {
            	mServerKey = mSelectedServer.getKey();
            }
            
            // The dialog is shown before the task starts, and only onFinally dismisses it.
            showProgress();
            mAuthenticationTask = new OnAppAuthTask();
            mAuthenticationTask.execute();
        }
    }

    protected void hideProgress() {
        dismissDialog(0);
    }

    protected void showProgress() {
        showDialog(0);
    }

    protected void onFinishLogin() {
        Intent i = new Intent(this, DrawerActivity.class);
        startActivity(i);
        
        // Finishing keeps Back on the drawer from returning here.
        finish();
    }

    private void onAuthTaskFinished() {
    	OnAppAccountManager manager = OnAppAccountManager.getInstance(this);
    	
    	SharedPreferences settings = getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
    	// commit() writes synchronously, so the ID is on disk before the next screen starts. The
    	// value is whatever the manager reports as active after addAccount.
    	settings.edit().putInt("activeAccountID", manager.getActiveAccount().getAccountID()).commit();
    	
    	onFinishLogin();
    }

    private void onAuthFailure(Exception ex) {
    	ex.printStackTrace();
    	
    	final String title = getResources().getString(R.string.failed_login);
    	// The message text comes from OnAppLoginUtil, which is given the exception.
    	GenericDialog.showDialog(this, title, OnAppLoginUtil.getLoginErrorMessage(this, ex), "OK");
    }

    private class OnAppAuthTask extends SafeAsyncTask<Boolean> {
        @Override
        public Boolean call() throws Exception {
        	
        	// Uses the flag copied in onLogin, not the live checkbox.
        	String protocol = mUseHTTPS ? "https" : "http";
        	checkCredentials(mServerAddress, protocol, mUsername, mPassword, mServerKey);
        	
            // The value carries no meaning; a failure is reported only by throwing.
            return true;
        }

        /**
         * Just creates an account and attempts to get profile info
         * @param server
         * @param protocol
         * @param username
         * @param password
         * @param serverKey
         * @throws Exception
         */
        private void checkCredentials(String server, String protocol, String username,
                String password, String serverKey) throws Exception {
        	
        	// Built with -1 as its ID argument before it is handed to the manager.
        	final OnAppAccount account = new OnAppAccount(-1, server, protocol, username, password, serverKey);
        	
        	account.setServerDetails(mSelectedServer);
        	
        	// fetching the profile throws if the account is invalid
        	OnAppService service = OnAppRequester.provideService(LoginActivity.this, account);
        	// If this throws, neither setServers nor addAccount runs, so nothing is stored, and
        	// the exception reaches onException.
        	service.getProfile();
        	
        	OnAppAccountManager manager = OnAppAccountManager.getInstance(LoginActivity.this);
        	
        	if (OnAppConfig.isCustom()) {
        		// when using a custom version, store the custom servers
        		manager.setServers(mCustomServers);
        	}
        	
        	// add account to list
        	manager.addAccount(account);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
        	// Any exception thrown while reporting the failure is discarded, so it does not escape
        	// the task callback.
        	try {
        		onAuthFailure(e);
        	} catch (Exception ex) { /* ignored */ }
        }

        @Override
        public void onSuccess(Boolean authSuccess) {
            try {
                // If saving the account or starting the next screen throws, it is reported as a
                // login failure.
                onAuthTaskFinished();
            } catch (Exception e) {
            	onAuthFailure(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Runs after success, failure or cancel. Clearing the field is what lets onLogin start
            // a new attempt.
            hideProgress();

            mAuthenticationTask = null;
        }
    }
}
