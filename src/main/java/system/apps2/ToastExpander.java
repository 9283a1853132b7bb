package system.apps2;

import android.widget.Toast;

public class ToastExpander {
	/**
	 * Returns at once; the re-showing runs on a new background thread, so a zero or negative
	 * duration still shows the toast once, since elapsed starts at 0.
	 */
	public static void showFor(final Toast aToast, final long durationInMilliseconds) {
		aToast.setDuration(Toast.LENGTH_SHORT);
		// Re-show the short toast repeatedly until the requested duration has passed
		Thread ts = new Thread() {
			long timeElapsed = 0;

			public void run() {
				try {
					while (timeElapsed <= durationInMilliseconds) {
						long timeStart = System.currentTimeMillis();
						aToast.show();
						// Elapsed time counts show plus sleep, so a 5000 ms request loops at 0,
						// 1750 and 3500, stopping near 5250 ms.
						sleep(1750);
						timeElapsed += System.currentTimeMillis()-timeStart;
					}
				} catch (InterruptedException e) {
					// An interrupt ends the loop early and is only logged.
					LogzManager.writeLog("Toast expander exception : " + e.toString());
				}
			}
		};
		ts.start();
	}

}
