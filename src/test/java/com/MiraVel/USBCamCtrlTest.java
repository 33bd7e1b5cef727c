/*
 * Tests the USB camera controller under Robolectric by writing fake JPEG files into a temporary
 * folder and passing them to it as the camera node. Each test opens a node through open, then
 * exercises single frames, pause and resume, the callback capture loop or the byte helpers. Shared
 * static state is reset by stop after every test.
 */
package com.MiraVel;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class USBCamCtrlTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	private File frame;

	/**
	 * Builds a frame filled with 7 that starts with FF D8 and ends with FF D9; a length of at
	 * least 4 keeps both markers intact.
	 */
	private static byte[] jpeg(int length){
		byte[] f = new byte[length];
		Arrays.fill(f, (byte)7);
		f[0] = f[length - 2] = (byte)0xff;
		f[1] = (byte)0xd8;
		f[length - 1] = (byte)0xd9;
		return f;
	}

	private boolean open(String name, byte[] content) throws Exception {
		frame = new File(dir.getRoot(), name);
		if(content != null)
			Files.write(frame.toPath(), content);
		// The node path is passed as ".." followed by the absolute temp path; when content is null
		// no file is written, so init must report false.
		return USBCamCtrl.initUSBCamera(RuntimeEnvironment.getApplication(), ".." + frame.getAbsolutePath(), 640, 480);
	}

	@After
	public void stop(){
		// USBCamCtrl is static, so clearing its callback and stopping capture keeps one test from
		// feeding another.
		USBCamCtrl.usbCamCtrlInterface = null;
		USBCamCtrl.stopFramesCapture();
	}

	@Test
	public void initOpensTheNodesFileAndRefusesAMissingNode() throws Exception {
		assertTrue(open("frame.jpg", jpeg(24)));
		assertFalse(open("missing", null));
	}

	@Test
	public void singleFrameNeedsJpegMarkersEighteenBytesAndARunningStream() throws Exception {
		open("frame.jpg", jpeg(24));
		byte[] got = USBCamCtrl.getSingleFrame();
		// The frame comes back in a 500000-byte buffer with the 24 file bytes at its start, so
		// only that prefix is compared.
		assertEquals(500000, got.length);
		assertArrayEquals(jpeg(24), Arrays.copyOf(got, 24));
		byte[] badEnd = jpeg(24);
		// Zeroing the last byte removes the FF D9 end marker.
		badEnd[23] = 0;
		Files.write(frame.toPath(), badEnd);
		assertNull(USBCamCtrl.getSingleFrame());
		// Seventeen bytes fall below the eighteen-byte minimum, so null comes back even with valid
		// markers.
		Files.write(frame.toPath(), jpeg(17));
		assertNull(USBCamCtrl.getSingleFrame());
		Files.write(frame.toPath(), jpeg(24));
		USBCamCtrl.stopFramesCapture();
		assertNull(USBCamCtrl.getSingleFrame());
	}

	@Test
	public void pausedStreamGivesNoFrameUntilResumed() throws Exception {
		open("frame.jpg", jpeg(24));
		USBCamCtrl.pauseFramesCapture();
		assertNull(USBCamCtrl.getSingleFrame());
		USBCamCtrl.resumeFramesCapture();
		assertNotNull(USBCamCtrl.getSingleFrame());
	}

	@Test
	public void captureLoopDeliversFramesUntilStopped() throws Exception {
		LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
		USBCamCtrl.usbCamCtrlInterface = frames::add;
		open("frame.jpg", jpeg(24));
		USBCamCtrl.startFramesCaptrueLoop();
		for(int i = 0; i < 2; i++)
			assertArrayEquals(jpeg(24), Arrays.copyOf(frames.poll(5, TimeUnit.SECONDS), 24));
		USBCamCtrl.stopFramesCapture();
		// The first sleep lets any frame already in flight arrive before clearing; the second
		// shows that nothing more arrives after stop.
		Thread.sleep(200);
		frames.clear();
		Thread.sleep(200);
		assertTrue(frames.isEmpty());
	}

	@Test
	public void bmpToFilpReversesThePaddedRows(){
		// Three 24-bit rows two pixels wide take 6 bytes each, padded to 8, after the 54-byte
		// header; offsets 10, 18, 22 and 28 hold data offset, width, height and bit count.
		byte[] bmp = new byte[54 + 3 * 8], flipped = bmp.clone();
		bmp[10] = flipped[10] = 54;
		bmp[18] = flipped[18] = 2;
		bmp[22] = flipped[22] = 3;
		bmp[28] = flipped[28] = 24;
		for(int row = 0; row < 3; row++){
			Arrays.fill(bmp, 54 + row * 8, 62 + row * 8, (byte)(row + 1));
			Arrays.fill(flipped, 54 + (2 - row) * 8, 62 + (2 - row) * 8, (byte)(row + 1));
		}
		USBCamCtrl.bmpToFilp(bmp, 0, 0);
		assertArrayEquals(flipped, bmp);
	}

	@Test
	public void byteArrayToIntReadsBigEndianUnsignedBytesAtTheOffset(){
		// Bytes 0,0,1,2 from offset 1 give 1*256+2 = 258.
		assertEquals(258, USBCamCtrl.byteArrayToInt(new byte[]{9, 0, 0, 1, 2}, 1));
		// 0x80 reads as 128, not -128, so bytes are taken as unsigned.
		assertEquals(128, USBCamCtrl.byteArrayToInt(new byte[]{0, 0, 0, (byte)0x80}, 0));
	}
}
