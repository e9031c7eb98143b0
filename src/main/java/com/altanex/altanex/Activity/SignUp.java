/*
 * Collects a new member's details, checks them on the device, then posts them to the sign-up
 * endpoint with Volley. The button's listener runs its checks in a fixed order: network first,
 * then blank fields and unchosen spinners, then email and phone length. It calls register only
 * when all of them pass. register shows a modal progress dialog and sends fields that are read
 * again at send time. A true "status" hands the email, title and message to LoginActivity and
 * finishes this screen; any other outcome shows a toast and leaves the form as it was.
 */
package com.altanex.altanex.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.altanex.altanex.Constants.Constant;
import com.altanex.altanex.Constants.URLContract;
import com.altanex.altanex.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration form. On success it returns to LoginActivity with the email filled in and the
 * server's title and message shown.
 */
public class SignUp extends AppCompatActivity {

    /**
     * Created once in onCreate and shown while a request is out; both Volley listeners hide it
     * again.
     */
    ProgressDialog progressDialog;
    EditText firstName, lastName, email, phone, password, age, state;
    Spinner gender, country;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Sign up");

        // Not cancelable, so the form can't be touched until the server answers or the request
        // fails.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Creating your account. Please wait...");
        progressDialog.setCancelable(false);

        firstName = findViewById(R.id.firstName);
        lastName = findViewById(R.id.lastName);
        email = findViewById(R.id.email);
        phone = findViewById(R.id.phone);
        password = findViewById(R.id.etPassword);
        age = findViewById(R.id.age);
        state = findViewById(R.id.state);
        gender = findViewById(R.id.genderSpinner);
        country = findViewById(R.id.countrySpinner);

        Button signUpBtn = findViewById(R.id.signUpBtn);
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked first, so an offline tap shows a dialog instead of queuing a request.
                if (!checkNetworkConnection()) {
                    new AlertDialog.Builder(SignUp.this).setTitle("Network error")
                            .setMessage("Sign up failed, please check your network connection and try again.")
                            .setNegativeButton("Ok", null).create().show();
                } else if (text(firstName).isEmpty() || text(lastName).isEmpty() || text(password).isEmpty()
                        || text(age).isEmpty() || text(state).isEmpty()
                        || gender.getSelectedItemPosition() == 0 || country.getSelectedItemPosition() == 0) {
                    // Position 0 of either spinner counts as nothing chosen and is refused like a
                    // blank text field. A blank email or phone is not tested here; the length
                    // check below catches it, because 0 is less than 7.
                    Toast.makeText(getApplicationContext(), "Please fill in every field.", Toast.LENGTH_LONG).show();
                } else if (text(email).length() < 7 || text(phone).length() < 7) {
                    // The same seven-character minimum as the login and reset screens.
                    Toast.makeText(getApplicationContext(), "Please fill in a valid Email address and Phone number.", Toast.LENGTH_LONG).show();
                } else {
                    // Reached only when every check passes. For example, a phone of "5550002" (7
                    // characters) passes the length check, but one of 6 characters is refused.
                    register();
                }
            }
        });
    }

    /**
     * Trimmed, so a field holding only spaces counts as empty and the values sent match the values
     * checked.
     */
    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    /**
     * Builds a fresh POST on each call. Its fields are read from the views when Volley asks for
     * the params, not captured here.
     */
    private void register() {
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, URLContract.SIGN_UP_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hidden before parsing, so the dialog comes down on every path, including
                        // a reply that isn't JSON.
                        progressDialog.hide();
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // Read before status, so a reply without a message falls to the catch
                            // as a whole.
                            String message = jsonResponse.getString("message");
                            if (jsonResponse.getBoolean("status")) {
                                // LoginActivity receives the trimmed email to prefill its field,
                                // plus the server's title and message to show.
                                Intent intent = new Intent(SignUp.this, LoginActivity.class);
                                intent.putExtra("email", text(email));
                                intent.putExtra("title", jsonResponse.getString("title"));
                                intent.putExtra("message", message);
                                startActivity(intent);
                                // Finished so that going back from the login screen doesn't return
                                // to a completed form.
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), "Sign up failed: " + message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A reply that isn't the expected JSON is shown to the user as raw
                            // text.
                            Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.hide();
                        Toast.makeText(getApplicationContext(), "Sign up failed, please try again later.", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Basic authentication from Constant.SERVER_CREDENTIAL, encoded with NO_WRAP so
                // the header value has no line breaks. AutoSyncService and NetService send the
                // same header.
                headers.put("Authorization", "Basic " + Base64.encodeToString(Constant.SERVER_CREDENTIAL.getBytes(), Base64.NO_WRAP));
                return headers;
            }

            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                // Sent as form fields. Gender and country send the chosen spinner entry's text,
                // which the click checks guarantee is never the first entry.
                Map<String, String> params = new HashMap<>();
                params.put("firstName", text(firstName));
                params.put("lastName", text(lastName));
                params.put("email", text(email));
                params.put("phoneNumber", text(phone));
                params.put("password", text(password));
                params.put("gender", gender.getSelectedItem().toString());
                params.put("age", text(age));
                params.put("country", country.getSelectedItem().toString());
                params.put("state", text(state));
                return params;
            }
        };
        Volley.newRequestQueue(getApplicationContext()).add(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when an active network exists and reports connected; with no active network the
     * info is null, so the result is false.
     */
    private boolean checkNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }
}
