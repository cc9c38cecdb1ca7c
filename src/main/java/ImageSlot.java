import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image the VM draws with, and how it is cut into tiles.
 */
final class ImageSlot {
	Image image;
	Graphics graphics;
	// the cache id the image is loaded again from after it was thrown out
	byte[] sourceData;
	short[] tileWidths;
	short[] tileX;
	short[] tileY;
	/**
	 * One height for every tile, while each tile has its own width.
	 */
	short tileHeight;
	short tileCount;
	// frame counter at the last draw
	int lastUsed;
}
