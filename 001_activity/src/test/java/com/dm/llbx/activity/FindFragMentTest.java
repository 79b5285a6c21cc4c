/*
 * Drives the discovery page of EntranceActivity under Robolectric against a local HttpServer. The
 * server answers /find with a fixed JSON, /icon with a bundled PNG and every other path with an
 * empty body, and it logs each request. setUp points DMSDK.SERVER at that server, fills the static
 * column list and marks one package installed, so each test starts from the same state. open
 * launches the activity, and waitFor alternates main-looper idling with sleeps until the results
 * of pool threads have been posted and handled.
 */
package com.dm.llbx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dm.host.EntranceActivity;
import com.dm.llbx.info.ColumnInfo;
import com.dm.llbx.sdk.DMSDK;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FindFragMentTest {
	/**
	 * Each %1$s is filled with DMSDK.SERVER when served, so picture and icon urls point back at
	 * this server's /icon. g0's package is installed in setUp. gamenumber 5 is the expected more
	 * text, and applicationnumber 0 is the case where that label is hidden.
	 */
	private static final String JSON = "{findInfos:[{appId:'f1',appMs:'Find one',appPicUrl:'%1$sicon',"
			+ "showType:'2',photos:'%1$sicon'},{appId:'f2',appMs:'Find two'}],"
			+ "gameMateriainfo:[{appId:'g0',appName:'Installed',appPackage:'com.installed'},"
			+ "{appId:'g1',appName:'Game One',appCategory:'Game',appSize:'12',appMs:'Fun',"
			+ "appIconUrl:'%1$sicon',appUrl:'http://app/g1'},{appId:'g2',appName:'Game Two',"
			+ "appCategory:'Puzzle'},{appId:'g3',appName:'Game Three'}],gamenumber:5,"
			+ "applicationMateriainfo:[{appId:'a1',appName:'App One',appSize:'3'}],applicationnumber:0,"
			+ "readMateriainfo:[{appId:'r1',appName:'Read One'}]}";

	/**
	 * The server thread adds entries while the test thread reads them, hence a copy-on-write list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	/**
	 * Set before open to make /find answer 404, which App.httpGet turns into an exception.
	 */
	private boolean findFails;
	/**
	 * Receives the activity passed to a column's click listener.
	 */
	private Activity clicked;
	private EntranceActivity activity;
	private ViewGroup main;

	@Before
	public void setUp() throws Exception {
		// The path is relative, so it resolves against the working directory, which must be the
		// module folder.
		final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/dm_icon_find_gamecenter.png"));
		// Port 0 lets the system choose a free port, which is read back to build DMSDK.SERVER.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Each request is logged as path?query with the raw query; a request without a query
			// logs "path?null".
			requests.add(path + "?" + exchange.getRequestURI().getQuery());
			byte[] body = path.equals("/icon") ? png
					: path.equals("/find") ? String.format(JSON, DMSDK.SERVER).getBytes("UTF-8") : new byte[0];
			// Only /find is switched to 404 by findFails; icons and reports always get 200.
			exchange.sendResponseHeaders(path.equals("/find") && findFails ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// DMSDK.SERVER is static, so each test rewrites it before a page is opened; the JSON's
		// urls are formatted from it on every /find request.
		DMSDK.SERVER = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Both columns share a listener that records the activity it is given.
		ColumnInfo.ColumnOnclickListener listener = (view, act) -> clicked = act;
		DMSDK.ColumnInfos_Find.clear();
		// The test expects this column with icon id 0 to take no row.
		DMSDK.ColumnInfos_Find.add(new ColumnInfo(0, "Skipped", listener));
		DMSDK.ColumnInfos_Find.add(new ColumnInfo(android.R.drawable.star_on, "My column", listener));
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.installed";
		// Registers com.installed with Robolectric's package manager, so a lookup of g0's package
		// succeeds.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
	}

	@After
	public void tearDown() {
		// DMSDK.SERVER keeps the stopped server's address until the next setUp.
		server.stop(0);
	}

	private void open() {
		activity = Robolectric.setupActivity(EntranceActivity.class);
		main = (ViewGroup) view(activity.getWindow().getDecorView(), "dm_findcenter_lin_main");
		// The page counts as ready once the answer adds children beyond a single column row.
		waitFor(() -> main.getChildCount() > 1);
	}

	/**
	 * Polls up to 200 times, about 10 seconds, idling the main looper each round so posted
	 * messages run. The final assert fails the test on timeout.
	 */
	private static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}

	private View view(View parent, String name) {
		// Ids are looked up by name among the com.dm.host package's resources.
		return parent.findViewById(parent.getResources().getIdentifier(name, "id", "com.dm.host"));
	}

	private String text(View parent, String name) {
		return ((TextView) view(parent, name)).getText().toString();
	}

	private boolean shown(View parent, String name) {
		return view(parent, name).getVisibility() == View.VISIBLE;
	}

	/**
	 * Children of main: index 0 is the column row, 1 and 2 are the find rows, and 3 to 6 are the
	 * four blocks.
	 */
	@Test
	public void pageShowsColumnListAndBlocksAndReportsThem() {
		open();
		View root = activity.getWindow().getDecorView();
		assertEquals("Discover", text(root, "dm_findcenter_tv_title"));
		assertTrue(shown(root, "dm_findcenter_re_top"));
		// the skipped column takes no place: the valid one, 2 find rows, 4 blocks
		assertEquals(7, main.getChildCount());
		assertEquals("My column", text(main.getChildAt(0), "dm_findcenter_item_tv_title"));
		main.getChildAt(0).performClick();
		assertSame(activity, clicked);
		assertEquals("Find one", text(main.getChildAt(1), "dm_findcenter_item_tv_title"));
		assertEquals("Find two", text(main.getChildAt(2), "dm_findcenter_item_tv_title"));
		View game = main.getChildAt(3);
		assertEquals("Games", text(game, "dm_findcenter_tv_classname"));
		assertEquals("5", text(game, "dm_find_shop_tv_more"));
		assertEquals("Game One", text(game, "dm_find_shop_tv_name_one"));
		// Category and size are joined with a middle dot and a trailing MB, so Game and 12 give
		// Game·12MB.
		assertEquals("Game·12MB", text(game, "dm_find_shop_tv_size_one"));
		assertEquals("Fun", text(game, "dm_find_shop_tv_ms_one"));
		// the installed app is left out and the block keeps two of the rest
		assertEquals("Game Two", text(game, "dm_find_shop_tv_name_two"));
		assertEquals("Apps", text(main.getChildAt(4), "dm_findcenter_tv_classname"));
		// The first request is the find load, carrying the device info, including the package, as
		// its query.
		assertTrue(requests.get(0).startsWith("/find?") && requests.get(0).contains("package=com.dm.host"));
		// The shown ids come in block order and then in find-row order; g0 is absent as installed,
		// and g3 is absent because the block holds two rows.
		waitFor(() -> requests.contains("/show?from=2&ids=g1,g2,a1,r1,f1,f2"));
		// Images load last; the game icon and the find row's picture, both from /icon, must become
		// bitmaps.
		waitFor(() -> ((ImageView) view(game, "dm_find_shop_img_icon_one")).getDrawable() instanceof BitmapDrawable
				&& ((ImageView) view(main.getChildAt(1), "dm_findcenter_item_img_more")).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void blockTapOpensItsCenter() {
		open();
		// Blocks 3, 4 and 5 open the game, app and read centers, in that order.
		String[] centers = {"gamecenter", "appcenter", "readcenter"};
		for (int i = 0; i < centers.length; i++) {
			view(main.getChildAt(3 + i), "dm_findcenter_lin_shop").performClick();
			// getNextStartedActivity takes the intent off the queue, so each round sees only its
			// own tap.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(DMSDK.SERVER + centers[i], intent.getDataString());
		}
	}

	@Test
	public void appRowTapOpensAppAndReportsClick() {
		open();
		// Tapping the first game row should open g1's appUrl and send a click report that the
		// server logs.
		view(main.getChildAt(3), "dm_find_shop_re_one").performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://app/g1", intent.getDataString());
		waitFor(() -> requests.contains("/click?from=2&ids=g1"));
	}

	@Test
	public void backButtonLeavesPage() {
		open();
		view(activity.getWindow().getDecorView(), "dm_findcenter_img_back").performClick();
		// The page was added without a back stack entry, so leaving it finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sizeLineShowsWhatIsGiven() {
		open();
		// With no size given, the size line shows only the category: Game Two shows Puzzle.
		assertEquals("Puzzle", text(main.getChildAt(3), "dm_find_shop_tv_size_two"));
		View app = main.getChildAt(4);
		// With no category given, the line shows only the size and MB: 3 gives 3MB.
		assertEquals("3MB", text(app, "dm_find_shop_tv_size_one"));
		// applicationnumber 0 hides the more label, and a block holding one app hides its second
		// row.
		assertFalse(shown(app, "dm_find_shop_tv_more"));
		assertFalse(shown(app, "dm_find_shop_re_two"));
		// The read block's only entry has neither a category nor a size, so its size line is
		// hidden.
		assertFalse(shown(main.getChildAt(5), "dm_find_shop_tv_size_one"));
	}

	@Test
	public void failedLoadShowsFourEmptyBlocks() {
		findFails = true;
		open();
		// One column row plus four empty blocks, and no find rows.
		assertEquals(5, main.getChildCount());
		for (int i = 1; i < 5; i++) {
			assertFalse(shown(main.getChildAt(i), "dm_find_shop_re_one"));
			assertFalse(shown(main.getChildAt(i), "dm_find_shop_tv_more"));
		}
		// Only the failed /find reached the server: with no apps there is no show report and no
		// image load.
		assertEquals(1, requests.size());
	}

	@Test
	public void recreatedViewShowsPageAgain() {
		open();
		FragmentManager manager = activity.getSupportFragmentManager();
		Fragment page = manager.findFragmentById(android.R.id.content);
		// Clearing the columns before reattaching shows that the rebuilt view reads the current
		// list: 2 find rows and 4 blocks make 6.
		DMSDK.ColumnInfos_Find.clear();
		manager.beginTransaction().detach(page).commit();
		manager.executePendingTransactions();
		manager.beginTransaction().attach(page).commit();
		manager.executePendingTransactions();
		// The detached fragment's view is replaced, so main is looked up again in the new view.
		main = (ViewGroup) view(page.getView(), "dm_findcenter_lin_main");
		waitFor(() -> main.getChildCount() > 1);
		assertEquals(6, main.getChildCount());
	}
}
