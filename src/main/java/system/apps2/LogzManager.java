/*
 * Writes messages to logcat at verbose level under the tag AppState, but only while enableLogs is
 * true.
 */
package system.apps2;

import android.util.Log;

public class LogzManager {

	/**
	 * While this stays false, writeLog produces no output.
	 */
	private static boolean enableLogs = false;
	
	public static void writeLog(String message) {

		if(enableLogs) { 
			
			Log.v("AppState", message);
			
		}
	}
}
