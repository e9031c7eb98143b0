/*
 * Signs a user in against a remote endpoint, or forwards straight to Splash when Session already
 * records a login. The login button checks connectivity and input, then sends a POST through a
 * single-use Volley queue, with the credentials in request headers. A one-element boolean array
 * shared with the callbacks blocks repeat submissions until a reply or error arrives. On a
 * successful JSON reply, the user's profile fields go to the local database through
 * DbHelper.addUser, the session flag is set, and Splash replaces this screen. Other screens can
 * open this one with "title", "message" and "email" extras to show a dialog and prefill the email
 * field.
 */
package com.altanex.altanex.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.altanex.altanex.Db.DbHelper;
import com.altanex.altanex.Constants.URLContract;
import com.altanex.altanex.Preferences.Session;
import com.altanex.altanex.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText userEmail = null;
    EditText userPass = null;
    /**
     * Persistent login flag. It is read at start-up to skip this screen and written only after a
     * successful login's data has been saved.
     */
    private Session session;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        //Set progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Checking credentials. Please wait...");
        progressDialog.setCancelable(false);

        session = new Session(this);
        // finish() only marks the activity to close, so the rest of onCreate still runs after
        // this.
        if (session.getLoggedIn()){
            startActivity(new Intent(LoginActivity.this, Splash.class));
            finish();
        }

        userEmail = findViewById(R.id.etUserEmail);
        userPass = findViewById(R.id.etPassword);

        //Receive messages from other classes.
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String email = intent.getStringExtra("email");

        // The dialog appears only when both extras are present. A title without a message, or a
        // message without a title, shows nothing.
        if (title != null && message != null){
            AlertDialog.Builder builder1 = new AlertDialog.Builder(LoginActivity.this);
            builder1.setTitle(title).setMessage(message).setNegativeButton("Ok", null).create().show();
        }

        if (email != null){
            userEmail.setText(email);
        }

        // True means idle. It is set false just before sending and back to true in both callbacks;
        // while it is false, clicks are ignored without feedback.
        final boolean[] requester = {true};

        Button bLogin = findViewById(R.id.bLogin);
        TextView tvForgotPassword = findViewById(R.id.tvForgotPassword);
        TextView tvSignUp = findViewById(R.id.tvSignUp);

        bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The offline branch shows a dialog and leaves the flag untouched.
                if (checkNetworkConnection()){
                    if (requester[0]) {
                        final String email = userEmail.getText().toString();
                        final String password = userPass.getText().toString();

                        if (!email.isEmpty() && email.length() >= 7) {
                            if (!password.isEmpty()) {
                                //Show progress indicator
                                progressDialog.show();

                                // Set only after both checks pass, so a validation failure never
                                // locks the button.
                                requester[0] = false;
                                //Request queue
                                RequestQueue queue = Volley.newRequestQueue(LoginActivity.this);

                                // A new queue is made for each attempt, and both callbacks stop
                                // it, so it serves only this request.
                                StringRequest loginRequest = new StringRequest(Request.Method.POST, URLContract.LOGIN_REQUEST_URL,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                // The dialog is hidden, the flag reset and the
                                                // queue stopped before parsing, so a malformed
                                                // reply still unlocks the button.
                                                progressDialog.hide();
                                                requester[0] = true;
                                                queue.stop();
                                                try {
                                                    JSONObject jsonResponse = new JSONObject(response);
                                                    // "status" selects the branch. "message" is read
                                                    // before branching so both branches can use it, and
                                                    // a missing key for either jumps to the catch.
                                                    boolean isLoginSuccessful = jsonResponse.getBoolean("status");
                                                    String message = jsonResponse.getString("message");

                                                    if (isLoginSuccessful) {
                                                        // org.json's get throws JSONException for a missing
                                                        // key. A JSON null comes back as JSONObject.NULL,
                                                        // whose toString() is "null", so null fields are
                                                        // stored as that text.
                                                        JSONObject userInfo = jsonResponse.getJSONObject("userInfo");
                                                        String firstName = userInfo.get("firstName").toString();
                                                        String lastName = userInfo.get("lastName").toString();
                                                        String phoneNumber = userInfo.get("phoneNumber").toString();
                                                        String email = userInfo.get("email").toString();
                                                        String profilePic = userInfo.get("profile_Img").toString();
                                                        String coverPic = userInfo.get("cover_Img").toString();
                                                        String userID = userInfo.get("userID").toString();
                                                        String gender = userInfo.get("gender").toString();
                                                        String about = userInfo.get("about").toString();
                                                        String country = userInfo.get("country").toString();
                                                        String state = userInfo.get("state").toString();
                                                        String phonePrivacy = userInfo.get("phonePrivacy").toString();
                                                        String dateJoined = userInfo.get("dateJoined").toString();
                                                        String age = userInfo.get("age").toString();
                                                        String token = userInfo.get("token").toString();

                                                        // phonePrivacy must be an integer string, because
                                                        // Integer.valueOf throws NumberFormatException
                                                        // otherwise, caught below. saveUserInfo also starts Splash and
                                                        // finishes this screen before the welcome toast is
                                                        // shown.
                                                        saveUserInfo(firstName, lastName, phoneNumber, Integer.valueOf(phonePrivacy),
                                                                email, userID, country, state, gender, about, profilePic, coverPic, age, dateJoined, token);

                                                        //Store the login state to Session
                                                        session.setLoggedIn(true);

                                                        Toast.makeText(getApplicationContext(), "Welcome back " +firstName+" "+lastName, Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(getApplicationContext(), "Login failed: " + message, Toast.LENGTH_LONG).show();
                                                    }
                                                } catch (JSONException | NumberFormatException e) {
                                                    // If the body cannot be parsed, or phonePrivacy is
                                                    // not a number, the raw server body becomes the
                                                    // toast text. Both parse failures happen before
                                                    // saveUserInfo is called, so nothing is stored and
                                                    // the session stays logged out.
                                                    Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                                                    e.printStackTrace();
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // Runs the same three resets as the success path, so
                                                // a failed attempt unlocks the button.
                                                progressDialog.hide();
                                                requester[0] = true;
                                                queue.stop();
                                                Toast.makeText(getApplicationContext(), "Login failed, please try again later.", Toast.LENGTH_LONG).show();
                                            }
                                        }) {
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        Map<String, String> headers = new HashMap<>();
                                        String userCredentials = "API_USER:API_PASSWORD";
                                        String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
                                        headers.put("Content-Type", "application/json");
                                        headers.put("Authorization", basicAuth);
                                        // email and password are the final locals captured at
                                        // click time, not the current contents of the fields.
                                        headers.put("X-USER-EMAIL", email);
                                        headers.put("X-USER-PASS", password);
                                        return headers;
                                    }
                                };
                                queue.add(loginRequest);
                            } else {
                                Toast.makeText(getApplicationContext(), "Please fill in your password.", Toast.LENGTH_LONG).show();
                                requester[0] = true;
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Please fill in a valid Email address or Phone number first.", Toast.LENGTH_LONG).show();
                            requester[0] = true;
                        }
                    }
                }else {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(LoginActivity.this);
                    builder1.setTitle("Network error").setMessage("Login failed, please check your network connection and try again.").setNegativeButton("Ok", null).create().show();
                }
            }
        });

        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgot_password();
            }
        });

        tvSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                create_new_account();
            }
        });

    }

    //Method that saves the logged in user's information to the SQLite database.
    private void saveUserInfo(String firstName, String lastName, String phoneNumber, int phonePrivacy, String email, String userID, String country, String state,
                              String gender, String about, String profilePic, String coverPic, String age, String dateJoined, String token){
        // Writes through addUser, closes the helper, then starts Splash and finishes, so anything
        // the caller does afterwards runs on a finishing activity.
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        dbHelper.addUser(firstName, lastName, phoneNumber, phonePrivacy, email, userID, country, state,
                gender, about, profilePic, coverPic, age, dateJoined, token, database);
        dbHelper.close();

        startActivity(new Intent(LoginActivity.this, Splash.class));
        finish();
    }

    private void forgot_password(){
        // Opens on top of this screen without finishing it, so Back returns here.
        Intent ForgotPassIntent = new Intent(LoginActivity.this, ForgotPass.class);
        startActivity(ForgotPassIntent);
    }

    private void create_new_account(){
        Intent SignUpIntent = new Intent(LoginActivity.this, SignUp.class);
        startActivity(SignUpIntent);
    }

    /**
     * Returns false when there is no active network or when the active one is not connected. It
     * does not test whether the server can be reached.
     */
    private boolean checkNetworkConnection() {
        ConnectivityManager connectivityManager =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

}
