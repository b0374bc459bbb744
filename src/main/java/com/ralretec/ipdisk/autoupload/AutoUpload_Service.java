/*
 * Runs auto-upload as a background service whose worker thread polls every 3 seconds, turning
 * network changes into start or stop commands for an AutoUpload_Main upload thread. onCreate
 * replaces any earlier worker kept in AutoUpload_Util.ServiceThread and starts a Counter. Each
 * pass loads settings, registers one media-store image observer and compares the current network
 * with the last one. On a change it calls connect or disconnect, which set ServiceStatus and the
 * FTP manager's stop flag, and that status then starts or stops the upload thread. onDestroy
 * undoes this under the same monitor and restarts the service while auto-upload is enabled.
 */
package com.ralretec.ipdisk.autoupload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.ralretec.ipdisk.publicfunc.Global;

public class AutoUpload_Service extends Service {

	private Context mContext;
	/**
	 * Assigned by the worker loop or onDestroy from getInstance(); connect and disconnect are only
	 * called from the loop after that assignment.
	 */
	private AutoUpload_FTPManager ftp;
	public AutoUpload_Main mAutoUpload = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = this.getApplicationContext();

		AutoUpload_Util.ServiceStatus = AutoUpload_Util.AUTOUPLOAD_GET;

		Log.d("jiy1079", "===============Service 자동업로드 시작===============");

		// 서비스 쓰레드가 생존하고 있을경우 이를 없앤다.
		if (AutoUpload_Util.ServiceThread != null) {
			// Interrupt only signals the old thread; it stops at its next check or sleep, and its
			// exit code clears ServiceThread only if it still holds that thread, so the new one
			// survives.
			AutoUpload_Util.ServiceThread.interrupt();
			AutoUpload_Util.ServiceThread = null;
		}

