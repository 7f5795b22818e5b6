/*
 * Runs the app under Robolectric from its launcher intent and keeps its own stack of screens,
 * since Robolectric records the activities an app starts instead of starting them. open sets an
 * activity up, pushes it and settles. settle idles the main looper for a span of real time, opens
 * every activity the top screen started, and pops finishing screens except the bottom one. Each
 * step is done by act on the top screen or the latest dialog, then print dumps the visible views,
 * any showing alert dialog and a newly shown toast.
 */
package info.britenix.hkmtr4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the launcher does, under Robolectric, and prints what the screen shows after each step.
 * Steps (-Dsteps="…", space-separated): click:ID, long:ID, item:N (in the open list or dialog), button:WORD (of the open dialog),
 * type:TEXT (into the search box), back, wait (for the network).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	private static final int[] BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
	/**
	 * The top is the screen that steps act on and print shows; the bottom screen is never popped,
	 * so peek always has a screen.
	 */
	private final Deque<Activity> screens = new ArrayDeque<>();
	/**
	 * Counts the toasts already reported, so print announces one only when the shown count grows;
	 * if a step shows several, only the latest text is printed.
	 */
	private int toasts = 0;

	@Test
	public void run() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("info.britenix.hkmtr4");
		open(launch);
		print("start");
		// With no property, trimming and splitting still yield one empty string, hence the skip
		// below. Since steps are split on spaces, type:TEXT cannot hold a space.
		for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
			if (step.isEmpty()) continue;
			act(step);
			print(step);
		}
	}

	private void open(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		screens.push(Robolectric.buildActivity(cls, intent).setup().get());
		settle(300);
	}

	/**
	 * The do-while idles at least once even for a short span, and each pass sleeps 50 ms so
	 * background threads can post their results; 300 ms gives about six passes.
	 */
	private void settle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		Intent next;
		// getNextStartedActivity consumes each recorded intent, and open settles again,
		// recursively. After a push the loop reads the new top screen, so intents still queued on
		// the screen below are not opened.
		while ((next = shadowOf(screens.peek()).getNextStartedActivity()) != null) {
			if (next.getComponent() != null) open(next);
			else System.out.println("=> intent " + next.getAction() + " " + next.getData());
		}
		while (screens.size() > 1 && screens.peek().isFinishing()) screens.pop();
	}

	/**
	 * arg is the text after the first colon, so click:btEnter gives btEnter; for back and wait
	 * indexOf gives -1 and arg is the whole step, unused.
	 */
	private void act(String step) throws Exception {
		Activity a = screens.peek();
		String arg = step.substring(step.indexOf(':') + 1);
		// The dialog is read before the step acts, and it counts as open only while it still
		// shows, because the latest dialog may already have been dismissed.
		Dialog d = ShadowDialog.getLatestDialog();
		boolean dialog = d != null && d.isShowing();
		if (step.startsWith("click:")) view(a, arg).performClick();
		else if (step.startsWith("long:")) view(a, arg).performLongClick();
		else if (step.startsWith("type:")) ((EditText) view(a, "searchText")).setText(arg);
		else if (step.startsWith("button:")) {
			// Every button whose label equals WORD exactly is clicked, so case and language must
			// match the label.
			for (int which : BUTTONS) {
				Button b = ((AlertDialog) d).getButton(which);
				if (b != null && b.getText().toString().equals(arg)) b.performClick();
			}
		} else if (step.startsWith("item:")) {
			// The list of a showing dialog takes precedence over searchResult; N is passed as both
			// position and row id, with no row view.
			if (dialog) shadowOf((AlertDialog) d).clickOnItem(Integer.parseInt(arg));
			else {
				ListView list = (ListView) view(a, "searchResult");
				int n = Integer.parseInt(arg);
				list.performItemClick(null, n, n);
			}
		} else if (step.equals("back")) {
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		// A wait step acts on nothing and only settles for 3 s so network answers can arrive; an
		// unknown step likewise just settles for 300 ms.
		settle(step.equals("wait") ? 3000 : 300);
	}

	private View view(Activity a, String id) {
		return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	private void print(String step) {
		Activity a = screens.peek();
		System.out.println("---- after " + step + ": " + a.getClass().getSimpleName());
		walk(a.getWindow().getDecorView(), "");
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof AlertDialog && d.isShowing()) {
			AlertDialog ad = (AlertDialog) d;
			System.out.println("[dialog] " + text(shadowOf(ad).getTitle()) + " | " + text(shadowOf(ad).getMessage()));
			if (ad.getListView() != null)
				for (int i = 0; i < ad.getListView().getCount(); i++) System.out.println("  item " + i + ": " + ad.getListView().getItemAtPosition(i));
			for (int which : BUTTONS) {
				Button b = ad.getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE) System.out.println("  [" + b.getText() + "]");
			}
		}
		if (shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size() > toasts) {
			toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static String text(CharSequence s) {
		return s == null ? "" : s.toString();
	}

	private void walk(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		// Only ids whose top byte is 0x7f, the app's own resources, are named, so 0x7f0a0012 >>>
		// 24 gives 0x7f. Framework ids and views without an id print no name.
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + (v instanceof Button ? "[" : "") + ((TextView) v).getText().toString().replace('\n', ' ')
				+ (v instanceof Button ? "]" : "") + (v.isEnabled() ? "" : " (disabled)") + (id.isEmpty() ? "" : "  #" + id));
		else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate())
			System.out.println(indent + "progress " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax() + "  #" + id);
		else if (v instanceof ProgressBar)
			System.out.println(indent + "(loading…)  #" + id);
		else if (v instanceof WebView)
			System.out.println(indent + "page " + shadowOf((WebView) v).getLastLoadedUrl() + "  #" + id);
		else if (v instanceof AdapterView && !(v instanceof ListView)) {
			// Galleries and other adapter views that are not lists print one line: the selected
			// position, the count and the selected text. Their children are then skipped, while
			// list views fall through and their rows print as children.
			AdapterView<?> g = (AdapterView<?>) v;
			View sel = g.getSelectedView();
			System.out.println(indent + "gallery #" + id + ": item " + g.getSelectedItemPosition() + " of " + g.getCount()
				+ (sel instanceof TextView ? " " + ((TextView) sel).getText() : ""));
			return;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), indent + " ");
	}
}
