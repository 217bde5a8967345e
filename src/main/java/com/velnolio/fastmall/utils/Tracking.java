/*
 * Reports user actions to a server through one shared ServerHandler, running each report on its
 * own background thread. An action the server does not confirm with "1" is appended as a text line
 * to a local file named after the device id. After every server call that does not throw, sendLog
 * uploads that file by FTP, deletes it once stored, and asks the server to process it. getInstance
 * returns the most recently constructed Tracking, since both constructors overwrite the static
 * reference.
 */
package com.velnolio.fastmall.utils;

import android.util.Log;

import com.velnolio.fastmall.utils.server.ServerHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class Tracking {

	private String				deviceID;
	private static Tracking		tracking;
	private ServerHandler		sh;

	public Tracking(String deviceID) {
		this.deviceID = deviceID;
		this.sh = new ServerHandler();
		this.sh.setClassName("Malls");
		// Params added here stay on sh for every later call, so each action request carries the
		// device id.
		this.sh.addParam("deviceID", deviceID);
		tracking = this;
	}

	public Tracking() {
		this.deviceID = null;
		this.sh = new ServerHandler();
		// This constructor leaves deviceID null, so string concatenation makes the local log file
		// name end in "null".
		this.sh.addParam("deviceID", "DEVICE ID NOT FOUND");
		tracking = this;
	}

	public static Tracking getInstance() {
		if (tracking == null)
			tracking = new Tracking();
		return tracking;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public void trackApplicationOpen() {
		this.executeSaveActionMethod("open_application", 0, "");
	}

	public void trackMallOpen(int mallID) {
		this.executeSaveActionMethod("open_mall", mallID, "");
	}

	public void trackStoreSearch(int mallID, int storeID, int floorID, String storename) {
		// Notes pack key:value pairs separated by "|"; e.g. storename "Cafe", storeID 4 and
		// floorID 2 give "name:Cafe|pointid:4|floorid:2".
		this.executeSaveActionMethod("store_search", mallID, "name:" + storename + "|pointid:" + storeID + "|floorid:" + floorID);
	}

	public void trackTMT(int mallID, int source, int destination, boolean result) {
		this.executeSaveActionMethod("tmt", mallID, "source:" + source + "|destination:" + destination + "|result:" + result);
	}

	public void trackShakeForRestrooms(int mallID) {
		this.executeSaveActionMethod("shake_for_restrooms", mallID, "");
	}

	public void trackViewStoreDetail(String storeName, int storeID, int pointID, int floorID) {
		this.executeSaveActionMethod("view_store_detail", 0, "storename:" + storeName + "|storeid:" + storeID + "|pointid:" + pointID + "|floorid:" + floorID);
	}

	public void trackCallStore(String storeName, int storeID, int pointID, int floorID) {
		this.executeSaveActionMethod("call_to_store", 0, "storename:" + storeName + "|storeid:" + storeID + "|pointid:" + pointID + "|floorid:" + floorID);
	}

	private void executeSaveActionMethod(final String iAction, final int iObjID, final String iNotes) {

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				// Starts as an empty string. If an exception is thrown before the response
				// arrives, it stays "", which is not "1", so the action is saved locally.
				String result = new String();
				// One action at a time: every thread sets its params and method on the shared sh
				synchronized (sh) {
					try {

						sh.addParam("objID", String.valueOf(iObjID));
						sh.addParam("action", iAction);
						sh.addParam("notes", iNotes);

						sh.setMethod("saveAction");

						result = sh.getServerResponse();

						Log.d(Tracking.class.getName(), sh.getCalledURL());

						// Runs while the lock on sh is held, so switching sh's method to
						// processTracking cannot interleave with another thread's action. The next
						// action sets saveAction again.
						sendLog();

					} catch (Exception e) {

					} finally {
						// Keep the action locally when the server did not confirm it
						if (result == null)
							result = "0";

						if (!result.equals("1"))
							saveLog(iAction, iObjID, iNotes);
					}
				}
			}
		});

		thread.start();
	}

	private void executeSendLogAction() {

		try {
			// Exceptions are swallowed here, and the server response is not checked.
			this.sh.setMethod("processTracking");
			this.sh.getServerResponse();

			Log.d(this.getClass().getName(), sh.getCalledURL());

		} catch (Exception e) {

		}
	}

	public void sendLog() {

		String host = System.getProperty("fastmall.ftp", "ftp.files.example");
		String username = "upload@files.example";
		String password = "YOUR_FTP_PASSWORD";
		String workingDirectory = "/android_fastmall/remotetracking";

		try {
			FTPClient client = new FTPClient();
			client.connect(host);
			client.login(username, password);

			client.setFileType(FTPClient.BINARY_FILE_TYPE);
			client.changeWorkingDirectory(workingDirectory);
			int reply = client.getReplyCode();

			if (FTPReply.isPositiveCompletion(reply)) {

				// Reached only when login and the directory change left a positive reply code.
				// When no local file exists, FileInputStream throws and the catch below ends the
				// method silently.
				File f1 = new File(Paths.LOCAL_FILES_DIRECTORY + this.deviceID);
				InputStream in = new FileInputStream(f1);

				// The file is deleted only when storeFile reports success, so a failed upload
				// keeps its lines for the next attempt.
				if (client.storeFile(this.deviceID, in))
					f1.delete();
				in.close();

				this.executeSendLogAction();
			}

			client.logout();
			client.disconnect();

		} catch (Exception e) {
		}

	}

	private void saveLog(String action, int objID, String notes) {

		try {

			File d = new File(Paths.LOCAL_FILES_DIRECTORY);

			if (!d.exists()) {

				Log.d(this.getClass().getName(), "Creating Files Directory");
				d.mkdirs();
			}

			// Opens in append mode, so each unconfirmed action adds one line; e.g.
			// trackMallOpen(12) appends "open_mall-12--" followed by the date text.
			FileWriter fstream = new FileWriter(Paths.LOCAL_FILES_DIRECTORY + this.deviceID, true);
			BufferedWriter out = new BufferedWriter(fstream);

			Date d1 = new Date(System.currentTimeMillis());

			String addValue = action + "-" + objID + "-" + notes + "-" + d1.toString() + "\n";
			out.write(addValue);

			out.close();

		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
	}
}