		if (AutoUpload_Util.ServiceThread == null) {
			AutoUpload_Util.ServiceThread = new Thread(new Counter());
			AutoUpload_Util.ServiceThread.start();
		}
	}

	public void disconnect() {
		Log.d("jiy1079", "네트워크 연결 끊어짐..");
		// The idle status makes the next loop pass stop the upload thread instead of starting it.
		AutoUpload_Util.ServiceStatus = AutoUpload_Util.AUTOUPLOAD_RUN_IDLE;    // 대기상태로 전환
		if (ftp.getStop() == false)
			ftp.setStop(true);            // 서비스 종료
	}

	public void connect() {
		Log.d("jiy1079", "네트워크 연결 확인");
		AutoUpload_Util.ServiceStatus = AutoUpload_Util.AUTOUPLOAD_GET;        // 파일목록 갱신
		if (ftp.getStop() == true)
			ftp.setStop(false);            // 서비스 정상 가동
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		Log.d("jiy1079", "===============Service 자동업로드 종료===============");

		super.onDestroy();

		// Any exception here is swallowed, so the steps after the failing one are skipped.
		try {
			if (AutoUpload_Util.m_contentObserver != null) {
				Log.d("jiy1079", "지금부터 미디어 스토어 변경사항 감지를 중지합니다.");

				mContext.getContentResolver().unregisterContentObserver(AutoUpload_Util.m_contentObserver);
				AutoUpload_Util.m_contentObserver = null;
			}

			// Fetched again because the worker may never have set ftp, for example when every pass
			// ran in offline mode.
			ftp = AutoUpload_FTPManager.getInstance();
			if (ftp.getStop() == false) {
				ftp.setStop(true);
			}

			AutoUpload_Util.ServiceStatus = AutoUpload_Util.AUTOUPLOAD_GET;

			// Same monitor as the worker's block, so the worker cannot recreate or restart
			// mAutoUpload between this interrupt and StopThread.
			synchronized (this) {
				if (AutoUpload_Util.ServiceThread != null) {
					AutoUpload_Util.ServiceThread.interrupt();
					AutoUpload_Util.ServiceThread = null;
				}

				if (mAutoUpload != null) {
					mAutoUpload.StopThread();
					mAutoUpload = null;
				}
			}

			// isServiceRunningCheck matches running services by this class's name; if none is
			// listed and auto-upload is still on, the service is started again.
			if (AutoUpload_Setting.bUseAutoUpload == true && mContext != null) {
				if (AutoUpload_Util.isServiceRunningCheck(mContext) == false) {
					Log.d("jiy1079", "다시 살려라");
					Intent _i = new Intent(mContext, AutoUpload_Service.class);
					startService(_i);
				}
			}
		} catch (Exception e) {

		}
	}

	private class Counter implements Runnable {

		@Override
		public void run() {
			try {
				while (!Thread.currentThread().isInterrupted()) {

					// Offline mode skips the whole pass, but the 3-second sleep still runs.
					if (!Global.bOfflineMode) {
						if (AutoUpload_Util.AutoUpload_Setting == null) {
							AutoUpload_Util.AutoUploadSetting(getApplicationContext(), AutoUpload_Util.AUTOUPLOAD_GET);
						}

						if (AutoUpload_Util.m_contentObserver == null) {
							// Created once and kept statically so onDestroy can unregister it; its
							// handler uses the main looper because this thread has none.
							AutoUpload_Util.m_contentObserver = new AutoUpload_ContentObserver(mContext, new Handler(Looper.getMainLooper()));

							mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, AutoUpload_Util.m_contentObserver);
						}

						ftp = AutoUpload_FTPManager.getInstance();

						AutoUpload_Util.CurrentNetwork = AutoUpload_Util.getWhatKindOfNetwork(mContext);

						// Example: PrevNetwork CONN_WIFI (1), CurrentNetwork CONN_LTE (2) and
						// bOnlyWireless true lead to disconnect, so uploading idles until Wi-Fi
						// returns.
						if (AutoUpload_Util.PrevNetwork != AutoUpload_Util.CurrentNetwork || AutoUpload_Util.bAutoUploadChanged == true) {
							Log.d("jiy1079", "네트워크에 변경사항이 발생했다.");

							// 접속상태가 와이파이가 아닐때, 와이파이만 필요할때에는 처리안함
							if (AutoUpload_Util.AutoUpload_Setting.bOnlyWireless == true) {
								if (AutoUpload_Util.CurrentNetwork == AutoUpload_Util.CONN_WIFI) {
									connect();
								} else {
									disconnect();
								}
							} else {
								if (AutoUpload_Util.CurrentNetwork != AutoUpload_Util.CONN_NONE) {
									connect();
								} else {
									disconnect();
								}
							}

							// Clearing the flag and saving the network makes each change act once,
							// not on every pass.
							AutoUpload_Util.bAutoUploadChanged = false;

							// 접속 네트워크상태 갱신
							AutoUpload_Util.PrevNetwork = AutoUpload_Util.CurrentNetwork;

						}

						synchronized (AutoUpload_Service.this) {
							// Checked under the lock so a worker interrupted by onDestroy leaves
							// instead of creating a new mAutoUpload after onDestroy released it.
							if (Thread.currentThread().isInterrupted()) {
								break;
							}

							if (mAutoUpload == null) {
								mAutoUpload = new AutoUpload_Main(getApplicationContext());
							}

							// A pass still processing is neither stopped nor restarted.
							if (mAutoUpload != null && !mAutoUpload.processing) {
								if (AutoUpload_Util.ServiceStatus == AutoUpload_Util.AUTOUPLOAD_RUN_IDLE) {
									mAutoUpload.StopThread();
								} else {
									// 업로드 쓰레드
									mAutoUpload.StartThread(AutoUpload_Util.ServiceStatus);
								}
							}
						}
					}

					Thread.sleep(3000);

				}
			} catch (InterruptedException e) {
			}

			// Cleared only if no newer thread has replaced this one.
			if (AutoUpload_Util.ServiceThread == Thread.currentThread()) {
				AutoUpload_Util.ServiceThread = null;
			}
		}
	}

}
