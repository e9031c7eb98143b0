/*
 * Callbacks a background worker uses to report responses, errors, logout, adapter refreshes and
 * progress-bar toggles back to its UI.
 */
package com.altanex.altanex.Interface;

import org.json.JSONObject;

public interface ServiceCallback {

    void logoutUser();
    void parseStringResponse(String status);
    void parseButtonResponse(int buttonID,int buttonType, String finalStatus);
    void parseJsonResponse(JSONObject finalStatus);
    void refreshAdapter();
    void toggleProgressBar();
    void onErrorResponse();
}
