/*
 * Covers the launcher. On a first start it unpacks the bundled package and asks whether to update,
 * and a last-update day of today skips the question and opens the planner. The update and
 * re-download buttons fetch the package from the local server and report network or unpacking
 * failures in dialogs. A planner opened without an unpacked package asks for an update and closes.
 */
package info.britenix.hkmtr4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 5: the launcher's start, download, re-download, help and enter. */
public class StartTest extends AppTestBase {
	@Test
	public void firstStartPreloadsPackageAndAsksForUpdate() {
		updateManager a = launch();
		// An image of the package exists before any download, so the package comes bundled with
		// the app.
		assertTrue(new File(a.getFilesDir(), "hk/images/line_01.png").exists());
		assertTrue(a.findViewById(R.id.btEnter).isEnabled());
		// The promo page comes from the local server, with platform, version, language and city in
		// the query.
		assertTrue(shadowOf((WebView) a.findViewById(R.id.wbPromo)).getLastLoadedUrl().startsWith("http://localhost:8471/promo/?android=1&v=4&lang=tc&city=hk"));
		assertEquals(a.getString(R.string.msgCheckUpdate), message());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // No
		idle();
		// Answering No stays on the launcher and starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void recentUpdateOpensPlannerAtOnce() {
		// lastUpdate holds days since the epoch, the millisecond clock divided by 86,400,000;
		// today's value counts as recent.
		RuntimeEnvironment.getApplication().getSharedPreferences("briteNix_hk", 0).edit().putInt("lastUpdate", (int) (new Date().getTime() / 86400000L)).commit();
		updateManager a = launch();
		assertEquals(briteNixMetro.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void yesOnUpdateQuestionFindsNoUpdate() {
		updateManager a = launch();
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Yes
		// A package that is up to date is reported by a toast, not a dialog.
		waitFor(() -> a.getString(R.string.msgNoUpdate).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void reDownloadFetchesAndUnpacks() {
		updateManager a = launch();
		File zip = new File(a.getFilesDir(), "hk/hk_tc.zip"), line = new File(a.getFilesDir(), "hk/images/line_01.png");
		long size = zip.length();
		// The unpacked image is deleted, so its return shows that the download was unpacked again.
		line.delete();
		a.findViewById(R.id.btRemove).performClick();
		assertEquals(a.getString(R.string.msgReDownload), message());
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // OK
		waitFor(() -> a.getString(R.string.msgDownloaded).equals(message()));
		// The server sends the same package bytes as the bundled copy, so the size must match.
		assertEquals(size, zip.length());
		assertTrue(line.exists());
		assertTrue(((ProgressBar) a.findViewById(R.id.pgUpdate)).getProgress() >= 999);
		assertTrue(a.findViewById(R.id.btEnter).isEnabled());
	}

	@Test
	public void downloadErrorsAreReported() throws Exception {
		updateManager a = launch();
		stopServer();
		a.findViewById(R.id.btUpdate).performClick();
		waitFor(() -> a.getString(R.string.errDownloadError).equals(message()));
		// The replacement is kept in server so that @After stops it. It answers every path with a
		// body that is not a zip, which must give the unzip error.
		server = HttpServer.create(new InetSocketAddress("localhost", 8471), 0);
		server.createContext("/", ex -> {
			byte[] body = "no zip here".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		a.findViewById(R.id.btUpdate).performClick();
		waitFor(() -> a.getString(R.string.errUnzipErr).equals(message()));
	}

	@Test
	public void helpOpensSupportPage() {
		updateManager a = launch();
		a.findViewById(R.id.btHelp).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getDataString().contains("/support/?d=android&lang=tc&c=hk"));
	}

	@Test
	public void enterOpensPlanner() {
		briteNixMetro p = planner();
		assertEquals(5, ((android.widget.Gallery) p.findViewById(R.id.oriLine)).getCount());
	}

	@Test
	public void plannerWithoutPackageAsksToUpdate() {
		// Opened directly, the planner finds no unpacked package, because this test never ran the
		// launcher.
		briteNixMetro p = (briteNixMetro) open(new Intent(RuntimeEnvironment.getApplication(), briteNixMetro.class));
		assertEquals(p.getString(R.string.errPlsUpdate), message());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(p.isFinishing());
	}
}
