package com.zenvivio.liborbwebiot;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Parses a server reply into four string fields. Every failure path still yields a usable object:
 * missing fields get defaults rather than null, so callers can read them without null checks.
 */
public class APIResponse implements Serializable, Cloneable
{
    /*
     * General error
     */
    public static final String ERR_GENERAL_PARAMETER_FAIL = "G0041";
    /**
     * Error codes are compared as strings against api_status_code; the prefix letter groups them
     * by area and the values are not numeric.
     */
    public static final String ERR_GENERAL_CTK_UTK_FAIL = "G0042";
    public static final String ERR_GENERAL_CTK_FAIL = "G0043";
    public static final String ERR_GENERAL_UTK_FAIL = "G0044";
    public static final String ERR_GENERAL_DATAUPDATE_FAIL = "G0045";
    public static final String ERR_GENERAL_NODATA_FAIL = "G0046";

    /*
     * Phone data and relation with User error
     */
    public static final String ERR_PHONE_PARAMETER_FAIL = "Ph001";
    public static final String ERR_PHONE_EXISTS_FAIL = "Ph002";
    public static final String ERR_PHONE_DATAUPDATE_FAIL = "Ph003";

    /*
     * User account error
     */
    public static final String ERR_USER_REGISTRATION_FAIL = "U0001";
    public static final String ERR_USER_ACTIVATION_FAIL = "U0011";
    public static final String ERR_USER_PARAMETER_FAIL = "U0021";
    public static final String ERR_USER_USERREMOVED_FAIL = "U0022";
    public static final String ERR_USER_NOTACTIVATED_FAIL = "U0023";

    /*
     * Device Error
     */
    public static final String ERR_DEVICE_PARAMETER_FAIL = "Dri001";            // / <summary>SID must not be empty</summary>
    public static final String ERR_DEVICE_PKEY_EXPIRED_FAIL = "Dri002";         // / <summary>hostKey PKEY must not be UCAST(default server key)</summary>
    public static final String ERR_DEVICE_SID_REGISTERED_FAIL = "Dri003";       // / <summary>Conflict - SID has been registered</summary>
    public static final String ERR_DEVICE_ERR1_FAIL = "Dri004";                 // / <summary>hostKey AC is between 4~63 or UCAST(default server key)</summary>
    public static final String ERR_DEVICE_ERR2_FAIL = "Dri005";                 // / <summary>hostKey AC is between 4~63 or UCAST(default server key)</summary>

    /*
     * Device Auth Error
     */
    public static final String ERR_DEVICEAUTH_ERR1_FAIL = "Dat001";         // / <summary>parameters can't be null</summary>
    public static final String ERR_DEVICEAUTH_ERR2_FAIL = "Dat002";         // / <summary>Check UserId's Device failed</summary>
    public static final String ERR_DEVICEAUTH_ERR3_FAIL = "Dat003";         // / <summary>SID len must be 20</summary>
    public static final String ERR_DEVICEAUTH_ERR4_FAIL = "Dat004";         // / <summary>SID has been registered</summary>

    /*
     * Mqtt Error
     */
    public static final String ERR_MQTT_DEVICE_AUTH_FAIL = "M0001";
    public static final String ERR_MQTT_PHONE_AUTH_FAIL = "M0002";
    public static final String ERR_MQTT_PARAMETER_FAIL = "M0003";



    /**
     * Connection event codes are ints grouped by thousands: 1xxx rendezvous server, 2xxx tunnel
     * host, 3xxx tunnel client, 4xxx bjwebiot. Zero is the only success value, and
     * ZenvivioLANManager.isListening relies on it.
     */
    static public final int CONN_ERROR_NONE = 0;    /* No error */
    /*
     * event of rendezvous server
     */
    static public final int CONN_SERVER_POST_UNKNOWDATA = 1001;              /* Can not parsing the data. */
    static public final int CONN_SERVER_UNKNOWNROLE = 1002;                   /* Role not correct(client/host). */
    static public final int CONN_SERVER_INVALID_SID = 1003;                   /* The SID not exist */
    static public final int CONN_SERVER_NO_VALID_TAT = 1004;                  /* There is no available TAT. */
    static public final int CONN_SERVER_HOST_NOT_EXIST = 1005;        /* Host not exist or not login. */
    static public final int CONN_SERVER_UNKNOWNINFO_ERROR = 1006;            /* Unknown info error. */


    /*
     * event of tunnel host client
     */

