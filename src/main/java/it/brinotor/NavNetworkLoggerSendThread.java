package it.brinotor;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import it.brinotor.target.TargetCostants;

/**
 * Sends the network-logger records the engine caches under cacheNetworkLoggerPath to the server
 * (BASE_URL/network_log), one file per request, once a minute while a connection is alive. A file
 * is deleted once the server accepts it; the others are retried on the next round.
 */
public class NavNetworkLoggerSendThread extends Thread {
	private static final String TAG = NavNetworkLoggerSendThread.class.getSimpleName();
	private static final long PERIOD_MS = 60 * 1000L;
	private volatile boolean mKilled = false;

	public NavNetworkLoggerSendThread() {
		super("NavNetworkLoggerSend");
		setDaemon(true);
	}

	/** Stops the thread after the file being sent, if any. */
	public void kill() {
		mKilled = true;
		interrupt();
	}

	@Override
	public void run() {
		while (!mKilled) {
			if (ApplicationCommonCostants.isConnectionAlive) {
				File[] files = new File(ApplicationCommonPaths.cacheNetworkLoggerPath).listFiles();
				for (int i = 0; files != null && i < files.length && !mKilled; i++) {
					if (files[i].isFile() && send(files[i]))
						files[i].delete();
				}
			}
			try {
				Thread.sleep(PERIOD_MS);
			} catch (InterruptedException e) {
				// kill() interrupts the wait; the loop condition ends the thread.
			}
		}
	}

	private boolean send(File f) {
		HttpURLConnection c = null;
		try {
			String device = ApplicationCommonCostants.getDeviceId();
			URL url = new URL(TargetCostants.BASE_URL + "/network_log?name=" + URLEncoder.encode(f.getName(), "UTF-8")
					+ "&device=" + URLEncoder.encode(device == null ? "" : device, "UTF-8"));
			c = (HttpURLConnection) url.openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/octet-stream");
			c.setFixedLengthStreamingMode((int) f.length());
			InputStream in = new FileInputStream(f);
			OutputStream out = c.getOutputStream();
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
			} finally {
				in.close();
				out.close();
			}
			return c.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Log.w(TAG, "sending " + f.getName() + " failed: " + e);
			return false;
		} finally {
			if (c != null)
				c.disconnect();
		}
	}
}
