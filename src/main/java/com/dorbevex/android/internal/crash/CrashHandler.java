package com.dorbevex.android.internal.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.logger.Name;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class that handle the crash. It compile the crashes informations, logs it and notifies the
 * previous (original) UncaughtExceptionHandler of the detected crash.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Class name as tag, so crash log lines can be filtered by this class.
	 */
	private static final String TAG = CrashHandler.class.getName();

	private Context context;
	private Thread.UncaughtExceptionHandler previousHandler;

	/**
	 * CrashHandler constructor.
	 *
	 * @param previousHandler the previous (original) UncaughtExceptionHandler
	 * @param context the application context
	 */
	public CrashHandler(final Thread.UncaughtExceptionHandler previousHandler,
			final Context context) {
		this.context = context;
		this.previousHandler = previousHandler;
	}

	/**
	 * Log the crash and notifies the previous (original) UncaughtExceptionHandler.
	 *
	 * @param thread the thread on which the exception happened
	 * @param ex the exception that isn't caught by the application
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Logging comes before forwarding because the previous handler may end the process and
		// nothing after it would run.
		Ln.e(TAG, "New crash detected", ex);
		logThrowable(thread, ex);

		// Forward to the previous handler, whether or not SDK classes appear in the stack trace.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Compile crashes informations and log it into Follow Apps.
	 *
	 * @param thread the thread on which the exception happened
	 * @param ex the exception that isn't caught by the application
	 */
	private void logThrowable(Thread thread, Throwable ex) {
		// Only JSONException is caught; any other exception thrown while compiling escapes
		// uncaughtException before the previous handler is reached.
		try {
			JSONObject content = getCrashDetail(thread, ex);
			Details details = new Details(content);
			Hub.getLogManager().log(0, Name.ERROR_CRASH, details);
		}
		catch (JSONException e) {
			Ln.e(TAG, "Cannot compile crash information", e);
		}
	}

	/**
	 * Compile informations about the crash.
	 *
	 * @param thread the thread on which the exception happened
	 * @param ex the exception that isn't caught by the application
	 * @return the crash details as a JSON object.
	 * @throws JSONException
	 */
	private JSONObject getCrashDetail(Thread thread, Throwable ex) throws JSONException {
		// The result has three parts: report (process and time), crash (message, trace, exception
		// class) and system (device and memory).
		JSONObject result = new JSONObject();

		JSONObject report = new JSONObject();
		report.put("type", "standard");
		report.put("process_name", getProcessName());
		report.put("timestamp", getTimeStamp());
		result.put("report", report);

		JSONObject crash = new JSONObject();
		crash.put("diagnosis", getDiagnosis(ex));
		JSONObject error = new JSONObject();
		error.put("type", ex.getClass().getName());
		crash.put("error", error);
		result.put("crash", crash);

		JSONObject system = new JSONObject();
		system.put("jailbroken", Configuration.isJailbroken());
		system.put("process_name", getProcessName());
		system.put("memory", getMemoryUsage());
		system.put("system_name", "Android");
		system.put("process_id", android.os.Process.myPid());
		system.put("machine", Build.DEVICE);
		system.put("os_version", Build.VERSION.RELEASE);
		system.put("model", Build.MODEL);
		system.put("cpu_arch", Build.CPU_ABI);
		system.put("kernel_version", Build.DISPLAY);
		// Derived from the wall clock minus uptime, so it shifts if the user changes the device
		// clock.
		system.put("boot_time", getBootTime());
		result.put("system", system);

		return result;
	}

	/**
	 * Get the running process name.
	 *
	 * @return the running process name
	 */
	private String getProcessName() {
		int pid = android.os.Process.myPid();
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
			if (processInfo.pid == pid) {
				return processInfo.processName;
			}
		}
		// Returned when no running process entry matches our pid.
		return "";
	}

	/**
	 * Get the crash timestamp.
	 *
	 * @return the crash timestamp.
	 */
	private String getTimeStamp() {
		final Date now = new Date();
		return DateUtils.convertDateTimeToString(now);
	}

	/**
	 * Get the crash diagnosis as a string.
	 *
	 * @param ex the exception that isn't caught by the application
	 * @return the crash diagnosis as a string
	 */
	private String getDiagnosis(Throwable ex) {
		// A null message yields the text "null" before the separator, by Java string
		// concatenation.
		return ex.getMessage() + " - " + Log.getStackTraceString(ex);
	}

	/**
	 * Get memory information as a JSON object.
	 *
	 * @return memory information as a JSON object.
	 * @throws JSONException
	 */
	private JSONObject getMemoryUsage() throws JSONException {
		final Runtime runtime = Runtime.getRuntime();

		JSONObject object = new JSONObject();
		// All three values are in bytes: free space in the current heap, the heap currently
		// allocated, and the heap limit.
		object.put("free", runtime.freeMemory());
		object.put("usable", runtime.totalMemory());
		object.put("size", runtime.maxMemory());

		return object;
	}

	/**
	 * Get the current device boot date and time.
	 *
	 * @return the current device boot date and time.
	 */
	private String getBootTime() {
		// For example, a wall clock of 10,000,000 ms and 3,600,000 ms since boot give a boot time
		// of 6,400,000 ms; elapsedRealtime includes deep sleep.
		final Date now = new Date(System.currentTimeMillis() - SystemClock.elapsedRealtime());
		return DateUtils.convertDateTimeToString(now);
	}
}
