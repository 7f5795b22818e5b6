/*
 * Tests reach the route planner through the launcher with planner() and drive it through its
 * views. They wait with waitFor only where an answer comes back from the server thread. State
 * chooses where a route comes from: noOfflineCopy deletes the package zip so that the server
 * answers; stopServer leaves the zip, or else an answer kept from an earlier search; emptying the
 * cache's tmp folder removes those kept answers. Gallery state reads as "line position:station
 * name", so "0:荃灣" is the first line with 荃灣 shown.
 */
package info.britenix.hkmtr4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 10 and 12 to 15: the route planner, entered from the launcher. */
public class PlannerTest extends AppTestBase {
	static String text(briteNixMetro p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	/** The line shown in a line gallery and the station shown in its station gallery. */
	static String at(briteNixMetro p, boolean ori) {
		Gallery sta = p.findViewById(ori ? R.id.oriSta : R.id.desSta);
		return ((Gallery) p.findViewById(ori ? R.id.oriLine : R.id.desLine)).getSelectedItemPosition() + ":"
			+ ((TextView) sta.getSelectedView()).getText();
	}

	/**
	 * The first search result is always clicked, so the search text must bring the wanted station
	 * to the top; idle lets the galleries move to it.
	 */
	static void pick(briteNixMetro p, boolean ori, String search) {
		p.findViewById(ori ? R.id.oriSearch : R.id.desSearch).performClick();
		((EditText) p.findViewById(R.id.searchText)).setText(search);
		((ListView) p.findViewById(R.id.searchResult)).performItemClick(null, 0, 0);
		idle();
	}

	static void back(briteNixMetro p) {
		// onKeyDown is called directly rather than dispatched, so only the activity's own key
		// handler is exercised.
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static boolean shown(briteNixMetro p, int id) {
		// isShown is true only if the view and every ancestor are visible, so a view inside a
		// hidden screen counts as not shown.
		return p.findViewById(id).isShown();
	}

	static int art(View v) {
		// Artwork is compared by the resource id that Robolectric records for the drawable a
		// view's background was created from.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	static void noOfflineCopy(briteNixMetro p) {
		// Only the zip is deleted; files already unpacked from it stay in place.
		new File(p.getFilesDir(), "hk/hk_tc.zip").delete();
	}

	@Test
	public void galleriesShowPackageLinesAndStations() {
		briteNixMetro p = planner();
		Gallery lines = p.findViewById(R.id.oriLine);
		// Five lines, as in the bundled package; the origin starts on the first line and the
		// destination on the second.
		assertEquals(5, lines.getCount());
		assertNotNull(((android.widget.ImageView) lines.getSelectedView()).getDrawable());
		assertEquals("0:荃灣", at(p, true));
		assertEquals("1:堅尼地城", at(p, false));
		assertEquals(R.drawable.station, art(p.findViewById(R.id.oriSta)));
	}

	@Test
	public void findRouteShowsServerAnswer() {
		briteNixMetro p = planner();
		noOfflineCopy(p);
		p.findViewById(R.id.btFind).performClick();
		assertTrue(shown(p, R.id.pbLoading));
		waitFor(() -> shown(p, R.id.scrRes));
		assertFalse(shown(p, R.id.pbLoading));
		// The default route from 荃灣 to 堅尼地城 rides 16 stations of the first line, changes at 中環 and
		// rides four more: 20 stations and one interchange.
		assertEquals(p.getString(R.string.msgSummaryPfx) + " 20 " + p.getString(R.string.msgSummarySfx) + " "
			+ p.getString(R.string.msgInterchangePfx) + " 1 " + p.getString(R.string.msgInterchangeSfx), text(p, R.id.txSummary));
		// 15 hops of 2 minutes to 中環, a 4-minute change, then 4 hops of 2 minutes: 42.
		assertEquals("42分鐘", text(p, R.id.txTime));
		// The later of the two lines' first trains, 06:02 against 06:00, and the earlier of their
		// last trains, 00:30 against 01:00.
		assertEquals("06:02 / 00:30", text(p, R.id.txFirstLast));
		// These are the server's single-journey fares: 4.0 + 0.6 × 19 = 15.4, rounded up to 15.5
		// and plus 0.5 gives 16.0, and half of that is 8.0.
		assertEquals("成人 $16.0 優惠 $8.0", text(p, R.id.txFare));
		assertEquals(Color.YELLOW, ((TextView) p.findViewById(R.id.txTime)).getCurrentTextColor());
		TableLayout tb = p.findViewById(R.id.tbRoute);
		// In the summary view the change is the middle of three rows and names the line changed
		// to.
		assertEquals(3, tb.getChildCount());
		assertEquals(R.drawable.dr_l_28, art(((TableRow) tb.getChildAt(0)).getChildAt(0)));
		assertEquals(p.getString(R.string.msgTransfer) + " 港島綫", ((TextView) ((TableRow) tb.getChildAt(1)).getChildAt(2)).getText());
		p.findViewById(R.id.btSwView).performClick();
		// The station view has one row per station, 20 in all; a second click returns to the
		// summary.
		assertEquals(20, tb.getChildCount());
		assertEquals(R.drawable.bt_station_down, art(p.findViewById(R.id.btSwView)));
		p.findViewById(R.id.btSwView).performClick();
		assertEquals(3, tb.getChildCount());
		tb.getChildAt(1).performClick();
		// Tapping the change row opens the page of the interchange station, 116.
		assertEquals("116", shadowOf(p).getNextStartedActivity().getStringExtra("staid"));
	}

	@Test
	public void offlineCopyThenCacheWithoutServer() {
		briteNixMetro p = planner();
		stopServer();
		// With the server down, the package zip answers at once, with no wait.
		p.findViewById(R.id.btFind).performClick();
		assertTrue(shown(p, R.id.scrRes));
		assertEquals("42分鐘", text(p, R.id.txTime));
		back(p);
		noOfflineCopy(p);
		assertFalse(shown(p, R.id.scrRes));
		// With neither server nor zip, the same route is still answered, from what the first
		// search kept.
		p.findViewById(R.id.btFind).performClick();
		assertTrue(shown(p, R.id.scrRes));
		assertEquals("42分鐘", text(p, R.id.txTime));
	}

	@Test
	public void routeErrors() throws Exception {
		briteNixMetro p = planner();
		// The destination becomes the origin's own station, which the planner refuses at once.
		pick(p, false, "Tsuen Wan");
		p.findViewById(R.id.btFind).performClick();
		assertEquals(p.getString(R.string.errSameSta), message());
		// 元朗 is on the light-rail line, which shares no station with the others. The planner
		// reports no route at once, and the server's answer then shows the same message in a
		// second dialog.
		pick(p, false, "Yuen Long");
		p.findViewById(R.id.btFind).performClick();
		assertEquals(p.getString(R.string.errNoRoute), message());
		int dialogs = ShadowDialog.getShownDialogs().size();
		waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs); // the server's answer: no route either
		assertEquals(p.getString(R.string.errNoRoute), message());
		assertFalse(shown(p, R.id.scrRes));
		stopServer();
		noOfflineCopy(p);
		// A new destination, with neither server nor zip, fails with no connection.
		pick(p, false, "Tai Wo Hau");
		p.findViewById(R.id.btFind).performClick();
		waitFor(() -> p.getString(R.string.errNoConnection).equals(message()));
		assertFalse(shown(p, R.id.scrRes));
		// A cut-off kept answer, named after origin 101 and destination 102, must count as no
		// answer and leave the find button usable.
		Files.write(new File(p.getCacheDir(), "tmp/sta_101_102_0.xml").toPath(), "<route><summary>".getBytes()); // a cut-off answer
		int shownBefore = ShadowDialog.getShownDialogs().size();
		p.findViewById(R.id.btFind).performClick();
		waitFor(() -> ShadowDialog.getShownDialogs().size() > shownBefore);
		assertEquals(p.getString(R.string.errNoConnection), message());
		assertTrue(p.findViewById(R.id.btFind).isEnabled());
	}

	@Test
	public void loadingCancelsByTapAndByBack() throws Exception {
		briteNixMetro p = planner();
		noOfflineCopy(p);
		p.findViewById(R.id.btFind).performClick();
		// Tapping the spinner cancels the request and re-enables the button.
		p.findViewById(R.id.pbLoading).performClick();
		assertFalse(shown(p, R.id.pbLoading));
		assertTrue(p.findViewById(R.id.btFind).isEnabled());
		pick(p, false, "Jordan");
		p.findViewById(R.id.btFind).performClick();
		back(p);
		// The real-time sleep gives a cancelled request time to return, and idle delivers anything
		// it posted; that must not show a result.
		Thread.sleep(1000);
		idle();
		assertFalse(shown(p, R.id.scrRes));
		assertTrue(shown(p, R.id.scrSel));
	}

	@Test
	public void criteriaGoIntoQueryOfflineCopyAndHighlight() throws Exception {
		briteNixMetro p = planner();
		pick(p, true, "Yau Ma Tei");
		pick(p, false, "North Point");
		p.findViewById(R.id.btCriteria).performClick();
		assertEquals(4, dialog().getListView().getCount());
		shadowOf(dialog()).clickOnItem(2);
		assertEquals(R.drawable.c2, art(p.findViewById(R.id.btCriteria)));
		stopServer();
		p.findViewById(R.id.btFind).performClick();
		// Item 2 changes the route. The quickest path from 油麻地 changes at 金鐘, where first trains
		// are 06:02 and 06:00. This one goes by the third line and changes at 油塘, where the lines
		// start at 05:55 and 05:45 and end at 00:45 and 00:50.
		assertEquals("05:55 / 00:45", text(p, R.id.txFirstLast));
		assertEquals(Color.YELLOW, ((TextView) p.findViewById(R.id.txFirstLast)).getCurrentTextColor());
		back(p);
		startServer();
		noOfflineCopy(p);
		// Kept answers are removed too, so the restarted server must get the criterion and give
		// the same times.
		for (File f : new File(p.getCacheDir(), "tmp").listFiles()) f.delete();
		p.findViewById(R.id.btFind).performClick();
		waitFor(() -> shown(p, R.id.scrRes));
		assertEquals("05:55 / 00:45", text(p, R.id.txFirstLast));
	}

	@Test
	public void swapExchangesOriginAndDestination() {
		briteNixMetro p = planner();
		pick(p, true, "Kwun Tong");
		// 觀塘 is on the third line, position 2, and after the swap the origin holds the old
		// destination.
		p.findViewById(R.id.btSwap).performClick();
		idle();
		assertEquals("1:堅尼地城", at(p, true));
		assertEquals("2:觀塘", at(p, false));
	}

	@Test
	public void routeMapShowsRouteAndActsOnLinks() {
		briteNixMetro p = planner();
		noOfflineCopy(p);
		p.findViewById(R.id.btFind).performClick();
		waitFor(() -> shown(p, R.id.scrRes));
		p.findViewById(R.id.btRouteMap).performClick();
		WebView map = p.findViewById(R.id.routeMap);
		// The map comes from the unpacked assets. After # it carries the route's station ids in
		// travel order, with the interchange, 116, marked by a minus.
		assertTrue(shadowOf(map).getLastLoadedUrl().endsWith("/hk/assets/route_map_v4.htm#101,102,103,104,105,106,107,108,109,110,111,112,113,114,115,-116,204,203,202,201"));
		WebViewClient links = shadowOf(map).getWebViewClient();
		// The page's links are relative, so they arrive resolved against the assets folder, and
		// the test hands them to the client the same way.
		String base = "file://" + p.getFilesDir() + "/hk/assets/";
		// selectOri and selectDes set the origin to 觀塘 (312) and the destination to 鰂魚涌 (502).
		links.shouldOverrideUrlLoading(map, base + "selectOri-312");
		links.shouldOverrideUrlLoading(map, base + "selectDes-502");
		idle();
		assertEquals("2:觀塘", at(p, true));
		assertEquals("3:鰂魚涌", at(p, false));
		// switchFav reports in a dialog, and stationInfo opens the page for the id after the dash.
		links.shouldOverrideUrlLoading(map, base + "switchFav-101");
		assertEquals(p.getString(R.string.msgFavAdded), message());
		links.shouldOverrideUrlLoading(map, base + "stationInfo-305");
		assertEquals("305", shadowOf(p).getNextStartedActivity().getStringExtra("staid"));
		// Each press of btSWMap switches between the light-rail map and the main map.
		p.findViewById(R.id.btSWMap).performClick();
		assertTrue(shadowOf(map).getLastLoadedUrl().contains("/lr_route_map_v4.htm#"));
		p.findViewById(R.id.btSWMap).performClick();
		assertTrue(shadowOf(map).getLastLoadedUrl().contains("/route_map_v4.htm#"));
		// GO closes the map and returns to selection with the stations picked on the map; back
		// below closes it too.
		links.shouldOverrideUrlLoading(map, base + "GO");
		assertFalse(shown(p, R.id.scrMap));
		assertEquals("觀塘", text(p, R.id.oriText));
		assertEquals("鰂魚涌", text(p, R.id.desText));
		p.findViewById(R.id.btRouteMap).performClick();
		back(p);
		assertFalse(shown(p, R.id.scrMap));
	}

	@Test
	public void nearestStationFromFixes() {
		briteNixMetro p = planner();
		ShadowLocationManager lm = shadowOf((LocationManager) p.getSystemService(Context.LOCATION_SERVICE));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		// This network location lies beside 觀塘 at 22.3122, 114.2263, so 觀塘 becomes the origin.
		fix.setLatitude(22.3120);
		fix.setLongitude(114.2260);
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		p.findViewById(R.id.btNear).performClick();
		idle();
		assertEquals("2:觀塘", at(p, true));
		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(22.4450);
		gps.setLongitude(114.0340);
		// With no network location the GPS one is used; it lies beside 元朗, on the fifth line,
		// position 4.
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		p.findViewById(R.id.btNearDes).performClick();
		idle();
		assertEquals("4:元朗", at(p, false));
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		// With no location and GPS off, the planner reports an error. With GPS on, a toast says it
		// is waiting, and the next location delivered brings a second toast.
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		p.findViewById(R.id.btNear).performClick();
		assertEquals(p.getString(R.string.errNoGPS), message());
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		p.findViewById(R.id.btNear).performClick();
		assertEquals(p.getString(R.string.msgGPSUpdating), ShadowToast.getTextOfLatestToast());
		lm.simulateLocation(gps);
		idle();
		assertEquals(p.getString(R.string.msgGPSUpdated), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouritesAddPickAndRemove() {
		briteNixMetro p = planner();
		p.findViewById(R.id.btFav).performClick();
		assertEquals(p.getString(R.string.msgFavEmpty), message());
		// A long click on a favourite button toggles the station shown on that side. The list is
		// stored in preferences as ids separated by spaces, here 201 for 堅尼地城.
		p.findViewById(R.id.btFavDes).performLongClick();
		assertEquals(p.getString(R.string.msgFavAdded), message());
		assertEquals("201", p.getSharedPreferences("briteNixFavhk", 0).getString("Fav", ""));
		p.findViewById(R.id.btFav).performClick();
		assertEquals("堅尼地城 Kennedy Town", dialog().getListView().getItemAtPosition(0));
		shadowOf(dialog()).clickOnItem(0);
		idle();
		assertEquals("1:堅尼地城", at(p, true));
		p.findViewById(R.id.btFav).performLongClick();
		assertEquals(p.getString(R.string.msgFavRemoved), message());
		assertEquals("", p.getSharedPreferences("briteNixFavhk", 0).getString("Fav", "x"));
		p.findViewById(R.id.btFavDes).performLongClick();
		// A second planner reads the same preferences, so adding its origin, 101, appends it after
		// 201.
		briteNixMetro again = planner();
		again.findViewById(R.id.btFav).performLongClick();
		assertEquals("201 101", p.getSharedPreferences("briteNixFavhk", 0).getString("Fav", ""));
	}

	@Test
	public void searchListsFiltersPicksAndCloses() {
		briteNixMetro p = planner();
		p.findViewById(R.id.desSearch).performClick();
		ListView list = p.findViewById(R.id.searchResult);
		assertTrue(shown(p, R.id.searchView));
		// One entry per station on each line, 54 in all, so an interchange appears once for every
		// line it is on.
		assertEquals(54, list.getCount());
		// Position 20 lies past the first line's 16 stations: it is the fifth station of the
		// second line, 中環.
		list.performItemClick(null, 20, 20);
		idle();
		assertFalse(shown(p, R.id.searchView));
		assertEquals("1:中環", at(p, false));
		p.findViewById(R.id.oriSearch).performClick();
		((EditText) p.findViewById(R.id.searchText)).setText("kwun");
		assertEquals(1, list.getCount());
		assertEquals("觀塘 Kwun Tong\n　（觀塘綫）", list.getItemAtPosition(0));
		// The return button and back both close the search view.
		p.findViewById(R.id.btSReturn).performClick();
		assertFalse(shown(p, R.id.searchView));
		p.findViewById(R.id.oriSearch).performClick();
		back(p);
		assertFalse(shown(p, R.id.searchView));
	}

	@Test
	public void firstLastNote() {
		briteNixMetro p = planner();
		p.findViewById(R.id.btFirstLast).performClick();
		assertEquals(p.getString(R.string.msgFirstLastTitle), shadowOf(dialog()).getTitle());
		assertEquals(p.getString(R.string.msgFirstLast), message());
	}
}
