/*
 * Decides whether the phone and a NAS sit behind the same router. It sends an HTTP GET to a URI
 * built by the native library and decodes the reply natively. It then looks for the gateway MAC
 * from the reply in the kernel ARP table. On a match, or through the nsRouterPort fallback, it
 * copies the internal IP and FTP port into Global.
 */
package com.ralretec.ipdisk;

import android.content.Context;

import com.ralretec.ipdisk.publicfunc.Global;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class CheckSameNetwork {
	Context mContext;
	String gatewayMac = null;
	String internal_ipAddress = null;
	int internal_ftp_port = -1;
	
    public native String getString(String string);
    public native String putString(String string);
	
	static {
        // Both native methods need this library, so it is loaded once when the class is
        // initialized, before any instance can call them.
        System.loadLibrary("IpdiskNdk");
	}
	
	public CheckSameNetwork(Context context) {
		mContext = context;
	}
	
	/**
	 * 서버에 쿼리해서 동일 공유기에 연결된 상태인지 확인하고, 결과를 'Global 의 internal_ipAddress' 에 입력한다.
	 * @param ipdisk_addr 
	 * @return
	 */
	public boolean Query_NAS_Is_SameNetwork(String ipdisk_addr) {
		boolean ret = false;
		BufferedReader br = null;
		try {
			// The native getString builds the query URL from the address. If its result is
			// malformed, URI.create throws and the outer catch makes the method return false.
			URI uri = URI.create(getString(ipdisk_addr));
			boolean queryok = false;
			String resp = null;
			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				// The connect timeout and the read timeout are both 15 seconds.
				httpclient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 15000);
				httpclient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 15000 );
				HttpGet request = new HttpGet(uri);
				org.apache.http.HttpResponse response = null;
				try {
					response = httpclient.execute(request);
					int result = response.getStatusLine().getStatusCode();
					if (result == 200) {
						queryok = true;
						resp = EntityUtils.toString(response.getEntity());
					}
				} catch(Exception e) {
				}
				try {
					if(response != null) {
						// The entity is consumed even after a non-200 reply, so the connection is
						// released before the client is shut down.
						response.getEntity().consumeContent();
					}
				} catch(Exception e) {
				}
				httpclient.getConnectionManager().shutdown();
			}catch(Exception e) {
				
			}
			// Only a 200 reply is decoded, and only if its body is not the literal "false" in any
			// letter case.
			if(queryok == true && resp != null && !resp.equalsIgnoreCase("false")) {
				String resp_value = putString(resp);
				ret = false;
				if(resp_value != null) {
					String[] data = resp_value.split(";");
					// With six or more semicolon-separated fields, index 3 is the internal IP, 4
					// the gateway MAC and 5 the FTP port. A non-numeric port throws, and the
					// method returns false.
					if(data != null && data.length >= 6) {
						internal_ipAddress = data[3];
						gatewayMac = data[4];
						internal_ftp_port = Integer.parseInt(data[5]);
						gatewayMac = gatewayMac.toLowerCase();
						String line;
						try {
							br = new BufferedReader(new FileReader("/proc/net/arp"));
							while((line = br.readLine()) != null) {
								// Columns in /proc/net/arp are separated by runs of spaces. The
								// fourth column holds the hardware address, which is compared in
								// lower case.
								String[] split = line.split(" +");
								if(split != null && split.length >= 4) {
									String macpart = split[3];	// HW address
									macpart = macpart.toLowerCase();
									if(gatewayMac.equals(macpart)) {
										Global.internal_ipAddress = internal_ipAddress;
										Global.internal_ftp_port = internal_ftp_port;
										ret = true;
										break;
									}
								}
							}
						}catch (Exception e) {
						}finally {
							if(br != null) {
								try {br.close();}catch(Exception e) {}
							}
						}
					}else if(data != null && data.length >= 4) {
						// mac 주소 대신 nsrouter 내부 IP 와 FTP 포트 정보로 판단한다
						if(Global.nsRouterPort != -1) {
							// With four or five fields, data[3] is accepted as the internal IP
							// unless nsRouterPort is -1. Any other value of zero or below falls
							// back to FTP port 21.
							internal_ipAddress = data[3];
							if(Global.nsRouterPort <= 0)
								internal_ftp_port = 21;
							else
								internal_ftp_port = Global.nsRouterPort;
							Global.internal_ipAddress = internal_ipAddress;
							Global.internal_ftp_port = internal_ftp_port;
							ret = true;
						}
					}else {
						// With fewer than four fields, the cached values are cleared.
						internal_ipAddress = gatewayMac = null;
						internal_ftp_port = -1;
					}
				}
			}
		}catch(Exception e) {
			
		}
		return ret;
	}
}
