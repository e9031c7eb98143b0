/*
 * Sends a password-reset request for an email or phone number typed by the user and reports the
 * server's answer. A button click checks connectivity and a minimum input length, then posts the
 * value as the "email" form field through a Volley queue created for that one request. A
 * one-element boolean array, shared by the click handler and both response callbacks, blocks new
 * sends while a request is in flight; every reply and every error sets it back. Replies are JSON
 * with "status" and "message", plus "title" when the send succeeded.
 */
package com.altanex.altanex.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.altanex.altanex.R;
import com.altanex.altanex.Constants.URLContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPass extends AppCompatActivity {

    /**
     * Created once in onCreate and reused for every request. The user cannot cancel it, so only
     * the callbacks below take it down.
     */
    ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_pass_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Forgot password");

        //Set progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Sending reset link. Please wait...");
        progressDialog.setCancelable(false);

        Button forgotPassBtn = findViewById(R.id.forgotPassBtn);

        // Held in an array so the anonymous listeners can change it; true means no request is
        // pending. A click while it is false does nothing and shows no message.
        final boolean[] requester = {true};

        forgotPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkNetworkConnection()) {
                    final EditText forgotPassEmail = findViewById(R.id.forgotPassEmail);
                    final String userEmail = forgotPassEmail.getText().toString();
                    if (userEmail.length() >= 7) {
                        if (requester[0]) {
                            requester[0] = false;

                            //Show progress indicator
                            progressDialog.show();

                            //Request queue
                            RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

                            // A fresh queue is built on each click and stopped in both callbacks,
                            // so each queue serves only this request and its worker threads end
                            // once the request completes.
                            StringRequest stringRequest = new StringRequest(Request.Method.POST, URLContract.FORGOT_PASS_URL,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            queue.stop();
                                            try {
                                                JSONObject jsonResponse = new JSONObject(response);
                                                // getBoolean and getString throw JSONException when
                                                // a key is missing or has the wrong type. The catch
                                                // below then shows a generic error toast.
                                                boolean isEmailSent = jsonResponse.getBoolean("status");
                                                String message = jsonResponse.getString("message");

                                                if (isEmailSent) {
                                                    // "title" is read only on success, so a failure
                                                    // reply may leave it out.
                                                    String title = jsonResponse.getString("title");
                                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ForgotPass.this);
                                                    builder1.setTitle(title).setMessage(message).setNegativeButton("Ok", null).create().show();
                                                    // The field is cleared only on success, so after a
                                                    // failure the typed value stays in place for another
                                                    // try.
                                                    forgotPassEmail.setText("");
                                                }else {
                                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                                }
                                                // The flag is reset in both the try and the catch,
                                                // so a reply that parses and one that does not both
                                                // unlock the button.
                                                requester[0] = true;
                                            } catch (JSONException e) {
                                                requester[0] = true;
                                                Toast.makeText(getApplicationContext(), "Sorry, there was a response error from the server. Please try again later.", Toast.LENGTH_SHORT).show();
                                                e.printStackTrace();
                                            }
                                            progressDialog.hide();
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Reached on a network failure, a timeout after the
                                            // retry, or an HTTP error status. It runs the same
                                            // cleanups as the success path so the next click can
                                            // send again.
                                            queue.stop();
                                            requester[0] = true;
                                            progressDialog.hide();
                                            Toast.makeText(getApplicationContext(), "Sorry, there was a response error from the server. Please try again later.", Toast.LENGTH_SHORT).show();
                                        }
                                    }){
                                @Override
                                public Map<String, String> getParams() throws AuthFailureError {
                                    Map<String, String>params = new HashMap<>();

                                    params.put("email",userEmail);
                                    return params;
                                }
                            };

                            // The first attempt times out after 15000 ms and there is one retry
                            // with multiplier 1. Volley grows the timeout by 15000 × 1, so the
                            // retry gets 30000 ms before onErrorResponse fires.
                            RetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 1, 1F);
                            stringRequest.setRetryPolicy(retryPolicy);

                            queue.add(stringRequest);

                        }
                    }else {
                        Toast.makeText(getApplicationContext(), "Please fill in a valid email or phone number.", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ForgotPass.this);
                    builder1.setTitle("Network error").setMessage("Password reset process failed, please check your network connection and try again.").setNegativeButton("Ok", null).create().show();
                    requester[0] = true;
                }
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu resource, so the toolbar shows no menu items of
        // its own.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow arrives as android.R.id.home because onCreate called
        // setDisplayHomeAsUpEnabled. It closes this screen and returns to the one below.
        if (item.getItemId()==android.R.id.home){
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false when there is no active network (null info) or when one exists but is not
     * connected. It does not test whether the server can be reached.
     */
    public boolean checkNetworkConnection(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }
}
