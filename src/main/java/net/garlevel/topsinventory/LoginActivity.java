/*
 * Signs the user in against the server and, on success, stores the session and opens Home; a
 * session already stored skips the form. doSignIn checks the fields and starts SignInTask. The
 * task sends the authentication request off the UI thread and hands the answer, with the
 * credentials it kept, back to onSignInFinished on the UI thread. The button is hidden and a
 * progress bar shown while a request runs, and onSignInFinished puts them back whatever the
 * answer.
 */
package net.garlevel.topsinventory;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import net.garlevel.topsinventory.PhotoManager.AMPhotoManager;
import net.garlevel.topsinventory.SupportingFiles.JSONCalls;
import net.garlevel.topsinventory.SupportingFiles.JSONCommunicator;
import net.garlevel.topsinventory.SupportingFiles.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: signs the user in with user name and password. A stored session goes straight to
 * Home.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText editUsername;
    private EditText editPassword;
    private Button btnSignIn;
    private ProgressBar pbSignIn;
    private SessionManager mSessionManager;

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, LoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSessionManager = SessionManager.getInstance(getApplicationContext());
        // Checked before setContentView; the early return leaves the form unbuilt, since openHome
        // finishes this activity at once.
        if (mSessionManager.isLoggedIn()) {
            openHome();
            return;
        }
        setContentView(R.layout.activity_login);
        editUsername = findViewById(R.id.editUsername);
        editPassword = findViewById(R.id.editPassword);
        pbSignIn = findViewById(R.id.pbSignIn);
        btnSignIn = findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSignIn();
            }
        });
    }

    private void doSignIn() {
        // Only the user name is trimmed; the password is sent exactly as typed, spaces included.
        String username = editUsername.getText().toString().trim();
        String password = editPassword.getText().toString();
        if (username.length() == 0 || password.length() == 0) {
            Toast.makeText(this, "PLEASE ENTER YOUR USER NAME AND PASSWORD", Toast.LENGTH_LONG).show();
            return;
        }
        // Hiding the button stops a second tap from starting another request while this one runs.
        btnSignIn.setVisibility(View.GONE);
        pbSignIn.setVisibility(View.VISIBLE);
        new SignInTask(this).execute(username, password);
    }

    /**
     * An answer with Errors shows its first message; one with Data stores the session and opens
     * Home.
     */
    private void onSignInFinished(JSONObject response, String username, String password) {
        // Restored first so the form is usable again on every path, error or success.
        btnSignIn.setVisibility(View.VISIBLE);
        pbSignIn.setVisibility(View.GONE);
        try {
            // A null response fails here with NullPointerException, and a reply without
            // towXResponse fails with JSONException; both are caught below and shown as a failed
            // sign-in.
            JSONObject towXResponse = response.getJSONObject("towXResponse");
            if (towXResponse.has("Errors")) {
                // Only the first entry of Errors.Error is shown, even when the server sends
                // several.
                Toast.makeText(this, towXResponse.getJSONObject("Errors").getJSONArray("Error").getJSONObject(0).getString("Message"), Toast.LENGTH_LONG).show();
                return;
            }
            mSessionManager.setLogin(towXResponse.getJSONObject("Data"));
            mSessionManager.setUsernameAndPassword(username, password);
        } catch (JSONException | NullPointerException e) {
            Toast.makeText(this, "SIGN IN FAILED: NO ANSWER FROM TOPS", Toast.LENGTH_LONG).show();
            return;
        }
        // Photos kept from an earlier session still carry its keys; the builders need a JSONCalls.
        new JSONCalls(getApplicationContext());
        AMPhotoManager.getInstance(getApplicationContext()).reclaimOrphanedPhotos();
        openHome();
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing keeps Login out of the back stack, so Back from Home does not return to the
        // form.
        finish();
    }

    private static class SignInTask extends AsyncTask<String, Void, JSONObject> {

        /**
         * A weak reference lets a closed LoginActivity be collected while the request is still
         * running.
         */
        private final WeakReference<LoginActivity> activityReference;
        private String username;
        private String password;

        SignInTask(LoginActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected JSONObject doInBackground(String... credentials) {
            // Kept in fields so onPostExecute, which receives only the response, can pass them on
            // to be stored.
            username = credentials[0];
            password = credentials[1];
            return new JSONCommunicator().makeHttpRequest(JSONCalls.buildJSONforAuthentication(username, password));
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            LoginActivity activity = activityReference.get();
            // Nothing is shown when the activity is gone or closing.
            if (activity == null || activity.isFinishing()) return;
            activity.onSignInFinished(response, username, password);
        }
    }
}
