/*
 * Handles both the log-in and the register button of one form, each validating its fields,
 * choosing a message and address, and handing the form to sendRequest. sendRequest shows the
 * shared progress dialog, posts with AsyncHttpClient and hides the dialog again in both the
 * success and the failure callback. On an answer without an error flag, the stored user is
 * replaced through storeUser, the session flag is set and the screen finishes. Both callbacks rely
 * on db, session and pDialog built in onCreate, which Android runs before any click can arrive.
 */
package solvano.novinav.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import solvano.novinav.R;
import solvano.novinav.helpers.database.SQLDatabaseHandler;
import solvano.novinav.helpers.database.SessionManager;
import solvano.novinav.helpers.url.URLConfig;

/**
 * Logs a user in with e-mail and password, or registers a new one with a name as well. On success
 * the returned user row is stored, the session is marked as logged in and the screen closes, which
 * shows the screen below it again.
 */
public class LoginActivity extends Activity {

    /**
     * Tag for the log line written when an answer cannot be parsed as JSON.
     */
    private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText inputName;
    private EditText inputEmail;
    private EditText inputPassword;
    /**
     * One dialog is shared by both buttons, and each click sets its message before sendRequest
     * shows it.
     */
    private ProgressDialog pDialog;

    /**
     * Created in onCreate from the application context and used inside the response callback to
     * replace the stored user.
     */
    private SQLDatabaseHandler db;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        inputName = (EditText) findViewById(R.id.inputName);
        inputEmail = (EditText) findViewById(R.id.inputEmail);
        inputPassword = (EditText) findViewById(R.id.inputPassword);

        pDialog = new ProgressDialog(this);
        // Without this the back key could dismiss the dialog while a request is still in flight,
        // so it now stays up until a callback hides it.
        pDialog.setCancelable(false);

        db = new SQLDatabaseHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());

        initLoginButton();
        initRegisterButton();
    }

    private void initLoginButton() {
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = inputEmail.getText().toString().trim();
                String password = inputPassword.getText().toString();

                // Nothing is sent while a field is empty.
                if (email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please enter your e-mail and password", Toast.LENGTH_LONG).show();
                    return;
                }

                RequestParams requestParams = new RequestParams();
                requestParams.put("email", email);
                requestParams.put("password", password);

                pDialog.setMessage("Logging in...");
                sendRequest(URLConfig.URL_LOGIN, requestParams, "Logged in");
            }
        });
    }

    private void initRegisterButton() {
        Button btnRegister = (Button) findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = inputName.getText().toString().trim();
                String email = inputEmail.getText().toString().trim();
                String password = inputPassword.getText().toString();

                // The name is trimmed before this check, so a name made only of spaces is rejected
                // here.
                if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please enter your name, e-mail and password", Toast.LENGTH_LONG).show();
                    return;
                }

                RequestParams requestParams = new RequestParams();
                requestParams.put("name", name);
                requestParams.put("email", email);
                requestParams.put("password", password);

                pDialog.setMessage("Registering...");
                sendRequest(URLConfig.URL_REGISTER, requestParams, "Registered and logged in");
            }
        });
    }

    /**
     * Posts the form to url. Log in and register answer alike: {"error":false,"user":{...}} on
     * success, {"error":true,"error_msg":"..."} otherwise.
     */
    private void sendRequest(String url, RequestParams requestParams, final String successMessage) {
        // The dialog has to be up before the post, since either callback may dismiss it.
        showDialog();

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Hiding comes before parsing so the dialog also goes away when the body turns out
                // to be malformed.
                hideDialog();
                try {
                    // The bytes are decoded with the platform default charset.
                    JSONObject jObj = new JSONObject(new String(responseBody));

                    // getBoolean throws JSONException when "error" is missing or not a boolean,
                    // which leads to the catch block below.
                    if (!jObj.getBoolean("error")) {
                        // The user is stored before the login flag is set, so if storeUser throws,
                        // the session stays logged out.
                        storeUser(jObj.getJSONObject("user"));
                        session.setLogin(true);

                        Toast.makeText(getApplicationContext(), successMessage, Toast.LENGTH_SHORT).show();
                        LoginActivity.this.finish();
                    } else {
                        Toast.makeText(getApplicationContext(), jObj.getString("error_msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Any missing key in the answer or the user object also lands here, not only a
                    // body that is not JSON at all.
                    Log.e(TAG, e.toString());
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // loopj calls this for network errors and for status codes of 300 and above, so a
                // server error page is reported as unreachable.
                hideDialog();
                Toast.makeText(getApplicationContext(), "Could not reach the server: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Stores the user row as the only user, since getUserDetails reads the first row. The numeric
     * id is kept as a decimal string.
     */
    private void storeUser(JSONObject user) throws JSONException {
        // deleteUsers runs first, so if a key is missing below, getString throws with the table
        // already emptied and no new row added.
        db.deleteUsers();
        // getLong also accepts a numeric string, so an id of 42 or "42" is stored as "42".
        db.addUser(user.getString("name"),
                user.getString("email"),
                user.getString("unique_id"),
                user.getString("created_at"),
                user.getString("country"),
                user.getString("region"),
                user.getString("motorcycle"),
                Long.toString(user.getLong("id")),
                user.getString("picture_url"),
                user.getString("last_sync"));
    }

    /**
     * Checks first so that repeated calls do not stack show or dismiss on the same dialog.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
