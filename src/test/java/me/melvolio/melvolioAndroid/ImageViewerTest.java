/*
 * Checks the image pager: opening from a plant's gallery at the tapped image, saving to
 * app.imageSavePath, failing cleanly on an image that cannot load, sharing through the share sheet
 * and closing on tap. open() starts the viewer with a gallery array at position 0 and keeps it in
 * viewer for later checks. saved() lists the save folder, treating a missing folder as empty.
 * @Config swaps the share sheet for PlantDetailTest.RecordedShare, whose static shown field the
 * share test reads.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import me.melvolio.melvolioAndroid.imageView.ImagePagerActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The image viewer. */
@Config(shadows = PlantDetailTest.RecordedShare.class, instrumentedPackages = "cn.sharesdk.onekeyshare")
public class ImageViewerTest extends AppTestCase {

	private static final String IMG = "http://127.0.0.1:8765/img/";
	private ImagePagerActivity viewer;

	private ViewPager open(String... gallery) {
		viewer = start(ImagePagerActivity.class, new Intent().putExtra("gallery", gallery).putExtra("position", 0));
		return (ViewPager) viewer.findViewById(R.id.pager);
	}

	private File[] saved() {
		File[] files = new File(app.imageSavePath).listFiles();
		// listFiles returns null when the folder does not exist, as before the first save, so that
		// case counts as no files.
		return files == null ? new File[0] : files;
	}

	@Test public void openedFromAPlantsGalleryItShowsItsImagesAtTheTappedOne() {
		PagePlantDetailActivity page = start(PagePlantDetailActivity.class, new Intent().putExtra("plantId", 1));
		ViewGroup row = (ViewGroup) ((ViewGroup) page.findViewById(R.id.wikiGallery)).getChildAt(0);
		// Block 2 of the first gallery row holds the second image, so the viewer opens at position
		// 1 of two.
		row.findViewById(R.id.wikiDetailGalleryIconBlock2).findViewById(R.id.plantDetailGalleryImageIcon).performClick();
		viewer = follow(assertOpens(nextStarted(page), ImagePagerActivity.class, "position", 1));
		assertArrayEquals(new String[] { IMG + "plants/1/g1.jpg", IMG + "plants/1/g2.jpg" }, viewer.getIntent().getStringArrayExtra("gallery"));
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test public void saveStoresTheImageInThePicturesFolder() {
		open(IMG + "plants/1/g1.jpg").findViewById(R.id.download).performClick();
		waitFor(() -> toast() != null);
		assertEquals("已保存", toast());
		assertEquals(1, saved().length);
		// Saved images get a name ending in .jpeg.
		assertTrue(saved()[0].getName().endsWith(".jpeg"));
	}

	@Test public void anImageThatCannotBeLoadedIsNotSavedOrShared() {
		ViewPager pager = open(IMG + "plants/none.jpg");
		pager.findViewById(R.id.download).performClick();
		waitFor(() -> toast() != null);
		assertEquals("保存失败，请稍后重试", toast());
		// Sharing an image that did not load fails as well, and neither attempt leaves a file
		// behind.
		pager.findViewById(R.id.share).performClick();
		waitFor(() -> "分享失败，请稍后重试".equals(toast()));
		assertEquals("分享失败，请稍后重试", toast());
		assertEquals(0, saved().length);
	}

	@Test public void shareSavesTheImageAndHandsItToTheShareSheet() {
		// shown is static, so it is cleared first; otherwise a share recorded by an earlier test
		// could satisfy the wait.
		PlantDetailTest.RecordedShare.shown = null;
		open(IMG + "plants/2/g1.jpg").findViewById(R.id.share).performClick();
		waitFor(() -> PlantDetailTest.RecordedShare.shown != null);
		assertEquals("多肉美图", PlantDetailTest.RecordedShare.shown.get("title"));
		// Sharing saves the image first, and the path handed to the share sheet is that one saved
		// file.
		assertEquals(saved()[0].getAbsolutePath(), new File((String) PlantDetailTest.RecordedShare.shown.get("imagePath")).getAbsolutePath());
	}

	@Test public void tappingTheImageClosesTheViewer() {
		// Child 0 of the pager is the shown page, and clicking it finishes the viewer.
		View page = open(IMG + "plants/1/g1.jpg").getChildAt(0);
		page.performClick();
		assertTrue(viewer.isFinishing());
	}
}
