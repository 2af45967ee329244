/*
 * Drives MainActivity and ShowActivity under Robolectric against a local HTTP server started for
 * each test over a fresh temporary folder. Each test serves only the JPEGs it writes, so every
 * other picture or thumbnail gets a 404. Setup rewrites static fields of StringUtil and
 * MainActivity, which would otherwise carry over between tests in the same JVM. Results that
 * arrive later are polled for with waitFor, which sleeps and drains the main looper between
 * checks. start, show and click build the activities and hand the viewer the intent that a grid
 * click would start.
 */
package com.lanvelix.motorbikegallery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.lanvelix.lib.sm.SlidingMenu;
import com.sun.net.httpserver.HttpServer;

import imageserver.ImageServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs from its start, against the stub image server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	private HttpServer server;
	private File gallery;

	@Before
	public void startImageServer() throws Exception {
		// A new folder per test keeps files served by one test out of the next, and gallery/thumbs
		// matches the URLPATH and THUMBPATH layout.
		File root = Files.createTempDirectory("served").toFile();
		gallery = new File(root, "gallery");
		new File(gallery, "thumbs").mkdirs();
		// Port 0 lets the system pick a free port, which is read back on the next line.
		server = ImageServer.start(root, 0);
		StringUtil.URLPATH = "http://127.0.0.1:" + server.getAddress().getPort() + "/gallery/";
		StringUtil.THUMBPATH = StringUtil.URLPATH + "thumbs/";
		StringUtil.staticCachePath = Environment.getExternalStorageDirectory() + "/mbg cache/";
		// An earlier test may have left Chopper here.
		MainActivity.currentCategory = "Racing"; // as in a new process
	}

	@After
	public void stopImageServer() {
		server.stop(0);
	}

	/** A JPEG of noise, so that a large picture is a large file too. */
	private void serve(String name, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Seeded with the width, so the same size always gives the same picture; noise compresses
		// poorly, which keeps the file large.
		Random random = new Random(width);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, random.nextInt());
		ImageIO.write(image, "jpg", new File(gallery, name + ".jpg"));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 seconds, after which the assertion fails; idling
		// the main looper runs the callbacks posted to it.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static File cached(String url) {
		// The cache file for a url is the cache folder plus getPicLocalUri of that url.
		return new File(StringUtil.staticCachePath + StringUtil.getPicLocalUri(url));
	}

	private static Bitmap shown(View image) {
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
	}

	/**
	 * The picture that the switcher was last given. Robolectric's ViewAnimator shadow keeps its own
	 * displayed child, so the view that ImageSwitcher fills is not the one it then reports.
	 */
	private static Bitmap picture(ShowActivity show) {
		for (int i = 0; i < show.imageSwitcher.getChildCount(); i++)
			if (((ImageView) show.imageSwitcher.getChildAt(i)).getDrawable() != null)
				return shown(show.imageSwitcher.getChildAt(i));
		return null;
	}

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static ShowActivity show(Intent intent) {
		return Robolectric.buildActivity(ShowActivity.class, intent).setup().get();
	}

	/** Clicks grid item position and returns the intent that starts the viewer. */
	private static Intent click(MainActivity main, int position) {
		GridView grid = (GridView) main.findViewById(R.id.grid);
		// The position doubles as the id, and getChildAt needs that cell to be laid out on screen.
		grid.performItemClick(grid.getChildAt(position), position, position);
		// Null when the click started no activity.
		return shadowOf(main).getNextStartedActivity();
	}

	/** The viewer on a served picture, once it is shown. */
	private ShowActivity open(int position) throws Exception {
		// Position 0 serves racing01; the name is built as racing0 plus position + 1, so it
		// matches the gallery's names only for positions below 9.
		serve("racing0" + (position + 1), 640, 480);
		ShowActivity show = show(click(start(), position));
		waitFor(() -> show.findViewById(R.id.pic_progress).getVisibility() == View.GONE);
		return show;
	}

	private static boolean menuItem(ShowActivity show, int id) {
		return show.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	@Test
	public void opensOnRacingWithTheFirstPageOfThumbnails() throws Exception {
		serve("thumbs/racing01", 320, 240);
		MainActivity main = start();
		GridView grid = (GridView) main.findViewById(R.id.grid);

		assertEquals("Racing", main.getTitle());
		// The first page holds preloadNumImage of Racing's 30 names.
		assertEquals(MainActivity.preloadNumImage, grid.getAdapter().getCount());
		assertEquals(30, main.totalImgList.size());
		assertEquals("racing" + MainActivity.preloadNumImage, main.imgList.get(MainActivity.preloadNumImage - 1));
		// The 320x240 thumbnail is expected to be shown at 160 px wide.
		waitFor(() -> cached(StringUtil.THUMBPATH + "racing01.jpg").exists()
				&& shown(grid.getChildAt(0)).getWidth() == 160);
		assertEquals(160, shown(grid.getChildAt(0)).getHeight());
		// racing02 has no thumbnail on the server: nothing is cached and no thumbnail is shown
		assertFalse(cached(StringUtil.THUMBPATH + "racing02.jpg").exists());
		assertNotEquals(160, shown(grid.getChildAt(1)).getWidth());
	}

	/** Flings the grid to its end and returns the loading strip, shown while the next page is added. */
	private static View flingToTheEnd(GridView grid) {
		// A large velocity reaches the end, and the second of idling lets the fling finish so the
		// grid has scrolled to its last row.
		grid.fling(20000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The loading strip is a sibling of the grid, so it is looked up through the grid's
		// parent.
		View loading = ((View) grid.getParent()).findViewById(R.id.text);
		assertEquals(View.VISIBLE, loading.getVisibility());
		return loading;
	}

	@Test
	public void scrollingToTheEndAddsTheNextPage() throws Exception {
		MainActivity main = start();
		GridView grid = (GridView) main.findViewById(R.id.grid);
		View loading = flingToTheEnd(grid);
		waitFor(() -> loading.getVisibility() == View.GONE);
		// One more page brings the grid to all 30 names.
		assertEquals(30, grid.getAdapter().getCount());
		assertEquals(main.totalImgList, main.imgList);
	}

	/** On a short screen a page is 13 of Racing's 30, so the next page comes from the middle. */
	@Test
	@Config(qualifiers = "h240dp")
	public void choosingACategoryWhileAPageIsAddedKeepsTheChosenOne() throws Exception {
		MainActivity main = start();
		GridView grid = (GridView) main.findViewById(R.id.grid);
		View loading = flingToTheEnd(grid);
		// The category changes while the next Racing page is still loading, and that page must not
		// end up in Chopper's list.
		main.onArticleSelected("Chopper");
		waitFor(() -> loading.getVisibility() == View.GONE);
		assertEquals(Arrays.asList("chopper01", "chopper02", "chopper03", "chopper04"), main.imgList);
		assertEquals(4, grid.getAdapter().getCount());
	}

	@Test
	public void homeTogglesTheMenuAndBackOpensItThenLeaves() {
		MainActivity main = start();
		SlidingMenu menu = main.getSlidingMenu();
		// The menu is child 0 and the content child 1, the order setMenu and setContent give them.
		View behind = menu.getChildAt(0);
		View above = menu.getChildAt(1);
		int offset = main.getResources().getDimensionPixelOffset(R.dimen.actionbar_home_width);

		shadowOf(main).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(menu.isBehindShowing());
		assertEquals(View.VISIBLE, behind.getVisibility());
		// Showing puts the content at the travel, the width minus the home-width offset, and the
		// menu at 0.
		assertEquals(menu.getWidth() - offset, above.getLeft());
		assertEquals(0, behind.getLeft());

		shadowOf(main).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(menu.isBehindShowing());
		assertEquals(View.INVISIBLE, behind.getVisibility());
		assertEquals(0, above.getLeft());
		// Hidden, the menu sits at minus the travel times 0.25, so the app is expected to set a
		// scroll scale of 0.25.
		assertEquals((int) (-(menu.getWidth() - offset) * 0.25f), behind.getLeft());

		// With the menu closed, the first back press opens it without finishing; the second, with
		// the menu open, finishes the activity.
		for (int i = 0; i < 2; i++) {
			assertFalse(main.isFinishing());
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(menu.isBehindShowing());
		}
		assertTrue(main.isFinishing());
	}

	@Test
	public void choosingACategorySwitchesTheGrid() {
		MainActivity main = start();
		// The menu is opened first so its list is laid out and getChildAt(1) returns a row.
		main.showBehind();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView categories = (ListView) main.findViewById(android.R.id.list);
		assertEquals("Racing", categories.getItemAtPosition(0));

		// Row 1 is Chopper, and choosing it is also expected to close the menu.
		categories.performItemClick(categories.getChildAt(1), 1, 1);
		assertEquals("Chopper", main.getTitle());
		assertEquals(Arrays.asList("chopper01", "chopper02", "chopper03", "chopper04"), main.imgList);
		assertEquals(4, ((GridView) main.findViewById(R.id.grid)).getAdapter().getCount());
		assertFalse(main.getSlidingMenu().isBehindShowing());
	}

	@Test
	public void gridClickOpensThePictureDownloadedOrCached() throws Exception {
		serve("racing03", 1024, 768);
		MainActivity main = start();
		Intent intent = click(main, 2);
		assertEquals(ShowActivity.class.getName(), intent.getComponent().getClassName());
		// index is the clicked position and totalIndex the size of the full list.
		assertEquals(2, intent.getIntExtra("index", -1));
		assertEquals(30, intent.getIntExtra("totalIndex", -1));
		assertEquals(main.totalImgList, intent.getStringArrayListExtra("imgList"));

		ShowActivity show = show(intent);
		ProgressBar progress = (ProgressBar) show.findViewById(R.id.pic_progress);
		waitFor(() -> progress.getVisibility() == View.GONE);
		// Full progress is reported as 10000.
		assertEquals(10000, progress.getProgress());
		// A 1024x768 noise JPEG is well over 300000 bytes, so this checks that the whole file was
		// cached.
		assertTrue(cached(StringUtil.URLPATH + "racing03.jpg").length() > 300000);
		assertEquals(1024, picture(show).getWidth());

		// A second viewer on the same intent takes the cached picture at once, with no wait and no
		// progress bar.
		ShowActivity again = show(intent);
		assertEquals(1024, again.bigBitmap.getWidth());
		assertEquals(View.GONE, again.findViewById(R.id.pic_progress).getVisibility());

		// racing04 is not on the server: the switcher hides
		ShowActivity missing = show(click(main, 3));
		waitFor(() -> missing.imageSwitcher.getVisibility() == View.GONE);
	}

	private static void fling(ShowActivity show, float fromX, float toX) {
		// All three events share the down time t and lie 30 ms apart on the line y = 200.
		long t = SystemClock.uptimeMillis();
		show.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		show.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		show.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void flingStepsThroughPicturesButNotPastEitherEnd() throws Exception {
		Intent intent = click(start(), 0);
		ShowActivity show = show(intent);
		// A rightward swipe at the first picture does nothing; of the leftward swipes, 100 px does
		// not step and 200 px steps to the next picture.
		fling(show, 100, 300);
		assertEquals(0, show.index);
		fling(show, 300, 200);
		assertEquals(0, show.index);
		fling(show, 300, 100);
		assertEquals(1, show.index);

		// putExtra changes the same intent; 29 is the last of 30.
		ShowActivity last = show(intent.putExtra("index", 29));
		fling(last, 300, 100);
		assertEquals(29, last.index);
		fling(last, 100, 300);
		assertEquals(28, last.index);
	}

	@Test
	public void setAsWallpaper() throws Exception {
		ShowActivity show = open(0);
		// Menu.FIRST sets the wallpaper, which reports Done in a toast.
		assertTrue(menuItem(show, Menu.FIRST));
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf(WallpaperManager.getInstance(show)).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	@Test
	public void hidesAndShowsTheActionBar() throws Exception {
		ShowActivity show = open(0);
		// Menu.FIRST + 1 toggles the action bar; showing it again needs time on the looper before
		// the check.
		assertTrue(menuItem(show, Menu.FIRST + 1));
		assertFalse(show.getSupportActionBar().isShowing());
		menuItem(show, Menu.FIRST + 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(show.getSupportActionBar().isShowing());
	}

	@Test
	public void sharesThePictureOnceDecoded() throws Exception {
		ShowActivity undecoded = show(click(start(), 4)); // racing05 is not on the server
		// Item 0 is share; before the picture is decoded, it only asks the user to wait and starts
		// nothing.
		assertTrue(menuItem(undecoded, 0));
		assertEquals("Please wait...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(undecoded).getNextStartedActivity());

		ShowActivity show = open(0);
		assertTrue(menuItem(show, 0));
		Intent send = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The shared picture is written as sharedcar.jpg.
		assertEquals("sharedcar.jpg", shared.getName());
		assertTrue(shared.length() > 0);
	}

	@Test
	public void homeLeavesTheViewer() throws Exception {
		ShowActivity show = open(0);
		shadowOf(show).clickMenuItem(android.R.id.home);
		assertTrue(show.isFinishing());
	}

	@Test
	public void thumbnailIsA160SquareCropOfAnyShape() throws Exception {
		// Landscape, portrait and both shapes under 160 px all come out as 160 squares, so small
		// pictures are expected to be scaled up.
		for (int[] size : new int[][] { { 640, 480 }, { 480, 640 }, { 100, 60 }, { 60, 100 } }) {
			File file = new File(gallery, "shape.jpg");
			serve("shape", size[0], size[1]);
			// The file is read straight from the served folder, not over HTTP, and each round
			// overwrites the last.
			Bitmap thumbnail = ImageUtil.getSquare160Bitmap(file.getPath());
			assertEquals(160, thumbnail.getWidth());
			assertEquals(160, thumbnail.getHeight());
		}
	}
}
