package ta.smestorageg.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ta.smestorageg.R;

/**
 * The app's diagnostic log, kept in a text file in the app's files folder. Errors are always
 * written; other lines only when their level is at most the one chosen on the Diagnostics screen
 * (LogsForm: 0 = errors only ... 5 = everything). A call may pass a null Context: the last
 * Context seen is used, and lines that come before any Context wait in memory for the next write.
 */
public class SMELogger {
	static final String LOG_FILE_NAME = "sme_log.txt";
	static final String ZIP_FILE_NAME = "sme_log.zip";

	static Context mCtx;
	static StringBuilder mPending = new StringBuilder();

	public static void addLog(Context ctx, String txt, Exception err) {
		String line = "E " + txt;
		if (err != null) {
			StringWriter trace = new StringWriter();
			err.printStackTrace(new PrintWriter(trace));
			line += "\n" + trace.toString().trim();
		}
		write(ctx, line);
	}

	public static void addLog(Context ctx, int level, String txt) {
		Context app = setContext(ctx);
		// Without any Context the chosen level is unknown, and the line is kept.
		if (app == null || level <= new SettingsStore(app).getLogLevel()) {
			write(app, level + " " + txt);
		}
	}

	public static synchronized void clearLogs(Context ctx) {
		mPending.setLength(0);
		getLogFile(setContext(ctx)).delete();
	}

	/**
	 * Zips the log into the app's base folder, where a mail app can read it, and offers it with
	 * ACTION_SEND. It may run off the UI thread.
	 */
	public static void zipAndSend(Activity ctx) throws Exception {
		File zip = new File(new SettingsStore(ctx).getBaseFolder(), ZIP_FILE_NAME);
		synchronized (SMELogger.class) {
			File log = getLogFile(ctx);
			ZipOutputStream zOut = new ZipOutputStream(new FileOutputStream(zip));
			try {
				zOut.putNextEntry(new ZipEntry(LOG_FILE_NAME));
				if (log.exists()) {
					FileInputStream fIn = new FileInputStream(log);
					try {
						zOut.write(FileUtils.readStream(fIn));
					}
					finally {
						fIn.close();
					}
				}
				zOut.closeEntry();
			}
			finally {
				zOut.close();
			}
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/zip");
		intent.putExtra(Intent.EXTRA_SUBJECT,
				ctx.getString(R.string.app_name) + " " + ctx.getString(R.string.Diagnostics));
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip));
		ctx.startActivity(intent);
	}

	static synchronized Context setContext(Context ctx) {
		if (ctx != null) {
			mCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		}
		return mCtx;
	}

	static File getLogFile(Context ctx) {
		return new File(ctx.getFilesDir(), LOG_FILE_NAME);
	}

	/**
	 * Appends a time-stamped line. Failures to write are dropped: the log must never break its
	 * caller.
	 */
	static synchronized void write(Context ctx, String txt) {
		Context app = setContext(ctx);
		mPending.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
				.append(' ').append(txt).append('\n');
		if (app == null) {
			return;
		}
		try {
			FileOutputStream fOut = new FileOutputStream(getLogFile(app), true);
			fOut.write(mPending.toString().getBytes("UTF-8"));
			fOut.close();
			mPending.setLength(0);
		}
		catch (Exception e) {
		}
	}
}
