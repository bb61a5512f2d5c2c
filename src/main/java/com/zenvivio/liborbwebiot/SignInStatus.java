/*
 * Holds a sign-in result: company, email, session token and issue time, plus verified and deleted
 * flags.
 */
package com.zenvivio.liborbwebiot;

public class SignInStatus {
    public String company;
    public String email;
    public String session_token;
    public String session_issued_at;
    public boolean is_verified;
    public boolean is_deleted;
}
