/*
 * Collects an id and password, checks them on the device, and on a tap sends them to the store
 * service on a background task when the network is up. The task unwraps the reply in layers: the
 * Output string is parsed as JSON, its Result string is kept for the UI thread, and the UserId
 * inside UserInfo is saved as an int preference. On the UI thread, a success Status starts a cloud
 * book sync. Any other outcome re-enables the login button, which the click handler disabled to
 * block repeat taps while a request is pending.
 */
package com.minodex.lektz.activity;

import minodex.UniversitasTerbuka.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.crypto.NetworkState;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.reader.task.CloudBookSyncTask;
import app.store.soap.StoreService;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    private LoginActivity self() {
        return this;
    }

    private EditText etLektzId;
    private EditText etPassword;
    private TextView errorText;
    private Button backButton;
    private TextView hintText;
    private Button loginButton;
    private TextView forgetPassword;
    private String password;
    private String username;

    /**
     * Runs the login call off the UI thread and hands the Result string to onPostExecute through
     * the result field. That field stays null when the call, or the parsing of the reply's outer
     * layers, fails before Result is read.
     */
    public class LoginTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private String password;
        private String result;
        private String username;

        public LoginTask(Context context, String username, String password) {
            this.username = username;
            this.password = password;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String soapResult = new StoreService(this.context).login(this.username, this.password);
            try {
                String output = new JSONObject(soapResult).getString("Output");
                JSONObject outputObj = new JSONObject(output);
                // Result is stored before UserInfo is read, so a reply whose UserInfo is missing
                // or malformed still reaches onPostExecute with its status.
                this.result = outputObj.getString("Result");
                String userinfo = outputObj.getString("UserInfo");
                String userID = new JSONObject(userinfo).getString("UserId");
                // An empty UserId leaves the stored id unchanged. A non-numeric one throws
                // NumberFormatException, which the catch below swallows, so the id is not saved
                // either.
                if (userID.length() > 0)
                    LektzUtils.setPrefInt(LoginActivity.this.self(), "UserId", Integer.parseInt(userID));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            String status;
            // Result is itself a JSON string, and its Status is compared ignoring case, so a
            // Status of Success or SUCCESS also counts as success.
            if (this.result != null) {
                try {
                    status = new JSONObject(this.result).getString("Status");
                    if ("success".equalsIgnoreCase(status)) {
                        new CloudBookSyncTask(LoginActivity.this.self(), MainActivity.bookList).execute(new Void[0]);
                    } else {
                        // On a rejected login the button is re-enabled, the password is cleared
                        // and the inline error is shown. The text watchers set up in onCreate hide
                        // that error again as soon as either field changes.
                        loginButton.setEnabled(true);
                        etPassword.setText(null);
                        etLektzId.setFocusable(true);
                        errorText.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A Result without a readable Status is a server error too.
                    LektzUtils.showMessageDialog(this.context, LoginActivity.this.getResources().getString(R.string.servererror));
                    loginButton.setEnabled(true);
                }
            } else {
                // A null result means the request or the reply's outer layers failed, so a generic
                // server-error dialog is shown instead of the inline error.
                LektzUtils.showMessageDialog(this.context, LoginActivity.this.getResources().getString(R.string.servererror));
                loginButton.setEnabled(true);
            }
        }
    }

    /**
     * Resets the two Main_Group preferences to 0 before returning to MainActivity. The on-screen
     * back button also returns to MainActivity but leaves these preferences untouched.
     */
    public void onBackPressed() {
        try {
            LektzUtils.setPrefInt(LoginActivity.this.self(), "Main_Group_3", 0);
            LektzUtils.setPrefInt(LoginActivity.this.self(), "Main_Group_4", 0);

            finish();
            startActivity(new Intent(this, MainActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        this.backButton = (Button) findViewById(R.id.bBack);
        this.loginButton = (Button) findViewById(R.id.bLogin);
        this.etLektzId = (EditText) findViewById(R.id.etLektzId);
        this.etPassword = (EditText) findViewById(R.id.etPassword);
        this.errorText = (TextView) findViewById(R.id.tvLoginError);
        this.hintText = (TextView) findViewById(R.id.loginHintInfo);
        forgetPassword = (TextView) findViewById(R.id.forgetPassword);

        forgetPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(LoginActivity.this, PasswordRecoveryActivity.class);
                LoginActivity.this.startActivity(in);
            }
        });

        // setTextSize takes sp by default, so screens that are not large get a 16sp hint.
        if (!AppConfig.isLargeScreen(self())) {
            this.hintText.setTextSize(16);
        }

        etLektzId.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                errorText.setVisibility(View.INVISIBLE);
            }
        });

        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                errorText.setVisibility(View.INVISIBLE);
            }
        });

        this.backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.finish();
                LoginActivity.this.startActivity(new Intent(LoginActivity.this.self(), MainActivity.class));
            }
        });

        this.loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so repeat taps can't start a second request. Every branch below
                // that does not launch LoginTask turns it back on.
                loginButton.setEnabled(false);
                username = etLektzId.getText().toString();
                password = etPassword.getText().toString();

                LektzUtils.logString("Login: UN: " + username);
                // A blank id or password fails here without any network call and shows the same
                // inline error as a rejected login.
                if (username.length() == 0 || password.length() == 0) {
                    loginButton.setEnabled(true);
                    etPassword.setText(null);
                    etLektzId.setFocusableInTouchMode(true);
                    etLektzId.requestFocus();

                    errorText.setVisibility(View.VISIBLE);
                } else {
                    // The username is saved before the connectivity check, so it is stored even
                    // when the device is offline or the login later fails.
                    LektzUtils.setPrefString(LoginActivity.this.self(), "Username", username);

                    if (new NetworkState(LoginActivity.this.self()).isOnline()) {
                        new LoginTask(LoginActivity.this.self(), username, password).execute(new Void[0]);
                    } else {
                        loginButton.setEnabled(true);
                        LektzUtils.showMessageDialog(LoginActivity.this.self(), LoginActivity.this.self().getResources().getString(R.string.unabletoconnect));
                    }
                }
            }
        });
    }
}
