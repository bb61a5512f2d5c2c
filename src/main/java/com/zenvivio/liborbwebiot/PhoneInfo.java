/*
 * Holds a phone's account, identity, push-token and date strings as public fields, with no
 * behaviour.
 */
package com.zenvivio.liborbwebiot;

public class PhoneInfo {
    public String email;
    public String password;
    public String uuid;
    public String platform;
    public String phone_name;
    public String pushtoken;
    public String created_date;
    public String updated_date;
}
