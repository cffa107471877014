/*
 * Shows the cloud library, or a login form when the "login" preference is false or unset. Login
 * runs in LoginTask: StoreService sends the credentials, the nested JSON reply is parsed, the
 * UserId is stored, and on a "success" status a CloudBookSyncTask fills the shared static
 * bookList. The info button runs SyncTask, which clears the userinfo table, the file and thumbnail
 * folders and the info file in the background, then detaches the list adapter and starts a fresh
 * CloudBookSyncTask. The static list, list view and scroll state are set in onCreateView, so that
 * must run before either task or logout touches them.
 */
package com.minodex.lektz.library;

import minodex.UniversitasTerbuka.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.BookListAdapter;
import app.crypto.NetworkState;
import app.db.BookDatabase;
import app.helper.LektzUtils;
import app.helper.AppConfig;
import app.helper.InfoFileStore;
import app.reader.task.BookDownloadTask;
import app.reader.task.CloudBookSyncTask;
import app.store.soap.StoreService;

import com.minodex.lektz.activity.PasswordRecoveryActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudLibraryFragment extends Fragment {

    /**
     * Rebuilt in every onCreateView, filled from BookDatabase.getCloudBooks when logged in, and
     * handed to the adapter and to every CloudBookSyncTask, so all of them work on the same list
     * object.
     */
    public static ArrayList<Object> bookList;
    public static BookDownloadTask loadTask;
    private static BookListAdapter bookAdapter;
    /**
     * Holds the last scroll state reported by the cloud list's listener, one of the
     * AbsListView.OnScrollListener SCROLL_STATE constants.
     */
    public static int scrollState;
    public static ImageView infoButton;
    private TextView forgotPasswordView;
    private EditText usernameField, passwordField;
    private CheckBox showPasswordBox;
    private Button loginButton;
    private TextView bookCountView, loginErrorView;
    private String username, password;

    /**
     * Assigned only in SyncTask.onPreExecute, so a sync must have started before logout reads it.
     */
    private ProgressDialog progressDialog;

    static ListView bookListView;

    /**
     * Runs the download on THREAD_POOL_EXECUTOR instead of AsyncTask's default serial executor, so
     * it can run alongside other tasks; it always downloads the first entry of AppConfig.itemList,
     * and an empty list throws IndexOutOfBoundsException.
     */
    public static void loadBooks(Context context, BaseAdapter adapter) {
        loadTask = new BookDownloadTask(context, adapter);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppConfig.itemList.get(0));
    }

    public class SyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before doInBackground starts, and dismissed in onPostExecute
            // once the deletes finish.
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.sync));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The userinfo table, both data folders and the info file of downloaded books are
            // cleared off the UI thread, since the recursive deletes may take a while.
            new BookDatabase().deleteAllFromTable(getActivity(), "userinfo");

            LektzUtils.deleteRecursively(new File(LektzUtils.getUserDataPath(getActivity()) + AppConfig.fileFolder));
            LektzUtils.deleteRecursively(new File(LektzUtils.getUserDataPath(getActivity()) + AppConfig.thumbnailFolder));
            new InfoFileStore().deleteInfoFile(getActivity());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Detaching the adapter before the new sync stops the list from showing rows whose
            // folders were just deleted.
            bookListView.setAdapter(null);
            CloudBookSyncTask task = new CloudBookSyncTask(getActivity(), bookList);
            task.execute();
        }
    }

    public void logout(){
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Clears the shared list, closes the host activity and then starts MyLibrary in its place.
        CloudLibraryFragment.bookList.clear();
        getActivity().finish();
        LektzUtils.startActivitySafely(getActivity(), MyLibrary.class);
    }

    /**
     * Its username, password and result fields shadow the fragment's own fields of the same names.
     */
    public class LoginTask extends AsyncTask<Void, Void, Void> {

        Context context;
        /**
         * result holds the raw "Result" JSON string; it stays null if the reply or its Output
         * cannot be parsed, and onPostExecute treats null as a server error.
         */
        private String username, password, result;

        public LoginTask(Context context, String username, String password) {
            this.username = username;
            this.password = password;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {

            StoreService webMethod = new StoreService(context);
            // The reply nests JSON inside strings, e.g.
            // {"Output":"{\"Result\":\"{\\\"Status\\\":\\\"success\\\"}\",\"UserInfo\":\"{\\\"UserId\\\":\\\"42\\\"}\"}"}
            // gives result {"Status":"success"} and stores UserId 42.
            String response = webMethod.login(this.username, this.password);

            try {
                String output = new JSONObject(response).getString("Output");
                JSONObject obj = new JSONObject(output);

                // result is set before UserInfo is read, so a missing UserInfo or a bad UserId
                // still leaves the status to be acted on.
                result = obj.getString("Result");
                String strUserInfo = obj.getString("UserInfo");

                JSONObject objUserInfo = new JSONObject(strUserInfo);

                String userId = objUserInfo.getString("UserId");
                // An empty UserId leaves the stored preference unchanged; a non-numeric one throws
                // NumberFormatException, which the catch below swallows.
                if (userId.length() > 0) {
                    LektzUtils.setPrefInt(getActivity(), "UserId", Integer.parseInt(userId));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // this.result is the parsed field; the parameter named result is always null here.
            if (this.result != null) {
                try {
                    JSONObject objResult = new JSONObject(this.result);
                    String status = objResult.getString("Status");
                    // Case-insensitive, so "SUCCESS" also starts the sync; on success the login
                    // button stays disabled.
                    if ("success".equalsIgnoreCase(status)) {
                        CloudBookSyncTask task = new CloudBookSyncTask(getActivity(), bookList);
                        task.execute();
                    } else {
                        // A rejected login re-enables the button, clears only the password and
                        // shows the inline error.
                        loginButton.setEnabled(true);
                        passwordField.setText(null);
                        usernameField.setFocusable(true);
                        loginErrorView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A Result without a readable Status is a server error too.
                    LektzUtils.showMessageDialog(context, getResources().getString(R.string.servererror));
                    loginButton.setEnabled(true);
                }
            } else {
                LektzUtils.showMessageDialog(context, getResources().getString(R.string.servererror));
                loginButton.setEnabled(true);
            }
        }
    }

    /**
     * The "login" preference picks the layout: the book list when true, the login form otherwise.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bookList = new ArrayList<>();
        if (LektzUtils.getPrefBoolean(getActivity(), "login", false)) {
            BookDatabase.getCloudBooks(getActivity(), bookList);
            View view = inflater.inflate(R.layout.view_library_cloud_layout, container, false);


            bookListView = (ListView) view.findViewById(R.id.lvCloudBookList);
            infoButton = (ImageView) view.findViewById(R.id.ivInfo);
            bookCountView = (TextView) view.findViewById(R.id.tvShowingBooksCount);
            // The count is taken once from the database load at creation and is not updated by
            // later syncs here.
            bookCountView.setText(bookList.size() + " Books");
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new SyncTask is built for each tap because an AsyncTask instance can only
                    // be executed once.
                    SyncTask task = new SyncTask();
                    task.execute();
                }
            });

            bookListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int state) {
                    scrollState = state;
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });

            bookAdapter = new BookListAdapter(getActivity(), bookList);
            bookListView.setAdapter(bookAdapter);
            return view;

        } else {
            View view = inflater.inflate(R.layout.activity_login, container, false);

            Button backbtn = (Button) view.findViewById(R.id.bBack);
            loginButton = (Button) view.findViewById(R.id.bLogin);
            usernameField = (EditText) view.findViewById(R.id.etLektzId);
            showPasswordBox = (CheckBox) view.findViewById(R.id.check);
            passwordField = (EditText) view.findViewById(R.id.etPassword);
            loginErrorView = (TextView) view.findViewById(R.id.tvLoginError);
            TextView loginHintView = (TextView) view.findViewById(R.id.loginHintInfo);
            forgotPasswordView = (TextView) view.findViewById(R.id.forgetPassword);
            forgotPasswordView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PasswordRecoveryActivity.class);
                    startActivity(intent);
                }
            });

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled to stop repeat taps from starting duplicate login tasks; every
                    // failure path below turns it back on.
                    loginButton.setEnabled(false);
                    username = usernameField.getText().toString();
                    password = passwordField.getText().toString();
                    LektzUtils.logString("Login: UN: " + username);


                    // Both fields must be non-empty; otherwise the form is reset as for a rejected
                    // login and the username field gets focus.
                    if (username.length() != 0 && password.length() != 0) {

                        // The username is saved before the network check, so it is stored even
                        // when the device is offline.
                        LektzUtils.setPrefString(getActivity(), "Username", username);

                        NetworkState networkState = new NetworkState(getActivity());

                        if (networkState.isOnline()) {
                            LoginTask task = new LoginTask(getActivity(), username, password);
                            task.execute();
                        } else {
                            loginButton.setEnabled(true);
                            LektzUtils.showMessageDialog(getActivity(), getResources().getString(R.string.unabletoconnect));
                        }
                    } else {
                        loginButton.setEnabled(true);
                        passwordField.setText(null);
                        usernameField.setFocusableInTouchMode(true);
                        usernameField.requestFocus();
                        loginErrorView.setVisibility(View.VISIBLE);
                    }
                }
            });

            showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked shows the password as plain text; unchecked masks it again.
                    if (isChecked)
                        passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    else
                        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());

                }
            });

            return view;
        }
    }

}
