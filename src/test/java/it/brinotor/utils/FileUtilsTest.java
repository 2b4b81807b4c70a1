/*
 * Tests for FileUtils' zip extraction and file creation and for BitmapHelper.scaleBitmap. They run
 * with a plain Application, on files in a TemporaryFolder that JUnit deletes after each test.
 */
package it.brinotor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractFileWritesEntriesAndSkipsEscapingOnes() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// Each entry holds its own name as content, so a read shows which entry was written.
			// "../outside.txt" would land in the temporary root, next to dest.
			for (String name : new String[] { "top.txt", "sub/inner.txt", "../outside.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes("UTF-8"));
				out.closeEntry();
			}
		}
		File dest = tmp.newFolder("dest");
		FileUtils.extractFile(new ByteArrayInputStream(zip.toByteArray()), RuntimeEnvironment.getApplication(), dest.getPath());

		assertEquals("top.txt", new String(Files.readAllBytes(new File(dest, "top.txt").toPath()), "UTF-8"));
		assertEquals("sub/inner.txt", new String(Files.readAllBytes(new File(dest, "sub/inner.txt").toPath()), "UTF-8"));
		// The escaping entry must not appear outside dest, while the two entries inside it are
		// written.
		assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
		// This expects true for a file whose parent folder already exists.
		assertTrue("a file in a folder that exists", FileUtils.createFileWithFullPath(new File(dest, "new.txt")));
	}

	@Test
	public void scaleBitmapKeepsTheAspectRatio() throws Exception {
		File png = tmp.newFile("map.png");
		// A blank 800×600 PNG is written with desktop ImageIO, independent of Android's bitmap
		// code.
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", png);

		Bitmap scaled = BitmapHelper.scaleBitmap(png.getPath(), 400);

		assertEquals(400, scaled.getWidth());
		// The height follows the ratio: 600 × 400 / 800 = 300.
		assertEquals(300, scaled.getHeight());
	}
}
