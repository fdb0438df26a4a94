/*
 * Stores the login (server address, session and user ids, name, timeout), the chosen patient, the
 * current call's peer, the TURN credentials and a set of call flags in one private
 * SharedPreferences file named session. The constructor must run before any static accessor, since
 * each one reads the static preferences field it sets. Writes go through apply, so they reach
 * memory at once and disk later, and a read right after a write sees the new value. Missing
 * strings read as empty and missing flags as false, except that the server address and home screen
 * have their own defaults.
 */
package com.britevan.ehr.Sessions;

import android.content.Context;
import android.content.SharedPreferences;

import com.britevan.ehr.Connectors.SocketConnection;
import com.britevan.ehr.R;
import com.britevan.ehr.app.TiaPerpheralApp;

/**
 * The logged-in user's session, the chosen patient and the call flags, kept in SharedPreferences
 * behind static getters and setters. new Session(context) opens the store once at start.
 */
public class Session {

    /**
     * Null until the constructor runs.
     */
    private static SharedPreferences preferences;
    /**
     * Read from resources once, so getServerUrl can fall back to it without a Context.
     */
    private static String defaultServerUrl;

    public Session(Context context) {
        preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        defaultServerUrl = context.getString(R.string.server_url);
    }

    private static String get(String key) {
        // Unset keys give an empty string, never null.
        return preferences.getString(key, "");
    }

    private static void put(String key, String value) {
        // apply updates memory at once and writes to disk in the background, without reporting
        // failure.
        preferences.edit().putString(key, value).apply();
    }

    private static boolean flag(String key) {
        return preferences.getBoolean(key, false);
    }

    private static void setFlag(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static String getServerUrl() {
        // The resource address applies until setServerUrl stores one.
        return preferences.getString("server_url", defaultServerUrl);
    }

    public static void setServerUrl(String url) {
        put("server_url", url);
    }

    public static String getSessionId() { return get("session_id"); }

    public static void setSessionId(String value) { put("session_id", value); }

    public static String getUserId() { return get("user_id"); }

    public static void setUserId(String value) { put("user_id", value); }

    public static String getUserName() { return get("user_name"); }

    public static void setUserName(String value) { put("user_name", value); }

    public static String getTimeOut() { return get("timeout"); }

    public static void setTimeOut(String value) { put("timeout", value); }

    /**
     * Unlike the other strings, an unset home screen reads as "1".
     */
    public static String getHomeScreen() { return preferences.getString("home_screen", "1"); }

    public static void setHomeScreen(String value) { put("home_screen", value); }

    public static String getPatientId() { return get("patient_id"); }

    public static void setPatientId(String value) { put("patient_id", value); }

    public static String getPatientName() { return get("patient_name"); }

    public static void setPatientName(String value) { put("patient_name", value); }

    /**
     * The peer of the current call, set from socket events and outgoing calls and used as the to
     * field of signalling messages.
     */
    public static String getReceiverId() { return get("receiver_id"); }

    public static void setReceiverId(String value) { put("receiver_id", value); }

    public static void setEmergencyId(String value) { put("emergency_id", value); }

    public static String getTurnUrl() { return get("turn_url"); }

    public static void setTurnUrl(String value) { put("turn_url", value); }

    public static String getTurnUName() { return get("turn_user"); }

    public static void setTurnUName(String value) { put("turn_user", value); }

    public static String getTurnPass() { return get("turn_password"); }

    public static void setTurnPass(String value) { put("turn_password", value); }

    /**
     * Several flags, this one included, have only setters here.
     */
    public static void setIsCalling(boolean value) { setFlag("is_calling", value); }

    public static void setIsNormalCallFromWeb(boolean value) { setFlag("is_normal_call_from_web", value); }

    public static void setIsCallForwarding(boolean value) { setFlag("is_call_forwarding", value); }

    public static void setIsCartCall(boolean value) { setFlag("is_cart_call", value); }

    public static void setCallDropped(boolean value) { setFlag("call_dropped", value); }

    public static void setIsIceConnected(boolean value) { setFlag("is_ice_connected", value); }

    public static void setIsEmergencyFromMobile(boolean value) { setFlag("is_emergency_from_mobile", value); }

    public static boolean isCallFromWebRR() { return flag("call_from_web_rr"); }

    public static void setCallFromWebRR(boolean value) { setFlag("call_from_web_rr", value); }

    public static boolean isCallFromRC() { return flag("call_from_rc"); }

    public static void setCallFromRC(boolean value) { setFlag("call_from_rc", value); }

    public static boolean isCallToDoctor() { return flag("call_to_doctor"); }

    public static void setCallToDoctor(boolean value) { setFlag("call_to_doctor", value); }

    /**
     * Ends the stored login: the session timer stops, the socket closes, and the session, the
     * user and the timeout are emptied; the server address and the home screen stay.
     */
    public static void clearSessionDetails() {
        // The session timer is removed first so it cannot fire during logout.
        TiaPerpheralApp.handler.removeCallbacks(TiaPerpheralApp.runnable);
        // socketLogout drops the socket, so the next connect after a new login builds one with the
        // new ids in its query.
        SocketConnection.socketLogout();
        // Patient, receiver, TURN details and call flags are left as they are.
        setSessionId("");
        setUserId("");
        setUserName("");
        setTimeOut("");
    }
}
