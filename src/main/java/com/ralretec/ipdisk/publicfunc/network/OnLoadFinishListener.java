/*
 * Callback for a login result: the home root on success, or the request code and HTTP status on
 * failure.
 */
package com.ralretec.ipdisk.publicfunc.network;

public interface OnLoadFinishListener {

	public void onLoadFinish(int requestCode, String homeroot);
	
	public void onLoadFail(int requestCode, int statusCode);

}
