package com.zenvivio.liborbwebiot;

import android.util.Log;

/**
 * The user's account data for the backend calls. session_token and error are filled in by sign-in.
 */
public class UserInfo implements Cloneable {
    public String email;
    public String password;
    public String new_password;
    public String session_token;
    public String error;

    @Override
    public UserInfo clone() {
        try {
            return (UserInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    // Passwords are never logged.
    public void dump() {
        Log.v("UserInfo", "email: " + email + " session_token: " + session_token + " error: " + error);
    }
}