    static public final int CONN_HOST_RENDEZVOUS_SERVER_ERROR = 2000;              /* Rendezvous server error, unable to connect. */
    static public final int CONN_HOST_REGISTER_TAT_SERVER_TIMEOUT = 2001;              /* Rendezvous server timeout, unable to connect. */
    static public final int CONN_HOST_REGISTER_TAT_SERVER_FAIL = 2002;              /* Rendezvous server refused, unable to connect. */
    static public final int CONN_HOST_SESSION_ID_NOT_REGISTERED = 2003;              /* The session ID was not registered. */
    static public final int CONN_HOST_SESSION_ID_ALREADY_REGISTERED = 2004;              /* The session ID was already registered. */
    static public final int CONN_HOST_TUNNEL_NOT_EXIST = 2005;              /* No local clients connected to this tunnel. */
    static public final int CONN_HOST_LOCAL_PORT_ALREADY_USED = 2006;                /* Port was already used on this Host. */
    static public final int CONN_HOST_LOCAL_PORT_NOT_MAPPED = 2007;                  /* Map local port to cloud server failed. */
    static public final int CONN_HOST_LOCAL_PORT_NOT_LISTENED = 2008;                /* Local port not listened. */
    static public final int CONN_HOST_MISSING_CONFIGURATION = 2009;                  /* Invlid argument. */
    static public final int CONN_HOST_NOMEMORY = 2010;  /* no memory */

    /*
     * event of tunnel client
     */
    static public final int CONN_CLIENT_RENDEZVOUS_SERVER_ERROR = 3000;              /* Rendezvous server error, unable to connect. */
    static public final int CONN_CLIENT_CONNECT_HOST_TIMEOUT = 3001;              /* Rendezvous server timeout, unable to connect. */
    static public final int CONN_CLIENT_CONNECT_HOST_FAIL = 3002;              /* Rendezvous server refused, unable to connect. */
    static public final int CONN_CLIENT_SESSION_ID_NOT_REGISTERED = 3003;              /* The session ID was not registered. */
    static public final int CONN_CLIENT_SESSION_ID_ALREADY_REGISTERED = 3004;              /* The session ID was already registered. */
    static public final int CONN_CLIENT_TUNNEL_NOT_EXIST = 3005;              /* No local clients connected to this tunnel. */
    static public final int CONN_CLIENT_LOCAL_PORT_ALREADY_USED = 3006;                /* Port was already used on this Host. */
    static public final int CONN_CLIENT_LOCAL_PORT_NOT_MAPPED = 3007;                  /* Map local port to cloud server failed. */
    static public final int CONN_CLIENT_LOCAL_PORT_NOT_LISTENED = 3008;                /* Local port not listened. */
    static public final int CONN_CLIENT_MISSING_CONFIGURATION = 3009;                  /* Invlid argument. */
    static public final int CONN_CLIENT_NOMEMORY = 3010;  /* no memory */

    /*
     * event of bjwebiot(backjaw)
     */
    static public final int BJ_INVALID_SID = 4000;
    static public final int BJ_INVALID_TIMEOUT = 4001;
    static public final int BJ_HOST_EXISTED = 4002;
    static public final int BJ_NOMEMORY = 4003;
    static public final int BJ_TIMEOUT = 4004;
    static public final int BJ_UNKNOWN = 4005;




    /**
     * Stored in user_status_code as the decimal string of these ints, so compare with
     * String.valueOf, not with the int itself.
     */
    public static final int STATUS_CODE_SIGNUP = 0;
    public static final int STATUS_CODE_LOGIN = 1;
    public static final int STATUS_CODE_LOGOUT = -1;
    public static final int STATUS_CODE_DELETE = -2;
    public static final int STATUS_CODE_UNKONW = -3;


    /**
     * Exact, case-sensitive match in isSuccess; any other api_status, including the "error"
     * default, counts as failure.
     */
    public static final String API_SUCCESS = "success";

    public String api_status;
    public String user_status_code;
    public String api_status_code;
    public String messages;

    /**
     * Malformed JSON or a non-JSON message is logged and swallowed, never thrown; fields that were
     * already read before the failure keep their values and the rest fall through to the defaults
     * below.
     */
    public APIResponse(String message)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(message);
            api_status = ZenvivioIOTManager.jsongetString("api_status", jsonObject);
            user_status_code = ZenvivioIOTManager.jsongetString("user_status_code", jsonObject);
            api_status_code = ZenvivioIOTManager.jsongetString("api_status_code", jsonObject);
            messages = ZenvivioIOTManager.jsongetString("messages", jsonObject);
        }
        catch (Exception e)
        {
            Log.v("APIResponse", "JSONException " + e.toString());
        }
        // Defaults applied after the try so they cover both a parse failure and a field absent
        // from an otherwise valid reply. The fallback "error" keeps isSuccess false.
        if (api_status == null)
        {
            api_status = "error";
        }
        if (api_status_code == null)
        {
            api_status_code = "";
        }
        // An absent user status becomes "-3", the unknown code, rather than null.
        if (user_status_code == null)
        {
            user_status_code = String.valueOf(STATUS_CODE_UNKONW);
        }

    }

    /**
     * Shallow copy; safe here because every field is an immutable String.
     */
    @Override
    public APIResponse clone() throws CloneNotSupportedException
    {
        return (APIResponse) super.clone();
    }

    /**
     * The null check is redundant after construction but protects against a field reassigned to
     * null later.
     */
    public boolean isSuccess()
    {
        return api_status != null && api_status.equals(APIResponse.API_SUCCESS);
    }
}
