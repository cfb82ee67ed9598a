package com.garrato.ui;

import static com.garrato.ui.CouponTabTest.SHENZHEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.garrato.AppTest;
import com.garrato.R;
import com.google.gson.JsonObject;
import com.rallefen.framework.app.ImageLoader.CachedImageLoader;
import com.rallefen.framework.app.ImageLoader.FileCache;
import com.rallefen.framework.app.ImageLoader.ImageLoader;
import com.rallefen.framework.app.ImageLoader.MemoryCache;
import com.rallefen.framework.widget.FlingView;

/** Job 21: pictures in the merchant grid, the coupon list and the coupon detail, through the image loader and its file cache. */
public class PictureTest extends AppTest {

	private static final String FILES = "http://localhost/files";

	/** The colour an image view shows as "#rrggbb", or "" when it shows no downloaded picture. */
	private static String colour(View view, int id) {
		Drawable d = ((ImageView) (id == 0 ? view : view.findViewById(id))).getDrawable();
		if (!(d instanceof BitmapDrawable) || shadowOf(d).getCreatedFromResId() != -1) {
			return "";
		}
		return String.format("#%06x", ((BitmapDrawable) d).getBitmap().getPixel(1, 1) & 0xffffff);
	}

	private static boolean cached(String endDate, String path) {
		return new FileCache(RuntimeEnvironment.getApplication()).getFile(endDate, FILES + path).exists();
	}

	private static View page(CouponDetailActivity detail) {
		return ((FlingView) detail.findViewById(R.id.viewflow)).getSelectedView();
	}

	@Test
	public void picturesComeThroughTheLoaderAndItsFileCache() throws Exception {
		CouponTabTest.storeCity(SHENZHEN);
		ActivityController<CouponActivity> tab = CouponTabTest.couponTab(3);
		GridView grid = tab.get().findViewById(R.id.coupon_customer_electronic);
		waitFor("the logos", () -> grid.getChildCount() == 3 && colour(grid.getChildAt(0), 0).equals("#c0392b")
				&& colour(grid.getChildAt(1), 0).equals("#2980b9"));
		assertTrue(cached(null, "/img/m001-logo.png"));
		ListView list = CouponTabTest.openMerchant(tab, 0, 2);
		waitFor("the thumbnails", () -> colour(list.getChildAt(0), R.id.list_item_image).equals("#f39c12")
				&& colour(list.getChildAt(1), R.id.list_item_image).equals("#2ecc71"));
		assertTrue(cached("2030-12-31 00:00:00", "/img/c001-thumb.png"));
		assertTrue(cached("9999-12-31 00:00:00", "/img/c002-thumb.png"));
		CouponDetailActivity detail = CouponDetailTest.openDetail(list, 0);
		waitFor("the big picture", () -> colour(page(detail), R.id.gallery_image).equals("#e67e22"));
		assertTrue(cached("2030-12-31 00:00:00", "/img/c001-source.png"));

		// the server's pictures are gone and the memory is cleared: a new tab shows them from the file cache
		JsonObject data = sample();
		data.remove("files");
		serve(data);
		ImageLoader.instance(RuntimeEnvironment.getApplication()).clearMemoryCache();
		tab = CouponTabTest.couponTab(3);
		GridView grid2 = tab.get().findViewById(R.id.coupon_customer_electronic);
		waitFor("the logos from the file cache",
				() -> grid2.getChildCount() == 3 && colour(grid2.getChildAt(0), 0).equals("#c0392b"));
		ListView list2 = CouponTabTest.openMerchant(tab, 0, 2);
		waitFor("the thumbnails from the file cache",
				() -> colour(list2.getChildAt(0), R.id.list_item_image).equals("#f39c12"));
		CouponDetailActivity again = CouponDetailTest.openDetail(list2, 0);
		assertEquals("#e67e22", colour(page(again), R.id.gallery_image));
		// a picture neither cached nor on the server: the default picture
		again.findViewById(R.id.gallerynext).performClick();
		ImageView big = page(again).findViewById(R.id.gallery_image);
		waitFor("the default picture",
				() -> shadowOf(big.getDrawable()).getCreatedFromResId() == R.drawable.image_source_detail_default);
	}

