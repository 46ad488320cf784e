package com.drarevan.golgift.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarevan.golgift.ThisApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login session: the tokens from the token service and the premium period of the user.
 * It is kept in shared preferences so a login survives an app restart.
 */
public class Credential {
    /**
     * Preference keys: renaming one makes a stored login unreadable after an update.
     */
    private static final String PREFS = "credential";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRY = "expiry_time";
    private static final String KEY_PREMIUM_START = "premium_start";
    private static final String KEY_PREMIUM_END = "premium_end";

    private String accessToken;
    private String refreshToken;
    /**
     * Milliseconds since the epoch at which the access token stops being valid.
     */
    private long expiryTime;
    /**
     * Null when no premium period is known.
     */
    private Date premiumStart;
    private Date premiumEnd;

    /**
     * Instances come only from fromJSON and saved.
     */
    private Credential(String accessToken, String refreshToken, long expiryTime) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiryTime = expiryTime;
    }

    /**
     * Reads the token service answer; expires_in is in seconds from now. Returns null when a
     * field is missing.
     */
    public static Credential fromJSON(JSONObject json) {
        try {
            String access = json.getString("access_token");
            String refresh = json.getString("refresh_token");
            // Example: expires_in 3600 gives an expiry 3,600,000 ms after the moment of parsing.
            long expiresIn = json.getLong("expires_in");
            // expiresIn is a long, so multiplying by 1000 does not overflow int.
            return new Credential(access, refresh, System.currentTimeMillis() + expiresIn * 1000);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SharedPreferences prefs() {
        return ThisApp.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void save() {
        SharedPreferences.Editor editor = prefs().edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_REFRESH_TOKEN, refreshToken)
                .putLong(KEY_EXPIRY, expiryTime);
        // Both dates are stored or neither, so saved() never restores half a period.
        if (premiumStart != null && premiumEnd != null) {
            editor.putLong(KEY_PREMIUM_START, premiumStart.getTime())
                    .putLong(KEY_PREMIUM_END, premiumEnd.getTime());
        } else {
            editor.remove(KEY_PREMIUM_START).remove(KEY_PREMIUM_END);
        }
        // commit() writes synchronously, so the login is on disk when save returns.
        editor.commit();
    }

    /**
     * Returns the stored credential, or null when nobody is logged in.
     */
    public static Credential saved() {
        SharedPreferences p = prefs();
        // The access token key alone marks a login. Other missing values read as null or 0, and an
        // expiry of 0 counts as expired.
        if (!p.contains(KEY_ACCESS_TOKEN)) {
            return null;
        }
        Credential credential = new Credential(p.getString(KEY_ACCESS_TOKEN, null),
                p.getString(KEY_REFRESH_TOKEN, null), p.getLong(KEY_EXPIRY, 0));
        if (p.contains(KEY_PREMIUM_START) && p.contains(KEY_PREMIUM_END)) {
            credential.premiumStart = new Date(p.getLong(KEY_PREMIUM_START, 0));
            credential.premiumEnd = new Date(p.getLong(KEY_PREMIUM_END, 0));
        }
        return credential;
    }

    public static void delete() {
        // clear() empties the whole credential file, the premium period included.
        prefs().edit().clear().commit();
    }

    public static String getLoginParams(String username, String password) {
        // A form-encoded body for the password grant. Both values are URL-encoded, for example "a
        // b&c" becomes "a+b%26c".
        return "grant_type=password&username=" + encode(username) + "&password=" + encode(password);
    }

    public static String getRefreshLoginParams(Credential credential) {
        return "grant_type=refresh_token&refresh_token=" + encode(credential.refreshToken);
    }

    private static String encode(String value) {
        try {
            // Every Java platform supports UTF-8, so the catch branch does not occur in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isAccessTokenExpired() {
        // The token counts as expired from the expiry millisecond itself.
        return System.currentTimeMillis() >= expiryTime;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Stores the premium period and saves the credential; null dates clear it.
     */
    public void savePremium(Date start, Date end) {
        this.premiumStart = start;
        this.premiumEnd = end;
        save();
    }

    /**
     * True only while now lies within the stored premium period (both ends included).
     */
    public boolean isPremium() {
        if (premiumStart == null || premiumEnd == null) {
            return false;
        }
        Date now = new Date();
        return !now.before(premiumStart) && !now.after(premiumEnd);
    }
}
