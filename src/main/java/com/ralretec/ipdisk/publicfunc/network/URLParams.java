/*
 * Mutable holder for a URL, address, credentials, target path, secure URL, session, captcha and
 * expiry values, plus error and login-type codes, which start at null, 0 and -1.
 */
package com.ralretec.ipdisk.publicfunc.network;

import java.net.URL;

public class URLParams {
	public URL 		m_url 			 = null;
	public String	m_NasURL 		 = null;
	public String	m_id 			 = null; 
	public String	m_pw 			 = null; 
	public String	m_targetFilePath = null;
	public String	m_secure_url = null;
	public String	m_session_id = null;

	public String m_captcha_image_name = null;
	public String m_captcha_code = null;
	public String m_expiry_time = null;

	public int		m_lastError		 = 0;  
	public int		m_loginType		 = -1;
}