	/** The memory cache counts out the pictures it drops: after two big ones, as many small ones are kept as fit. */
	@Test
	public void theMemoryCacheKeepsWhatFits() {
		MemoryCache cache = new MemoryCache(3 * 400, 100); // three 10 x 10 pictures
		cache.put("big1", Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888));
		cache.put("big2", Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 4; i++)
			cache.put("small" + i, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		assertNotNull(cache.get("small2"));
	}

	/** An expired day's folder goes, also when its name has a one-digit month and day. */
	@Test
	public void expiredPicturesGo() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File old = new FileCache(app).getFile("2012-1-5 00:00:00", FILES + "/img/c001-thumb.png");
		assertTrue(old.createNewFile());
		ImageLoader.instance(app).deleteOverdueFileCache(null);
		assertFalse(old.exists());
	}

	private static long openFiles() throws Exception {
		try (Stream<?> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.count();
		}
	}

	/** Decoding a cached picture leaves no file open. */
	@Test
	public void decodingLeavesNoFileOpen() throws Exception {
		ImageLoader images = ImageLoader.instance(RuntimeEnvironment.getApplication());
		String url = FILES + "/img/c001-thumb.png";
		assertTrue(images.downLoadImage(null, url, 176, 176));
		long open = openFiles();
		for (int i = 0; i < 100; i++)
			assertNotNull(images.getBitmapFromLocal(null, url, 176, 176));
		assertTrue(openFiles() - open < 50);
	}

	/** A picture asked for small and then big is given big, and a big one shown is taken from the big loader's memory. */
	@Test
	public void eachSizeOfAPictureIsKeptApart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String url = FILES + "/img/c001-source.png"; // 176 x 176
		Map<String, Bitmap> got = new ConcurrentHashMap<String, Bitmap>();
		CachedImageLoader loader = new CachedImageLoader(app, 0, 0);
		loader.getBitmap(null, url, 192, 128, "small", (u, bmp) -> got.put("small", bmp));
		waitFor("the small picture", () -> got.containsKey("small"));
		loader.getBitmap(null, url, 0, 0, "big", (u, bmp) -> got.put("big", bmp));
		waitFor("the big picture", () -> got.containsKey("big"));
		assertEquals(176, got.get("big").getWidth());

		got.clear();
		ImageLoader images = ImageLoader.instance(app);
		images.displaySmallImage(0, null, null, url, 0, "small", (u, bmp) -> got.put("small", bmp));
		waitFor("the small picture", () -> got.containsKey("small"));
		images.displayBigImage(0, new ImageView(app), null, url, 0, "big", (u, bmp) -> got.put("big", bmp));
		waitFor("the big picture", () -> got.containsKey("big"));
		ImageView again = new ImageView(app);
		images.displayBigImage(0, again, null, url, 0, "big", null);
		assertEquals(176, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());
	}

	/** Web loads go on after listeners that fail, one for each web thread. */
	@Test
	public void failingListenersLeaveTheWebLoadsGoing() throws Exception {
		ImageLoader images = ImageLoader.instance(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 3; i++)
			images.displaySmallImage(0, null, null, FILES + "/img/none" + i + ".png", 0, "fails", (u, bmp) -> {
				throw new IllegalStateException(u);
			});
		Map<String, Bitmap> got = new ConcurrentHashMap<String, Bitmap>();
		images.displaySmallImage(0, null, null, FILES + "/img/m001-logo.png", 0, "logo", (u, bmp) -> got.put(u, bmp));
		waitFor("the logo", () -> got.size() == 1);
	}
}
