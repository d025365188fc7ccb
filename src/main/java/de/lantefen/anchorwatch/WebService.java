/*
 * Sends the app's account and anchor-position requests to one HTTPS endpoint as form-encoded POST
 * bodies, and hands each reply back to a listener. A builder method such as login or setPos fills
 * parms and tag, then calls execute(), which runs doInBackground off the main thread.
 * doInBackground records its outcome in resultcode and returns the reply text or an error message.
 * onPostExecute then calls onWebResponse or onWebError, or shows an error dialog before
 * onWebError. An AsyncTask runs only once, so each instance carries at most one request, and a
 * caller needs a new WebService for every call.
 */
package de.lantefen.anchorwatch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/**
 * doInBackground ignores its String varargs; the request is built from the parms and tag fields,
 * which are set before execute().
 */
public class WebService extends AsyncTask<String, Void, String> {
    // The server's address; the system property anchorwatch.server points a run at another one.
    private static final String WEB_BASE = System.getProperty("anchorwatch.server", "https://www.anchorservice.example/anchorwatch/");
    private static final String WEB_DOWNLOAD = "command.php";
    /**
     * onPostExecute treats any resultcode below RESULT_ERROR as success; a request that finishes
     * normally keeps the field's initial 0.
     */
    static final int RESULT_ERROR = 1000;
    static final int RESULT_FATAL = 1001; // - Fataler Fehler: HTTPError nicht 200, oder Java Exception
    static final int RESULT_CONTINUE = 1002;
    static final int RESULT_NOCONNECT = 1003;
    static final int RESULT_SERVERERROR = 1004;

    /**
     * Each tag is handed back to the listener so it can tell which request a reply belongs to;
     * setPosAndAnchor reuses WEB_TAG_QUERYSETPOS.
     */
    public static final String WEB_TAG_QUERYLOGIN = "queryLogin";
    public static final String WEB_TAG_QUERYCREATEUSER = "queryCreateUser";
    public static final String WEB_TAG_QUERYSETANCHOR = "querySetAnchor";
    public static final String WEB_TAG_QUERYSETPOS = "querySetPos";
    public static final String WEB_TAG_QUERYGETPOS = "queryGetPos";
    public static final String WEB_TAG_QUERYUNREGISTER = "queryUnregister";

    /**
     * Read only in onPostExecute, to build the fatal-error dialog and fetch its title string.
     */
    private Context mContext;
    private OnTaskDoneListener onTaskDoneListener;
    /**
     * onWebResponse receives the joined reply lines with result 0; onWebError receives resultcode
     * and either the HTTP status text or an exception message.
     */
    public interface OnTaskDoneListener {
        void onWebResponse(String tag, int result, String response);
        void onWebError(String tag, int result, String errorString);
    }

    public WebService(Context context, OnTaskDoneListener onTaskDoneListener) {
        super();

        this.mContext = context;
        this.onTaskDoneListener = onTaskDoneListener;
    }

    private String urlStr = "";

    /**
     * Passed back to the listener unchanged; each builder sets it just before execute().
     */
    private String tag = "";

    public void setTag(String tag) {
        this.tag = tag;
    }

    void setURL(String urlStr) {
        this.urlStr = urlStr;
    }

    /**
     * Form body sent as it stands by doInBackground, e.g. op=getpos&id=boat1&pwd=secret, so each
     * value must already be URL-encoded.
     */
    private String parms = "";

    public void setParms(String parms) {
        this.parms = parms;
    }

