/*
 * Probes a NAS base URL over plain HTTP GET to rate its secure-URL support. It first reads the
 * page title of the login CGI to tell the listed model names apart from others. It then falls back
 * to parsing a firmware version string. verifyingSecureURL_Available reduces this to 2, 1 or 0.
 */
package com.ralretec.ipdisk.main.secure_url;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Secure_Utils {

	public Secure_Utils(){}

	/**
	 * Returns the body on HTTP 200 with line terminators dropped, because readLine strips them
	 * before the lines are joined. Returns null on any other status or on any exception, which is
	 * swallowed. The connect timeout comes from the caller and the read timeout is fixed at 10 s.
	 */
	public static String sendViaHttpURLConnection(String url,int timeout)
	{
		HttpURLConnection conn = null;
		StringBuffer sb = null;
		String version = null;

		try{
			URL connectURL = new URL(url); 
			conn =(HttpURLConnection) connectURL.openConnection();    
			conn.setConnectTimeout(timeout); 
			conn.setReadTimeout(10000);


			conn.setUseCaches(false);    
			conn.setDoInput(true);
			conn.setRequestMethod("GET");  
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				sb = new StringBuffer();
				String decodeString;     
				while((decodeString = in.readLine()) != null) {
					sb.append(decodeString);
				}
				in.close();      
			}
			else {
				sb=null;
			}	    
		}catch(Exception ex){
		}
		finally{
			if (conn != null ) conn.disconnect();	    
		}

		if (sb == null) version = null;
		else version = sb.toString();
		return version;
	}

	/**
	 * Returns -1 when no response came. Returns 0 when the title is absent, empty or has fewer
	 * than two words, or when its second word matches one of the names below, ignoring case.
	 * Returns 1 otherwise. For example, a title of "Foo nas2" gives 0 and "Foo X9" gives 1.
	 */
	public static int check_is_new_nas_model(final String NasURL)
	{
		int check = -1;
		String version = sendViaHttpURLConnection(NasURL,10000);
		if (version == null ) return check;
		else {
			// a response was received: default to an old model
			check = 0;
			int s = version.indexOf("<title>");
			if (s==-1) return check;

			// Skips past the seven characters of "<title>" to the first character of the title
			// text.
			s=s+7;
			int e = version.indexOf("<",s);
			// e equal to s means the title is empty.
			if (e==-1 || e <= s) return check;

			try {
				String result = version.substring(s, e);
				result = result.trim();

				String[] strarry = result.split("\\s+");
				if (strarry==null || strarry.length <=1) return check;
				if(strarry[1].compareToIgnoreCase("nas")==0) return 0;
				else if(strarry[1].compareToIgnoreCase("nas1")==0) return 0;
				else if(strarry[1].compareToIgnoreCase("nas101")==0) return 0;
				else if(strarry[1].compareToIgnoreCase("nas1dual")==0) return 0;
				else if(strarry[1].compareToIgnoreCase("nas2")==0) return 0;
				else if(strarry[1].compareToIgnoreCase("nas2dual")==0) return 0;
				else if(strarry[1].compareToIgnoreCase("nas2e")==0) return 0;
				else if(strarry[1].compareToIgnoreCase("nas3")==0) return 0;
				else if(strarry[1].compareToIgnoreCase("nas4")==0) return 0;
				else if(strarry[1].compareToIgnoreCase("nas4dual")==0) return 0;
				else check = 1;
			}catch (Exception e2) {
			}
		}
		return check;
	}
	
	   public static int verifyingSecureURL_Available(String url) {

	    	String version;
	        String URL_CHECK_SECURE_SUPPORT =url+"/cgi/base/login.cgi";
	        int model = -1;
	        // The NAS is probed twice and 2 is returned as soon as either probe yields 1.
	        // Otherwise the last probe's result decides below.
	        for (int i=0;i<2;i++) {
				model = check_is_new_nas_model(URL_CHECK_SECURE_SUPPORT);
				if (model==1) return 2; 
			}
	        
	        // -1 here means no response at all, so the version request is not tried.
	        if (model == -1) return 0;

	        URL_CHECK_SECURE_SUPPORT =url+"/login.cgi?act=version";

	        // retry for more safety.
	        version = sendViaHttpURLConnection(URL_CHECK_SECURE_SUPPORT,10000);
	        if ( version == null ) {
	            // The retry uses a shorter 5 s connect timeout.
	            version = sendViaHttpURLConnection(URL_CHECK_SECURE_SUPPORT,5000);
	        }

	        if(version != null){
	            try{
	                // Dots are removed before parsing, so "1.3.14" becomes 1314 and returns 1,
	                // while "1.3.1" becomes 131 and returns 0. Unparsable text returns 0.
	                int my_firmware_version = Integer.parseInt(version.toString().replace(".", ""));
	                // be compatible with 1314 
	                if (my_firmware_version >=1314) return 1;
	                else return 0;
	            } catch(Exception e) {
	            	return 0;
	            }
	        } 
	        else {
	            return 0;
	        }    
	    }
}
