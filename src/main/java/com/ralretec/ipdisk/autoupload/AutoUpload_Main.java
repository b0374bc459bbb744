/*
 * Drives automatic upload of photos and videos to a NAS in three stages, chosen by an integer run
 * type. Stage 0 scans the media store into the upload table and list. Stage 1 loads the saved NAS
 * entry by serial, logs in over FTP and asks the NAS over HTTP for its home share. Stage 2 enters
 * the upload folder and starts a thread that uploads each listed file. StartThread runs a stage in
 * the Run AsyncTask, and StopThread sets the shared FTP manager's stop flag, interrupts the upload
 * thread and cancels the task. The stages share static state in AutoUpload_Util, mainly
 * ServiceStatus, mUploadList, Saved_NasDeviceInfo and Saved_Homeroot.
 */
package com.ralretec.ipdisk.autoupload;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.ralretec.ipdisk.login.EFMNas;
import com.ralretec.ipdisk.login.LoginActivity_DBHelper;
import com.ralretec.ipdisk.publicfunc.Utils;
import com.ralretec.ipdisk.publicfunc.network.HttpRequestHelper;
import com.ralretec.ipdisk.publicfunc.network.OnLoadFinishListener;

import java.io.File;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Locale;

public class AutoUpload_Main {
    private Context mContext;
    private LoginActivity_DBHelper mDBHelper = null;
    public AutoUpload_FTPManager ftp;
    /**
     * Set by StartThread and cleared when a stage ends; for stages 1 and 2 that end comes after
     * onPostExecute, in FTP_Login's failure paths, its HTTP callbacks or at the end of
     * UploadThread.
     */
    public boolean processing = false;

    public AutoUpload_Main(Context ctx)
    {
        mContext = ctx;
    }

    /**
     * Task of the latest StartThread call, kept so StopThread can cancel it.
     */
    public AsyncTask RunProcess = null;

    /**
     * Clears any leftover stop flag first, because UploadThread checks that flag and would
     * otherwise quit at once; runType selects the stage in Run.doInBackground.
     */
    public void StartThread(int runType) {
        processing = true;
        ftp = AutoUpload_FTPManager.getInstance();
        if (ftp.getStop())
            ftp.setStop(false);
        RunProcess = new Run().execute(runType);
    }

    /**
     * The stop flag makes UploadThread leave its loop before the next file, interrupt ends a
     * pending Thread.sleep, and cancel(true) interrupts the AsyncTask; processing is not reset
     * here.
     */
    public void StopThread() {
        ftp = AutoUpload_FTPManager.getInstance();
        if (!ftp.getStop())
            ftp.setStop(true);
        if (mUploadThread != null) {
            mUploadThread.interrupt();
            mUploadThread = null;
        }
        if (RunProcess != null) {
            RunProcess.cancel(true);
            RunProcess = null;
        }
    }

    /**
     * Runs one stage off the main thread and returns the run type so onPostExecute knows which
     * stage finished.
     */
    class Run extends AsyncTask<Integer, Integer, Integer> {
        boolean result = false;

