package com.quanolin.android.mobilesop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.quanolin.android.mobilesop.db.DBMain;
import com.quanolin.android.mobilesop.preferences.SetupPreferencesActivity;
import com.quanolin.android.mobilesop.sync.SyncActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import syncserver.SyncServer;
import syncserver.Tables;

/**
 * Test support: the back office for a test. {@link #start()} runs the sync server replacement
 * (stubs/syncserver) on a free loopback port over a temporary copy of its data folder and points
 * the app's http_server setting at it; {@link #importData()} then runs the app's real import
 * behind the licence check, through {@link LicensedSyncActivity}, and returns once it has
 * finished, so the rest of the test sees the imported tables. {@link #exportData()} runs the
 * export the same way and {@link #received(String)} reads what the server stored.
 */
public final class BackOffice {

	/** The user the import signs in as when no agent is set (users.tsv of the data folder). */
	public static final String AGENT_ID = "U001";

	private static SyncServer server;
	private static File data;

	private BackOffice() {
	}

	/** Test-only: the sync screen with the licence check passed, as a licensed device has it. */
	public static class LicensedSyncActivity extends SyncActivity {
		@Override
		public boolean testLicense(String licStr) {
			return true;
		}
	}

	/** Starts a fresh server (stopping the one before) and sets http_server to its URL. */
	public static synchronized String start() throws IOException {
		stop();
		data = Files.createTempDirectory("backoffice").toFile();
		File source = new File(System.getProperty("user.dir"), "stubs/syncserver/data");
		for (File file : source.listFiles())
			if (file.isFile())
				Files.copy(file.toPath(), new File(data, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		server = SyncServer.start(0, data);
		String url = "http://127.0.0.1:" + server.getPort() + "/";
		SetupPreferencesActivity.setDataServer(RuntimeEnvironment.getApplication(), url);
		return url;
	}

	/** Stops the server and deletes its temporary data folder. */
	public static synchronized void stop() {
		if (server != null)
			server.stop();
		server = null;
		if (data != null)
			delete(data);
		data = null;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/**
	 * Runs the app's import from a fresh server; the agent is AGENT_ID unless one is set.
	 * Returns the sync log.
	 */
	public static String importData() throws Exception {
		start();
		Application app = RuntimeEnvironment.getApplication();
		DBMain.readAgentInfo(app);
		if (DBMain.sAgentId.length() == 0) {
			DBMain.sAgentId = AGENT_ID;
			DBMain.sAgentRole = 0;
			DBMain.saveAgentInfo(app);
		}
		return sync(R.id.btImport);
	}

	/** Runs the app's export to the running server (started by start() or importData()). */
	public static String exportData() throws Exception {
		return sync(R.id.btExport);
	}

	/**
	 * Clicks the sync screen's button, waits until the transfer has finished and closes the
	 * screen; returns the sync log.
	 */
	public static String sync(int buttonId) throws Exception {
		ActivityController<LicensedSyncActivity> controller = Robolectric.buildActivity(LicensedSyncActivity.class)
				.setup();
		LicensedSyncActivity activity = controller.get();
		activity.findViewById(buttonId).performClick();
		waitForTransfer(activity);
		String log = ((TextView) activity.findViewById(R.id.syncLog)).getText().toString();
		controller.pause().stop().destroy();
		return log;
	}

	/** Idles the main looper until the activity's transfer (export, then import) is over. */
	public static void waitForTransfer(SyncActivity activity) throws InterruptedException {
		long end = System.currentTimeMillis() + 120000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		} while (activity.isInTransfer() && System.currentTimeMillis() < end);
		if (activity.isInTransfer())
			throw new AssertionError("the sync did not finish in time");
	}

	/** The rows the server stored for a method (e.g. "PutPosOperations", "PutPosOperations_items"). */
	public static List<Map<String, Object>> received(String name) throws IOException {
		return Tables.read(new File(new File(data, "received"), name + ".tsv"));
	}

	/** The temporary data folder of the running server. */
	public static File dataFolder() {
		return data;
	}
}
