package info.britenix.hkmtr4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartPreloadsPackageAndAsksForUpdate() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("info.britenix.hkmtr4");
		Activity a = (Activity) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(a.getFilesDir(), "hk/images/line_01.png").exists());
		assertTrue(a.findViewById(R.id.btEnter).isEnabled());
		assertTrue(shadowOf((WebView) a.findViewById(R.id.wbPromo)).getLastLoadedUrl().contains("/promo/?android=1&v=4&lang=tc&city=hk"));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.msgCheckUpdate), shadowOf(d).getMessage());
	}
}