        @Override
        protected Integer doInBackground(Integer... types) throws NullPointerException
        {
            if (AutoUpload_DBHelper.mAutoUploadDB == null)
                AutoUpload_DBHelper.initialize(mContext);

            switch (types[0]) {
                case 0:
                    // Stage 0 rebuilds the upload table from scratch: clear, add images, add
                    // movies only when that setting is on, then DB_SELECT_INFO, after which
                    // mUploadList is checked.
                    AutoUpload_DBHelper.AccessDB(AutoUpload_DBHelper.DB_CLEAR, null, null);
                    Log.d("upload_dev", "미디어 스토어를 스캔합니다.");
                    AutoUpload_DBHelper.AccessDB(AutoUpload_DBHelper.DB_INSERT_MEDIA_IMG, null, null);
                    if (AutoUpload_Util.AutoUpload_Setting.bMoviefiles) {
                        AutoUpload_DBHelper.AccessDB(AutoUpload_DBHelper.DB_INSERT_MEDIA_MOV, null, null);
                    }
                    AutoUpload_DBHelper.AccessDB(AutoUpload_DBHelper.DB_SELECT_INFO, null, null);

                    // An empty list sends the service to idle; otherwise ServiceStatus is advanced
                    // by one.
                    if (AutoUpload_Util.mUploadList.size() == 0) {
                        AutoUpload_Util.ServiceStatus = AutoUpload_Util.AUTOUPLOAD_RUN_IDLE;
                    }
                    else {
                        AutoUpload_Util.ServiceStatus += 1;
                    }
                    break;
                case 1:
                    // With no stored serial there is no NAS entry to look up, so upload data and
                    // settings are reset and the service goes idle.
                    if (AutoUpload_Util.AutoUpload_Setting.strSerial == null || AutoUpload_Util.AutoUpload_Setting.strSerial.length() == 0) {
                        result = false;
                        Log.d("upload_dev", "데이터베이스 정보가 없습니다.");
                        Log.d("upload_dev", "자동업로드 관련 데이터를 초기화합니다.");
                        AutoUpload_DBHelper.AccessDB(AutoUpload_DBHelper.DB_CLEAR, null, null);
                        AutoUpload_Util.AutoUploadSetting(mContext, AutoUpload_Util.AUTOUPLOAD_SET_INIT);
                        AutoUpload_Util.ServiceStatus = AutoUpload_Util.AUTOUPLOAD_RUN_IDLE;
                        processing = false;
                    }
                    else {
                        SQLiteDatabase db = null;
                        Cursor c = null;
                        try {
                            mDBHelper = new LoginActivity_DBHelper(mContext);
                            db = mDBHelper.getReadableDatabase();
                            // The serial is bound as a query parameter; only the first matching
                            // row is read.
                            c = db.rawQuery("select * from NAS_SERVER_LIST WHERE serial=?", new String[]{ AutoUpload_Util.AutoUpload_Setting.strSerial });
                            if (c != null) {
                                c.moveToFirst();
                                AutoUpload_Util.Saved_NasDeviceInfo = new EFMNas();
                                AutoUpload_Util.Saved_NasDeviceInfo.setData(c);
                            }
                            // Any exception while querying or reading the row, including from
                            // setData, leaves result false; it is true only when a cursor came
                            // back and the row gave a non-null address.
                            if (c == null || AutoUpload_Util.Saved_NasDeviceInfo.nas_addr == null)
                                result = false;
                            else
                                result = true;
                        }
                        catch (Exception ex) {
                            result = false;
                        }
                        finally {
                            // FTP_Login runs in this finally block after the database and cursor
                            // are closed, so it uses only values already copied into
                            // Saved_NasDeviceInfo.
                            if (db != null)
                                db.close();
                            if (c != null)
                                c.close();
                            if (result) {
                                Log.d("upload_dev", "데이터베이스 정보를 가져왔습니다.");
                                FTP_Login();
                            }
                            else {
                                Log.d("upload_dev", "데이터베이스 정보가 없습니다.");
                                Log.d("upload_dev", "자동업로드 관련 데이터를 초기화합니다.");
                                AutoUpload_DBHelper.AccessDB(AutoUpload_DBHelper.DB_CLEAR, null, null);
                                AutoUpload_Util.AutoUploadSetting(mContext, AutoUpload_Util.AUTOUPLOAD_SET_INIT);
                                AutoUpload_Util.ServiceStatus = AutoUpload_Util.AUTOUPLOAD_RUN_IDLE;
                                processing = false;
                            }
                        }
                    }
                    break;
                case 2:
                    // Stage 2 registers the stop listener and drops any upload thread left from an
                    // earlier pass before changing directory.
                    ftp = AutoUpload_FTPManager.getInstance();
                    FtpCallback();
                    if (mUploadThread != null) {
                        mUploadThread.interrupt();
                        mUploadThread = null;
                    }
                    // An empty or unset home root makes ServiceStatus 0, which tells onPostExecute
                    // not to start the upload thread.
                    if (AutoUpload_Util.Saved_Homeroot == null || "".equals(AutoUpload_Util.Saved_Homeroot)) {
                        AutoUpload_Util.ServiceStatus = 0;
                    }
                    else {
                        if (AutoUpload_Util.Saved_Homeroot != null && !"".equals(AutoUpload_Util.Saved_Homeroot)) {
                            try {
                                // If the folder cannot be entered it is created and entered again.
                                boolean ret = ftp.client.changeWorkingDirectory(AutoUpload_Util.Saved_Homeroot);
                                if (!ret) {
                                    ftp.client.makeDirectory(AutoUpload_Util.Saved_Homeroot);
                                    ftp.client.changeWorkingDirectory(AutoUpload_Util.Saved_Homeroot);
                                }
                            }
                            catch (Exception ex) {
                                // retry once on a fresh connection
                                try {
                                    ftp.reConnect();
                                    boolean ret = ftp.client.changeWorkingDirectory(AutoUpload_Util.Saved_Homeroot);
                                    if (!ret) {
                                        ftp.client.makeDirectory(AutoUpload_Util.Saved_Homeroot);
                                        ftp.client.changeWorkingDirectory(AutoUpload_Util.Saved_Homeroot);
                                    }
                                }
                                catch (Exception ex2) {
                                }
                                // Whatever the retry's outcome, an exception on the first attempt
                                // sets ServiceStatus to 0, so no upload thread starts on this
                                // pass.
                                AutoUpload_Util.ServiceStatus = 0;
                            }
                        }
                    }
                    break;
            }
            return types[0];
        }

