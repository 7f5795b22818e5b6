/*
 * Gives each test a fresh server on port 8471, started before the test and stopped after it, and
 * ways to reach the app's screens as a user would. launch opens the launcher and waits until it
 * shows a new dialog or starts another screen; planner answers that question and enters the route
 * planner. waitFor idles the main looper every 20 ms until a condition holds, and fails the test
 * after 20 seconds.
 */
package info.britenix.hkmtr4;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the server replacement, and the app as its launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	HttpServer server;

	@Before
	public void startServer() throws Exception {
		// The port is fixed because the app's requests and the tests' expected URLs name
		// localhost:8471.
		server = metro.MetroServer.start(8471);
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
		// Cleared so that the @After call after a test's own stopServer does nothing.
		server = null;
	}

	updateManager launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("info.britenix.hkmtr4");
		// Dialogs are counted first, so only a dialog shown by this launch ends the wait.
		int dialogs = ShadowDialog.getShownDialogs().size();
		updateManager u = (updateManager) open(launch);
		// peek, not get, leaves the started intent for the caller to read.
		waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs || shadowOf(u).peekNextStartedActivity() != null); // the bundled package is unpacked
		return u;
	}

	Activity open(Intent intent) {
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The route planner, entered from the launcher (the update question answered No). */
	briteNixMetro planner() {
		updateManager u = launch();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		u.findViewById(R.id.btEnter).performClick();
		briteNixMetro p = (briteNixMetro) open(shadowOf(u).getNextStartedActivity());
		idle();
		return p;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			// The deadline is checked before each idle, so a condition that is already true
			// returns without idling at all.
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}
}
