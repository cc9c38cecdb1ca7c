/*
 * Draws through the VM's natives into a white 4x3 image in slot 0, made new before each test, and
 * reads its twelve pixels back row by row as ARGB ints; one test paints the emulator's screen
 * instead. Ints live at 0x01000000 and 0x02000000, bytes at 0x03000000 and shorts at 0x04000000.
 */
import static org.junit.Assert.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 5: drawing, read back through the client's pixel read-back (0x80000009).
 */
public class DrawTest {
	static final int PIXELS = 0x01000000, IMAGE = 0x02000000, BYTES = 0x03000000, SHORTS = 0x04000000;
	static final int W = -1, R = 0xffff0000, G = 0xff00ff00, B = 0xff0000ff;

	@BeforeClass
	public static void connect() throws Exception {
		Client.connect();
		Client.call(Client.NATIVE_ALLOCATE, 1, 256, 4);
		Client.call(Client.NATIVE_ALLOCATE, 2, 256, 4);
		Client.call(Client.NATIVE_ALLOCATE, 3, 256, 1);
		Client.call(Client.NATIVE_ALLOCATE, 4, 256, 2);
		// the first drawing ends the connect screen
		Client.call(Client.NATIVE_FILL, 0, 0, 1, 1, 0);
	}

	/**
	 * Slot 0: a white 4x3 image, the drawing target.
	 */
	@Before
	public void target() throws Exception {
		Client.call(0x8000000A, 0, 0, 0, 4, 3, 0x400);
		// 0x8000001B with 0 makes slot 0 the target; with -1, as in the first test, it makes the
		// screen the target.
		Client.call(0x8000001B, 0);
	}

	/**
	 * Slot 0's pixels, row by row.
	 */
	static int[] pixels() throws Exception {
		Client.call(0x80000009, 0, 0, PIXELS);
		return Client.read(PIXELS, 12);
	}

	@Test
	public void fillsTheScreenAndImageTargets() throws Exception {
		// A 2x1 red fill at (1, 1) covers row 1, columns 1 and 2, which are indices 5 and 6; the
		// colour is given without alpha yet reads back opaque.
		Client.call(Client.NATIVE_FILL, 1, 1, 2, 1, 0xff0000);
		assertArrayEquals(new int[] {W, W, W, W, W, R, R, W, W, W, W, W}, pixels());
		Client.call(0x8000001B, -1);
		Client.call(Client.NATIVE_FILL, 0, 0, 176, 220, 0x336699);
		// Polls the centre pixel, row 110 and column 88, until the screen has been painted.
		Client.await(() -> Client.screen()[176 * 110 + 88] == 0xff336699);
	}

	@Test
	public void drawsTilesOfAnImageMadeFromAnIntArray() throws Exception {
		Client.poke(IMAGE, R, G, B, W);
		Client.call(0x8000000A, 1, IMAGE, 0, 4, 1, 32);
		Client.call(0x80000006, 1, 2, 1, 2, 0);
		Client.call(0x80000007, 1, 1, 1, 2);
		assertArrayEquals(new int[] {W, W, W, W, W, W, W, W, W, B, W, W}, pixels());
	}

	@Test
	public void readsPixelsIntoAShortArrayAsTheTopFiveBitsOfEachChannel() throws Exception {
		Client.poke(IMAGE, R, G, B, 0xffffff00);
		Client.call(0x8000000A, 1, IMAGE, 0, 4, 1, 32);
		Client.call(0x80000009, 1, 0, SHORTS);
		// Bit 15 is set, then five bits each of red, green and blue: red gives 1 11111 00000
		// 00000, which is 0xfc00, and yellow gives 0xffe0.
		assertArrayEquals(new int[] {(short) 0xfc00, (short) 0x83e0, (short) 0x801f, (short) 0xffe0},
				Client.read(SHORTS, 4));
	}

	@Test
	public void drawsAnImageFromTheCache() throws Exception {
		BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, G);
		image.setRGB(1, 0, B);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		Client.pokeBytes(BYTES, "img\0".getBytes());
		Client.pokeBytes(BYTES + 4, png.toByteArray());
		Client.call(0x80000010, 0, BYTES, BYTES + 4, png.size(), 0);
		Client.call(0x8000000B, 2, 0, BYTES, 0);
		Client.call(0x80000007, 2, 0, 2, 2);
		// The 2x1 PNG drawn at column 2 of the last row fills indices 10 and 11.
		assertArrayEquals(new int[] {W, W, W, W, W, W, W, W, W, W, G, B}, pixels());
	}

	@Test
	public void clipsToTheClipRegisters() throws Exception {
		Client.registers(10, 1, 0, 3, 2);
		Client.call(Client.NATIVE_FILL, 0, 0, 4, 3, 0xff0000);
		// Columns 1 and 2 of rows 0 and 1 turn red, so registers 10 to 13 hold left, top, right
		// and bottom, with right and bottom excluded.
		assertArrayEquals(new int[] {W, R, R, W, W, R, R, W, W, W, W, W}, pixels());
	}

	@Test
	public void repeatsACallWithMovingArguments() throws Exception {
		Client.call(0x80000021, 1, 0, 0, 0, 0x10, 0, Client.NATIVE_FILL);
		Client.call(0x80000022, 0, 2, 1, 1, 0xff0000, 0, 3);
		// Three 1x1 fills along row 2, with x going 0, 1, 2 and colour ff0000, ff0010, ff0020,
		// fill indices 8 to 10.
		assertArrayEquals(new int[] {W, W, W, W, W, W, W, W, R, 0xffff0010, 0xffff0020, W}, pixels());
	}

	@Test
	public void movesOnFromARepeatedRectangleOutsideTheTarget() throws Exception {
		Client.call(0x80000021, 0x40000001, 0, 0, 0, 0, 0, Client.NATIVE_FILL);
		Client.call(0x80000022, 5, 0, 1, 3, 0xff0000, 0, 4);
		assertArrayEquals(new int[] {W, W, R, R, W, W, R, R, W, W, R, R}, pixels());
	}
}
