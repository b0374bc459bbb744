/*
 * Logs in to a device's HTTP server on a background thread and reports the result to an
 * OnLoadFinishListener on the main thread. Callers set host, port, path and credentials, then call
 * submit with a request code, which starts the AsyncTask; doInBackground calls request, which acts
 * only on code 1. GetSession first queries login.cgi with the username, hashes the password with
 * SHA-256 if that reply contains ";", then POSTs the login form to Path and takes Homeroot from a
 * reply of the form "x;y". Success posts onLoadFinish with Homeroot, and any failure posts
 * onLoadFail with resCode.
 */
package com.ralretec.ipdisk.publicfunc.network;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralretec.ipdisk.main.secure_url.Secure_Utils;
import com.ralretec.ipdisk.publicfunc.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequestHelper extends AsyncTask<Integer, Integer, Integer> {

	Boolean bHeaderCheck = false;
	String Homeroot	= "";
	String ID		= "";
	String PW		= "";


	OnLoadFinishListener mLoadFinishListener;

	String Path;
	int Port;
	String Host;
	String result;
	int RequestCode;
	/**
	 * HTTP status of the login POST; it stays 0 if no response was received, and loadFailed
	 * reports it.
	 */
	int resCode;

	/**
	 * Bound to the main looper so listener callbacks run on the UI thread even though finish and
	 * loadFailed are called from the background thread.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	public HttpRequestHelper(OnLoadFinishListener listener, String host, int port, Boolean bHCheck) {
		mLoadFinishListener = listener;
		bHeaderCheck = bHCheck;
		setHost(host);
		setPort(port);
	}

	public void setHost(String host) {
		if (host == null)
			Host = "";
		else
			Host = host;
	}

	/**
	 * Negative ports fall back to 80; 0 is kept as given.
	 */
	public void setPort(int port) {
		if (port < 0)
			Port = 80;
		else
			Port = port;
	}

	public void setPath(String path) {
		if (path == null)
			Path = "";
		else
			Path = path;
	}
	
	public void setID(String id) {
		if (id == null)
			ID = "";
		else
			ID = id;
	}
	
	public void setPW(String pw) {
		if (pw == null)
			PW = "";
		else
			PW = pw;
	}
	
	/**
	 * Calls execute, so an instance can be submitted only once; AsyncTask rejects a second execute
	 * with IllegalStateException.
	 */
	public void submit(int RequestCode) {
		this.RequestCode = RequestCode;
		execute();
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		request();
		return null;
	}
	
	protected void request() {
		try {
			// Any other request code does nothing, and no callback is posted.
			if (RequestCode == 1) {
				if((GetSession())==true)
					finish();
				else
				{
					loadFailed();
				}
			}

		} catch (Exception e) {
			Log.e("SampleHTTP", "Exception in processing response.", e);
			e.printStackTrace();
			loadFailed();
		}
	}
	
	protected void finish() {
		uiHandler.post(new Runnable() {
			public void run() {
				mLoadFinishListener.onLoadFinish(RequestCode, Homeroot);
			}
		});
	}
	
	protected void loadFailed() {
		uiHandler.post(new Runnable() {
			public void run() {
				mLoadFinishListener.onLoadFail(RequestCode, resCode);
			}
		});
	}

    public boolean GetSession()
    {
        BufferedReader mReader;

        HttpURLConnection conn = null;
        StringBuilder mStringBuilder = new StringBuilder();
        HashMap<String, String> postDataParams = new HashMap<>();

        // Step one GETs the auth endpoint with the URL-encoded username; a null reply ends the
        // login as failed and leaves resCode unchanged.
        String Tempurl = "http://" + Host + ":" + Port + "/login.cgi?act=auth&username=" + Uri.encode(ID);
        String responseAuth = null;
        String pw_sha256 = null;

        responseAuth = Secure_Utils.sendViaHttpURLConnection(Tempurl,10000);
        if(responseAuth == null)
            return false;

        // A ";" anywhere in the auth reply switches the password to the value from
        // Utils.getSHA256Hash; otherwise the plain password is sent.
        if (responseAuth.contains(";"))
            pw_sha256 = Utils.getSHA256Hash(PW);

        postDataParams.put("act","login");
        postDataParams.put("username",ID);
        postDataParams.put("password", pw_sha256 == null?PW:pw_sha256);

        String post = "";
        for(String key : postDataParams.keySet())
        {
            String temp = "&"+key+"="+postDataParams.get(key);
            post = post+temp;
        }

        try {
            // Step two POSTs to Path with 20-second connect and read timeouts; the body is the
            // URL-encoded form from getPostDataString.
            conn = (HttpURLConnection) new URL("http://" + Host + ":" + Port + "/" + Path).openConnection();
            if (conn != null) {
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                int response = conn.getResponseCode();
                resCode = response;

                if (response == HttpURLConnection.HTTP_OK) {
                    mReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    // Lines are joined without separators, so a multi-line reply becomes one
                    // string.
                    while (true) {
                        String cResponse = mReader.readLine();
                        if (cResponse == null)
                            break;
                        else
                            mStringBuilder.append(cResponse);
                    }

                    mReader.close();
                    conn.disconnect();

                    String result = mStringBuilder.toString();
                    if(result!= null && !"".equals(result))
                    {
                        boolean found = result.contains(";");
                        if(found)
                        {
                            // Only a reply with exactly one ";" and non-empty text after it is
                            // accepted: "ok;/home" sets Homeroot to "/home", while "ok;" splits to
                            // one element and "a;b;c" to three, so both fail.
                            String[] re = result.split(";");
                            if(re!=null && re.length == 2 && !"".equals(re[1]))
                            {
                                Homeroot = re[1];
                                return true;
                            }
                        }
                    }
                } else {
                    return false;
                }
            }
            else
            {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached when a 200 reply does not have the expected format.
        return false;
    }

    /**
     * Encodes each key and value as UTF-8 form data and joins the pairs with "&", e.g. username "a
     * b" becomes "username=a+b". Pair order follows HashMap iteration, so it is not fixed.
     */
    public String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }
}