        @Override
        protected void onPostExecute(Integer types) {
            ftp = AutoUpload_FTPManager.getInstance();
            if (ftp.getStop())
                ftp.setStop(false);

            // Stages 1 and 2 finish after this callback, so their processing flag is left for
            // FTP_Login, its HTTP callbacks or UploadThread to clear.
            if (types != 1 && types != 2)
                processing = false;

            if (types == 2)
            {
                // Status 0 from doInBackground means no usable home folder, so the pass ends
                // without uploading.
                if (AutoUpload_Util.ServiceStatus != 0) {
                    mUploadThread = new Thread(new UploadThread());
                    mUploadThread.start();
                }
                else
                    processing = false;
            }
            super.onPostExecute(types);
        }
    }

    /**
     * Uploads mUploadList in order into Saved_Homeroot; every exit path ends with the service idle
     * and processing cleared.
     */
    public class UploadThread implements Runnable {
        @Override
        public void run() {
            try {
                ftp = AutoUpload_FTPManager.getInstance();
                // The list is shared static state; if it changes during iteration the
                // ConcurrentModificationException is caught below and the loop simply ends.
                for (AutoUpload_FileInfo info : AutoUpload_Util.mUploadList) {
                    if (Thread.currentThread().isInterrupted() || ftp.getStop()) {
                        AutoUpload_Util.ServiceStatus = AutoUpload_Util.AUTOUPLOAD_RUN_IDLE;
                        break;
                    }
                    File sourceFile = new File(info.filePath);
                    // Remote path of the file in progress, e.g. root "/HDD1/Home.user1/photos" and
                    // file "a.jpg" give "/HDD1/Home.user1/photos/a.jpg".
                    AutoUpload_Util.CurrentTargetName = AutoUpload_Util.Saved_Homeroot + "/" + sourceFile.getName();
                    boolean result = ftp.upLoad(sourceFile, AutoUpload_Util.Saved_Homeroot);
                    if (result) {
                        // The file's date is saved as the last upload timestamp after every
                        // successful file, so a stopped run keeps the progress made so far.
                        AutoUpload_Util.AutoUpload_Setting.iLastUpdateTimestamp = info.fileDate;
                        AutoUpload_Util.AutoUploadSetting(mContext, AutoUpload_Util.AUTOUPLOAD_SET);
                        // An interrupt during this pause throws InterruptedException, which ends
                        // the loop.
                        Thread.sleep(500);
                    } else {
                        // A failed upload sets the stop flag and ends the whole run instead of
                        // skipping the file.
                        ftp.setStop(true);
                        AutoUpload_Util.ServiceStatus = AutoUpload_Util.AUTOUPLOAD_RUN_IDLE;
                        processing = false;
                        break;
                    }
                }
            } catch (ConcurrentModificationException ce) {

            } catch (InterruptedException ie) {
            }
            // Reached after a normal finish, a break or a caught exception alike.
            AutoUpload_Util.ServiceStatus = AutoUpload_Util.AUTOUPLOAD_RUN_IDLE;
            processing = false;
        }
    }
    /**
     * Thread running UploadThread; replaced on each stage 2 pass and interrupted by StopThread.
     */
    public Thread mUploadThread = null;
    /**
     * Name lookup service; the stored NAS name is appended as the userid value and the reply is
     * parsed as an ftp line and an http line.
     */
    private final String ipdiskurl = "http://www.nasdirectory.example/lookup/lookup.php?userid=";
    /**
     * Set only for manually entered addresses.
     */
    public String manual_address = "";