    private boolean haveError = false;
    /**
     * Written in doInBackground only on failure and read afterwards by onPostExecute on the main
     * thread.
     */
    private int resultcode = 0;
    @Override
    protected String doInBackground(String... params) {
        HttpsURLConnection urlConnection = null;
        try {
            // make Request
            URL url = new URL(WEB_BASE + WEB_DOWNLOAD);
            urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + "UTF-8");
            // Establishing the connection may take 3 s and each wait for the server's data 10 s;
            // running out ends in RESULT_NOCONNECT.
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(10000);

            // getOutputStream opens the connection, so the connect() call below has no further
            // effect; the body goes out as bytes of the default charset.
            OutputStream output= urlConnection.getOutputStream();
            output.write(parms.getBytes());
            output.flush();
            output.close();

            // Wait for response
            urlConnection.connect();


            // Get Response
            // 200 = OK
            int status = urlConnection.getResponseCode();

            if (status == HttpsURLConnection.HTTP_OK) {
                // Response lesen
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined with ';', so a reply of "OK" and "12.5" becomes "OK;12.5"; the
                // separator is added only once the builder holds text, so lines "" then "a" yield
                // just "a".
                while ((line = reader.readLine()) != null) {
                    if (!sb.toString().isEmpty())
                        sb.append(';');
                    sb.append(line);
                }
                reader.close();


                urlConnection.disconnect();

                // resultcode is left at 0 here, which onPostExecute takes as success.
                return sb.toString();

            } else {
                // Fehler
                String s = String.valueOf(status);
                urlConnection.disconnect();
                resultcode = RESULT_FATAL;
                return s;
            }

        } catch (SocketTimeoutException e) {
            if (urlConnection != null)
                urlConnection.disconnect();

            resultcode = RESULT_NOCONNECT;

            return e.getLocalizedMessage();

        } catch (SSLHandshakeException e) {
            if (urlConnection != null)
                urlConnection.disconnect();

            resultcode = RESULT_FATAL;

            return e.getLocalizedMessage();

        } catch (Exception e) {
            // Fehler anzeigen
            if (urlConnection != null)
                urlConnection.disconnect();

            resultcode = RESULT_FATAL;

            return e.getLocalizedMessage();
        }
    }

    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);

        // Success needs a listener, a non-null result and a code below RESULT_ERROR; a code of 0
        // with a null message falls through to the last branch and reaches onWebError with code 0.
        if (onTaskDoneListener != null && result!=null && resultcode<RESULT_ERROR)
            onTaskDoneListener.onWebResponse(tag, resultcode, result);
        else if (resultcode==RESULT_FATAL) {
            // The dialog shows the status text or exception message, and the listener hears of the
            // error only after the user presses OK.
            AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
            // Setting Dialog Title
            alertDialog.setTitle(mContext.getString(R.string.err_title_connect));
            // Setting Dialog Message
            alertDialog.setMessage(result);
            // Setting neutral Button
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    onTaskDoneListener.onWebError(tag, resultcode, result);
                }
            });
            // Showing Alert Message
            alertDialog.show();
        } else
            onTaskDoneListener.onWebError(tag, resultcode, result);
    }


    /**
     * Both credentials are URL-encoded so characters such as '&' or space cannot break the form;
     * for example, id "a b&c" becomes "a+b%26c".
     */
    void login(String id, String pwd) {
        String id_encoded = id;
        String pwd_encoded = pwd;
        try {
            id_encoded = URLEncoder.encode(id, "UTF-8");
            pwd_encoded = URLEncoder.encode(pwd, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            id_encoded = id;
            pwd_encoded = id;
        }

        setParms(String.format("op=login&id=%s&pwd=%s", id_encoded, pwd_encoded));
        setTag(WEB_TAG_QUERYLOGIN);

        execute();
    }

    void createUser(String id, String pwd) {
        String id_encoded = id;
        String pwd_encoded = pwd;
        try {
            id_encoded = URLEncoder.encode(id, "UTF-8");
            pwd_encoded = URLEncoder.encode(pwd, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            id_encoded = id;
            pwd_encoded = id;
        }

        setParms(String.format("op=register&id=%s&pwd=%s", id_encoded, pwd_encoded));
        setTag(WEB_TAG_QUERYCREATEUSER);

        execute();
    }

    /**
     * Credentials come from saved preferences rather than arguments. Coordinates go through
     * String.valueOf, so 53.5 is sent as 53.5 and 0.0001 as 1.0E-4, both unchanged by URLEncoder;
     * rad is sent as a plain integer. Example body:
     * op=setanchor&id=boat1&pwd=pw&state=true&lat=53.5&lon=-8.2&rad=50.
     */
    void setAnchor(boolean state, double lat, double lon, int rad) {
        String id_encoded = Prefs.getString(R.string.pref_device_id, "");
        String pwd_encoded = Prefs.getString(R.string.pref_device_pwd, "");
        String lat_encoded = String.valueOf(lat);
        String lon_encoded = String.valueOf(lon);
        // Each field is encoded in its own step. If a step throws, the request is still sent with
        // the fields encoded so far and the method returns, so execute() runs once per call.
        try {
            id_encoded = URLEncoder.encode(id_encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            setParms(String.format("op=setanchor&id=%s&pwd=%s&state=%b&lat=%s&lon=%s&rad=%d", id_encoded, pwd_encoded, state, lat_encoded, lon_encoded, rad));
            setTag(WEB_TAG_QUERYSETANCHOR);

            execute();
            return;
        }
        try {
            pwd_encoded = URLEncoder.encode(pwd_encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            setParms(String.format("op=setanchor&id=%s&pwd=%s&state=%b&lat=%s&lon=%s&rad=%d", id_encoded, pwd_encoded, state, lat_encoded, lon_encoded, rad));
            setTag(WEB_TAG_QUERYSETANCHOR);

            execute();
            return;
        }
        try {
            lat_encoded = URLEncoder.encode(lat_encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            setParms(String.format("op=setanchor&id=%s&pwd=%s&state=%b&lat=%s&lon=%s&rad=%d", id_encoded, pwd_encoded, state, lat_encoded, lon_encoded, rad));
            setTag(WEB_TAG_QUERYSETANCHOR);

            execute();
            return;
        }
        try {
            lon_encoded = URLEncoder.encode(lon_encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        setParms(String.format("op=setanchor&id=%s&pwd=%s&state=%b&lat=%s&lon=%s&rad=%d", id_encoded, pwd_encoded, state, lat_encoded, lon_encoded, rad));
        setTag(WEB_TAG_QUERYSETANCHOR);

        execute();
    }

    /**
     * Same sequence as setAnchor, with alert in place of state and no radius.
     */
    void setPos(boolean alert, double lat, double lon) {
        String id_encoded = Prefs.getString(R.string.pref_device_id, "");
        String pwd_encoded = Prefs.getString(R.string.pref_device_pwd, "");
        String lat_encoded = String.valueOf(lat);
        String lon_encoded = String.valueOf(lon);
        try {
            id_encoded = URLEncoder.encode(id_encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            setParms(String.format("op=setpos&id=%s&pwd=%s&alert=%b&lat=%s&lon=%s", id_encoded, pwd_encoded, alert, lat_encoded, lon_encoded));
            setTag(WEB_TAG_QUERYSETPOS);

            execute();
            return;
        }
        try {
            pwd_encoded = URLEncoder.encode(pwd_encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            setParms(String.format("op=setpos&id=%s&pwd=%s&alert=%b&lat=%s&lon=%s", id_encoded, pwd_encoded, alert, lat_encoded, lon_encoded));
            setTag(WEB_TAG_QUERYSETPOS);

            execute();
            return;
        }
        try {
            lat_encoded = URLEncoder.encode(lat_encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            setParms(String.format("op=setpos&id=%s&pwd=%s&alert=%b&lat=%s&lon=%s", id_encoded, pwd_encoded, alert, lat_encoded, lon_encoded));
            setTag(WEB_TAG_QUERYSETPOS);

            execute();
            return;
        }
        try {
            lon_encoded = URLEncoder.encode(lon_encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        setParms(String.format("op=setpos&id=%s&pwd=%s&alert=%b&lat=%s&lon=%s", id_encoded, pwd_encoded, alert, lat_encoded, lon_encoded));
        setTag(WEB_TAG_QUERYSETPOS);

        execute();
    }

    /**
     * Sends the current position and the anchor settings in one request; the reply is tagged
     * WEB_TAG_QUERYSETPOS, like setPos, so the listener handles both alike.
     */
    void setPosAndAnchor(boolean alert, double lat, double lon, boolean state, double alat, double alon, int rad) {
        String id_encoded = Prefs.getString(R.string.pref_device_id, "");
        String pwd_encoded = Prefs.getString(R.string.pref_device_pwd, "");
        String lat_encoded = String.valueOf(lat);
        String lon_encoded = String.valueOf(lon);
        String alat_encoded = String.valueOf(alat);
        String alon_encoded = String.valueOf(alon);
        // Credentials and then the position pair are encoded in shared steps; a failure in either
        // step sends what has been encoded so far and returns.
        try {
            id_encoded = URLEncoder.encode(id_encoded, "UTF-8");
            pwd_encoded = URLEncoder.encode(pwd_encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            setParms(String.format("op=setposandanchor&id=%s&pwd=%s&alert=%b&lat=%s&lon=%s&state=%b&alat=%s&alon=%s&rad=%d", id_encoded, pwd_encoded, alert, lat_encoded, lon_encoded, state, alat_encoded, alon_encoded, rad));
            setTag(WEB_TAG_QUERYSETPOS);

            execute();
            return;
        }
        try {
            lat_encoded = URLEncoder.encode(lat_encoded, "UTF-8");
            lon_encoded = URLEncoder.encode(lon_encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            setParms(String.format("op=setposandanchor&id=%s&pwd=%s&alert=%b&lat=%s&lon=%s&state=%b&alat=%s&alon=%s&rad=%d", id_encoded, pwd_encoded, alert, lat_encoded, lon_encoded, state, alat_encoded, alon_encoded, rad));
            setTag(WEB_TAG_QUERYSETPOS);

            execute();
            return;
        }
        try {
            alat_encoded = URLEncoder.encode(alat_encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            setParms(String.format("op=setposandanchor&id=%s&pwd=%s&alert=%b&lat=%s&lon=%s&state=%b&alat=%s&alon=%s&rad=%d", id_encoded, pwd_encoded, alert, lat_encoded, lon_encoded, state, alat_encoded, alon_encoded, rad));
            setTag(WEB_TAG_QUERYSETPOS);

            execute();
            return;
        }
        try {
            alon_encoded = URLEncoder.encode(alon_encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        setParms(String.format("op=setposandanchor&id=%s&pwd=%s&alert=%b&lat=%s&lon=%s&state=%b&alat=%s&alon=%s&rad=%d", id_encoded, pwd_encoded, alert, lat_encoded, lon_encoded, state, alat_encoded, alon_encoded, rad));
        setTag(WEB_TAG_QUERYSETPOS);

        execute();
    }

    /**
     * If encoding fails, the stored credentials are sent as read from preferences.
     */
    void getPos() {
        String id_encoded = Prefs.getString(R.string.pref_device_id, "");
        String pwd_encoded = Prefs.getString(R.string.pref_device_pwd, "");
        try {
            id_encoded = URLEncoder.encode(id_encoded, "UTF-8");
            pwd_encoded = URLEncoder.encode(pwd_encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        setParms(String.format("op=getpos&id=%s&pwd=%s", id_encoded, pwd_encoded));
        setTag(WEB_TAG_QUERYGETPOS);

        execute();
    }

    /**
     * Same request shape as getPos, with op=unregister; the stored credentials are only read here,
     * not cleared.
     */
    void unregister() {
        String id_encoded = Prefs.getString(R.string.pref_device_id, "");
        String pwd_encoded = Prefs.getString(R.string.pref_device_pwd, "");
        try {
            id_encoded = URLEncoder.encode(id_encoded, "UTF-8");
            pwd_encoded = URLEncoder.encode(pwd_encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        setParms(String.format("op=unregister&id=%s&pwd=%s", id_encoded, pwd_encoded));
        setTag(WEB_TAG_QUERYUNREGISTER);

        execute();
    }
}
