/*
 * Tests the shop map page: it opens the page with the location client given a position or none,
 * waits for shop markers to be added to the MapView, and checks centring, markers after panning,
 * popups, the seller button and the listing request. Markers are told apart from other map
 * children by their content description, which holds the shop name. After each test the location
 * client is waited out and the queue settled so the page's delayed second fix arrives inside that
 * test.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The shop map, opened as the forum's and the opening ad's "map" ads open it. */
public class ShopMapTest extends AppTestCase {

	private PageShopMapActivity page;
	private MapView map;

	/** Opens the map with the location stand-in at (lat, lon), or with no position when lat is NaN. */
	private void open(double lat, double lon) {
		// With NaN no position is set, so the client has none and the page falls back to its
		// default centre.
		if (!Double.isNaN(lat)) {
			LocationClient.setLocalPosition(lat, lon);
		}
		page = start(PageShopMapActivity.class, new Intent());
		map = (MapView) page.findViewById(R.id.bmapsView);
	}

	/** The shop names of the markers on the map. */
	private List<String> markers() {
		// Only children with a content description count; popups and overlays added as children
		// have none.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < map.getChildCount(); i++) {
			CharSequence d = map.getChildAt(i).getContentDescription();
			if (d != null) {
				names.add(d.toString());
			}
		}
		return names;
	}

	private View marker(String name) {
		for (int i = 0; i < map.getChildCount(); i++) {
			// String.valueOf turns a missing description into "null", so such children never match
			// a shop name; null is returned when no child matches.
			if (name.contentEquals(String.valueOf(map.getChildAt(i).getContentDescription()))) {
				return map.getChildAt(i);
			}
		}
		return null;
	}

	private void openWithShopsAround() {
		// Near two shops, so the wait ends once both markers are on the map.
		open(39.9175, 116.4062);
		waitFor(() -> markers().size() == 2);
	}

	/** The page asks the location client again 3 s after it starts: let that answer come within the test. */
	@After public void letTheSecondFixArrive() {
		// The test cannot end before the page's location client has stopped after its second
		// request.
		waitFor(() -> !page.mLocationClient.isStarted());
		settle();
	}

	private String popupText(int id) {
		return ((TextView) map.findViewById(id)).getText().toString();
	}

	@Test public void itCentresOnTheLocatedPositionAndMarksIt() {
		openWithShopsAround();
		assertEquals("我附近的店铺／大棚", text(page, R.id.pageTitle));
		// Centres are in E6 units: 39.9175 × 1e6 = 39917500.
		assertEquals(39917500, map.getMapCenter().getLatitudeE6());
		assertEquals(116406200, map.getMapCenter().getLongitudeE6());
		// The MyLocationOverlay is the last overlay, so it is drawn above the others.
		assertTrue(map.getOverlays().get(map.getOverlays().size() - 1) instanceof MyLocationOverlay);
	}

	@Test public void withoutAPositionItSaysSoAndShowsTheDefaultCentre() {
		open(Double.NaN, 0);
		waitFor(() -> toast() != null);
		assertEquals("无法获得当前位置", toast());
		// Without a fix the default centre latitude is 39.915, and the markers around it still
		// load.
		assertEquals(39915000, map.getMapCenter().getLatitudeE6());
		waitFor(() -> markers().size() == 2);
		assertEquals(2, markers().size());
	}

	@Test public void shopsNearTheMapCentreAreMarked() {
		openWithShopsAround();
		assertTrue(markers().containsAll(List.of("王府井多肉小铺", "前门多肉大棚")));
		// Copy-on-write so the listener can add from any thread while the test reads.
		List<Thread> drawers = new CopyOnWriteArrayList<Thread>(); // the threads that put markers on the map
		map.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) { drawers.add(Thread.currentThread()); }
			public void onChildViewRemoved(View parent, View child) {}
		});
		// 31.2304 and 121.4737 in E6 units.
		map.getController().animateTo(new GeoPoint(31230400, 121473700)); // the user pans to Shanghai
		waitFor(() -> markers().contains("上海多肉馆"));
		// The two earlier markers stay, and the Shanghai shop is added as a third.
		assertEquals(3, markers().size());
		// Every marker was added on the test's own thread, which is the one Robolectric uses as
		// the UI thread.
		assertEquals(Set.of(Thread.currentThread()), Set.copyOf(drawers)); // the UI thread
	}

	@Test public void aMarkerShowsItsShopsPopup() {
		openWithShopsAround();
		marker("王府井多肉小铺").performClick();
		assertEquals("王府井多肉小铺", popupText(R.id.shopName));
		assertEquals("各类多肉植物、配土和花盆。", popupText(R.id.shopIntro));
		assertEquals("北京市东城区王府井大街1号", popupText(R.id.shopContact));
	}

	@Test public void aTapOnTheMapHidesThePopup() {
		openWithShopsAround();
		marker("前门多肉大棚").performClick();
		map.performClick();
		// A tap on the map removes the popup, so its shop name view is no longer in the map.
		assertNull(map.findViewById(R.id.shopName));
	}

	@Test public void theSellerButtonOpensTheOwnersHome() {
		openWithShopsAround();
		marker("前门多肉大棚").performClick();
		map.findViewById(R.id.shopSellerBtn).performClick();
		// The shop's owner is user 21, whose home page opens.
		assertOpens(nextStarted(page), PageUserHomeActivity.class, "userID", 21);
	}

	@Test public void applyingForAListingOpensTheComposePageToTheAdmin() {
		openWithShopsAround();
		page.findViewById(R.id.mapBottomShopRequest).performClick();
		ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		// The compose page gets userId as the string "21", type sendMsg and the listing request
		// title.
		assertOpens(started.intent, PageAddSomething.class, "userId", "21", "type", "sendMsg", "title", "添加店铺申请");
		// The compose page is started for a result with request code 1.
		assertEquals(1, started.requestCode);
		assertTrue(started.intent.getStringExtra("defaultContent").startsWith("请发送以下内容"));
	}

	@Test public void backClosesTheMap() {
		open(Double.NaN, 0);
		page.findViewById(R.id.btnBack).performClick();
		assertTrue(page.isFinishing());
	}
}