    /**
     * nas_inputtype 0 means a registered name resolved through the lookup service; any other value
     * means a manually entered address with stored FTP port and encoding. Every failure sets
     * ServiceStatus to 1 and clears processing.
     */
    public void FTP_Login() {
        Log.d("upload_dev", "FTP_Login");
        boolean subLogin = false;
        ftp = AutoUpload_FTPManager.getInstance();
        String result = "";
        if (AutoUpload_Util.Saved_NasDeviceInfo.nas_inputtype == 0) // 데이터베이스 주소로 접속
        {
            try {
                // Only the ports are taken from this reply; the FTP host is still built from the
                // name below.
                result = Utils.getNetStringResult(ipdiskurl + AutoUpload_Util.Saved_NasDeviceInfo.nas_addr);
            } catch (IOException nullException) {
                // lookup failed: fall back to the previously known IP address for the same name
                if (AutoUpload_Util.Saved_NasDeviceInfo.prev_ddns != null && AutoUpload_Util.Saved_NasDeviceInfo.prev_ddns.equalsIgnoreCase(AutoUpload_Util.Saved_NasDeviceInfo.nas_addr)
                        && AutoUpload_Util.Saved_NasDeviceInfo.prev_ip != null) {
                    subLogin = true;
                    result = String.format(Locale.getDefault(), "ftp://%s:%d", AutoUpload_Util.Saved_NasDeviceInfo.prev_ip, AutoUpload_Util.Saved_NasDeviceInfo.prev_ftp_port) + '\n' + String.format(Locale.getDefault(), "http://%s:%d", AutoUpload_Util.Saved_NasDeviceInfo.prev_ip, AutoUpload_Util.Saved_NasDeviceInfo.prev_http_port);
                } else {
                    try {
                        // Waits five seconds before reporting the failed lookup.
                        Thread.sleep(5000);
                    } catch (Exception ex) {

                    }
                    AutoUpload_Util.ServiceStatus = 1;
                    processing = false;
                    return;
                }
            }
        } else {
            result = AutoUpload_Util.Saved_NasDeviceInfo.nas_addr;
            manual_address = AutoUpload_Util.Saved_NasDeviceInfo.nas_addr;
        }


        String Feed_ftp_port = "";
        String Feed_http_port = "80";
        if (AutoUpload_Util.Saved_NasDeviceInfo.nas_inputtype == 0) // 데이터베이스 주소로 접속
        {
            String temp2[] = result.split("\n");
            String temp_ftp = "", temp_http = "";
            int temp_ftpcnt = temp2.length;
            int temp_httpcnt = temp2.length;
            if (temp_ftpcnt > 0) temp_ftp = temp2[0];
            if (temp_httpcnt > 1) temp_http = temp2[1];

            int cntftp = temp_http.lastIndexOf(':');
            int cntport = temp_ftp.lastIndexOf(':');

            if (cntport == -1)
                Feed_ftp_port = "21";
            else
                Feed_ftp_port = temp_ftp.substring(cntport + 1);
            if (cntftp == -1)
                Feed_http_port = "80";
            else
                Feed_http_port = temp_http.substring(cntftp + 1);
        } else {
            // Appending to the empty string turns the stored numeric port into text; the HTTP port
            // stays at its "80" default for manual entries.
            Feed_ftp_port += AutoUpload_Util.Saved_NasDeviceInfo.nas_ftpport;
        }

        // An empty port string falls back to 21 for FTP and 80 for HTTP.
        if (Feed_ftp_port == null || Feed_ftp_port.length() == 0)
            AutoUpload_Util.Saved_FtpPort = 21;
        else
            AutoUpload_Util.Saved_FtpPort = Integer.parseInt(Feed_ftp_port);
        if (Feed_http_port == null || Feed_http_port.length() == 0)
            AutoUpload_Util.Saved_HttpPort = 80;
        else
            AutoUpload_Util.Saved_HttpPort = Integer.parseInt(Feed_http_port);
        if (AutoUpload_Util.Saved_NasDeviceInfo.nas_inputtype == 0) // 데이터베이스 주소로 접속
        {
            // For looked-up devices the charset is left unresolved; manual entries use the stored
            // choice, 0 meaning UTF-8 and any other value EUC-KR.
            ftp.getCharsetOK = false;
            ftp.bIsNAS = -1;
            ftp.encoding = "";
        } else {
            if (AutoUpload_Util.Saved_NasDeviceInfo.nas_encoding == 0)
                ftp.encoding = "UTF-8";
            else
                ftp.encoding = "EUC-KR";

            ftp.getCharsetOK = true;
        }
        String host = AutoUpload_Util.Saved_NasDeviceInfo.nas_addr;
        // Host is the name plus the lookup domain, the manual address, or prev_ip when the
        // fallback was used.
        if (AutoUpload_Util.Saved_NasDeviceInfo.nas_inputtype == 0)
            host = host + ".nasdirectory.example";
        else
            host = AutoUpload_Util.Saved_NasDeviceInfo.nas_addr;
        if (subLogin)
            host = AutoUpload_Util.Saved_NasDeviceInfo.prev_ip;
        try {
            boolean status = ftp.login(host, AutoUpload_Util.Saved_NasDeviceInfo.nas_usrid, AutoUpload_Util.Saved_NasDeviceInfo.nas_usrpw, AutoUpload_Util.Saved_FtpPort);

            if (status == true) {

                // probe whether the server accepts MFMT
                int replyCode = ftp.client.sendCommand("MFMT *");
                // Only reply code 500 marks MFMT unsupported; any other code, including other
                // errors, marks it supported.
                if (replyCode == 500)
                    ftp.supportMFMT = false;
                else
                    ftp.supportMFMT = true;
            } else {
                Log.d("upload_dev", "로그인 실패");
                AutoUpload_Util.ServiceStatus = 1;
                processing = false;
                return;
            }
        } catch (IOException e) {
            Log.d("upload_dev", "로그인 실패");
            AutoUpload_Util.ServiceStatus = 1;
            processing = false;
            return;
        }
        Log.d("upload_dev", "로그인 성공");
        // The HTTP reply names the share for the upload folder: loc "HDD1" and user "user1" give
        // "/HDD1/Home.user1/photos". Success advances ServiceStatus by one and failure sets it to
        // 1; both clear processing.
        OnLoadFinishListener listener = new OnLoadFinishListener() {

            @Override
            public void onLoadFinish(int requestid, String loc) {
                // An empty location or empty user id counts as failure, since the folder name
                // needs both.
                if (loc == null || "".equals(loc) || (AutoUpload_Util.Saved_NasDeviceInfo.nas_usrid == null || "".equals(AutoUpload_Util.Saved_NasDeviceInfo.nas_usrid))) {
                    Log.d("upload_dev", "홈 디렉토리 조회 실패");
                    AutoUpload_Util.Saved_Homeroot = "";
                    AutoUpload_Util.ServiceStatus = 1;
                } else {
                    Log.d("upload_dev", "홈 디렉토리 조회 성공");
                    AutoUpload_Util.Saved_Homeroot = "/" + loc + "/Home." + AutoUpload_Util.Saved_NasDeviceInfo.nas_usrid + "/photos";
                    AutoUpload_Util.ServiceStatus += 1;
                }
                processing = false;
            }

            @Override
            public void onLoadFail(int requestid, int statuscode) {
                Log.d("upload_dev", "홈 디렉토리 조회 실패");
                AutoUpload_Util.Saved_Homeroot = "";
                AutoUpload_Util.ServiceStatus = 1;
                processing = false;
            }
        };

        HttpRequestHelper helper = null;
        // The HTTP request goes to the same host as the FTP login, on Saved_HttpPort, with the
        // same credentials.
        String requestDomain = AutoUpload_Util.Saved_NasDeviceInfo.nas_inputtype == 0 ? AutoUpload_Util.Saved_NasDeviceInfo.nas_addr + ".nasdirectory.example" : AutoUpload_Util.Saved_NasDeviceInfo.nas_addr;
        if (subLogin)
            requestDomain = AutoUpload_Util.Saved_NasDeviceInfo.prev_ip;
        helper = new HttpRequestHelper(listener, requestDomain, AutoUpload_Util.Saved_HttpPort, false);
        helper.setID(AutoUpload_Util.Saved_NasDeviceInfo.nas_usrid);
        helper.setPW(AutoUpload_Util.Saved_NasDeviceInfo.nas_usrpw);
        helper.setPath("upload.cgi");
        // Request id 1 is handed back to the listener, which ignores it.
        helper.submit(1);
    }

    /**
     * Registers a stopped listener with an empty body, so stop notices from the FTP manager cause
     * no action here.
     */
    public void FtpCallback() {
        ftp = AutoUpload_FTPManager.getInstance();
        ftp.setStopped(new AutoUpload_FTPManager.setOnStoppedListener() {
            public void stopped(String Message) {

            }
        });
    }
}
