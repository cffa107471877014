/*
 * Asks for an email address, validates it on the device, and sends a password-reset request to the
 * store service on a background task. The task reads Status and ErrorMessage from the reply's
 * Output.Result object and, on success, sets the activity's emailSent flag. That flag decides what
 * the result dialog's OK button does: open MyLibrary and close this screen, or just dismiss the
 * dialog. The dialog is kept in a field so onPause can dismiss it.
 */
package com.minodex.lektz.activity;

import minodex.UniversitasTerbuka.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.helper.AppConfig;
import app.store.soap.StoreService;

import com.minodex.lektz.library.MyLibrary;

import org.json.JSONObject;

public class PasswordRecoveryActivity extends Activity implements OnClickListener {
    EditText emailField;
    Button backButton;
    Button resetButton;

    private Dialog dialog;
    TextView errorText;
    private String email = "";
    private boolean emailSent = false;

    @SuppressLint("StaticFieldLeak")
    class ResetPasswordTask extends AsyncTask<String, Void, String> {

        String email = "";
        boolean success = false;
        String message = "";
        Context context;

        ResetPasswordTask(Context context, String email) {
            this.email = email;
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            StoreService storeSvc = new StoreService(context);

            String resultJSON = storeSvc.requestPasswordReset(this.email);
            try {
                JSONObject obj = new JSONObject(resultJSON);
                JSONObject out = obj.getJSONObject("Output");
                JSONObject result = out.getJSONObject("Result");
                String status = result.getString("Status");

                if (status.equals("success")) {
                    // ErrorMessage is read on both outcomes, so the server supplies the text shown
                    // for success as well as for failure. A success reply without ErrorMessage
                    // throws before success is set and is handled as a failure.
                    message = result.getString("ErrorMessage");
                    success = true;
                } else {
                    message = result.getString("ErrorMessage");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            // emailSent is only ever set to true, here, and never cleared. Once a reset succeeds,
            // every later dialog in this activity takes the success path.
            if (success) {
                emailSent = true;
            }
            // A screen closed while the request ran has no window left for the dialog.
            if (!isFinishing() && !isDestroyed())
                showResultDialog(emailSent, message);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Builds an untitled dialog that cannot be cancelled, so the OK button is the only way to
     * close it. The result argument decides whether OK also leaves for MyLibrary.
     */
    public void showResultDialog(final boolean result, String errorMessage) {
        dialog = new Dialog(self());
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature has to come before setContentView, so the title is removed before the
        // layout is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_forgotpassword);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final TextView errorMsgView = (TextView) dialog.findViewById(R.id.error_Message);
        errorMsgView.setText(errorMessage);
        Button ok = (Button) dialog.findViewById(R.id.ok);

        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (result) {
                    dialog.dismiss();
                    Intent in = new Intent(PasswordRecoveryActivity.this, MyLibrary.class);
                    PasswordRecoveryActivity.this.startActivity(in);
                    PasswordRecoveryActivity.this.finish();
                } else {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    private PasswordRecoveryActivity self() {
        return this;
    }

    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bFMBack:
                startActivity(new Intent(this, MyLibrary.class));
                this.finish();
                break;
            case R.id.btn_reset:
                email = emailField.getText().toString().trim();
                errorText.setVisibility(View.GONE);
                // The input is trimmed first, so an address with surrounding spaces still passes
                // the platform email pattern. Anything that fails the pattern shows the inline
                // error and sends nothing.
                if ((!Patterns.EMAIL_ADDRESS.matcher(email).matches()) || email.length() <= 0) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("Please enter valid Email");
                } else {
                    // The task receives the application context for the service call. The dialog
                    // it later shows is built from this activity through self().
                    if (AppConfig.isNetworkConnecting(getApplicationContext())) {
                        (new ResetPasswordTask(getApplicationContext(), email)).execute();
                    } else {
                        resetButton.setEnabled(true);
                        Toast.makeText(getApplicationContext(), "No Internet found. Check your connection or try again", Toast.LENGTH_SHORT).show();
                    }
                }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);

        emailField = (EditText) findViewById(R.id.recovery_email);
        backButton = (Button) findViewById(R.id.bFMBack);
        resetButton = (Button) findViewById(R.id.btn_reset);
        errorText = (TextView) findViewById(R.id.tv_error_message);


        errorText.setVisibility(View.GONE);
        backButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from outliving the activity's window when the screen is
        // paused or finishing.
        if (dialog != null)
            dialog.dismiss();
    }
}
