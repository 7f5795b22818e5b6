/*
 * Opens a station's page from the planner and checks where its content comes from. The package zip
 * is used when it holds both the page and its image; otherwise the app loads the server's page for
 * the station id. stationPage(false) first moves the destination to 元朗, a light-rail station that
 * has no page in the package.
 */
package info.britenix.hkmtr4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 11: a station's page, opened from the route planner. */
public class SmapviewTest extends AppTestBase {
	smapview stationPage(boolean ori) {
		briteNixMetro p = planner();
		if (!ori) PlannerTest.pick(p, false, "Yuen Long");
		p.findViewById(ori ? R.id.btSMap : R.id.btSMapDes).performClick();
		return (smapview) open(shadowOf(p).getNextStartedActivity());
	}

	@Test
	public void showsPackagePageAndOpensMap() {
		smapview s = stationPage(true);
		File page = new File(s.getCacheDir(), "stainfo/sta_101.htm");
		// The page is unpacked into the cache and loaded as a file URL, with its image unpacked
		// beside it.
		assertEquals("file://" + page.getAbsolutePath(), shadowOf((WebView) s.findViewById(R.id.smap)).getLastLoadedUrl());
		assertTrue(new File(s.getCacheDir(), "stainfo/sta_101.png").length() > 0);
		s.findViewById(R.id.btGMap).performClick();
		Intent map = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// A geo intent with 荃灣's coordinates at zoom 17.
		assertEquals("geo:22.3737,114.1178?z=17", map.getDataString());
		// With checkActivities on, Robolectric throws for an intent that no activity resolves, and
		// the app then shows a message naming Google.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		s.findViewById(R.id.btGMap).performClick();
		assertTrue(message().contains("Google"));
	}

	@Test
	public void stationWithoutPackagePageLoadsServerPage() throws Exception {
		smapview s = stationPage(false);
		assertEquals("http://localhost:8471/api/roadmap.asp?v=3&loc=5&staid=606&did=null&lang=tc",
			shadowOf((WebView) s.findViewById(R.id.smap)).getLastLoadedUrl());
		// A zip that holds the page but not its image sends 101 to the server as well.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(s.getFilesDir(), "hk/hk_tc.zip")))) {
			zip.putNextEntry(new ZipEntry("stainfo/sta_101.htm")); // the page without its image
			zip.write("<html></html>".getBytes());
		}
		s = stationPage(true);
		assertEquals("http://localhost:8471/api/roadmap.asp?v=3&loc=5&staid=101&did=null&lang=tc",
			shadowOf((WebView) s.findViewById(R.id.smap)).getLastLoadedUrl());
	}
}
