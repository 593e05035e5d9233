import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of images: modules cut from one atlas, frames placing a module, animations listing
 * frames, and palettes that recolour the atlas.
 */
public class SpriteSheet {
    public static SpriteSheet[] sheets;
    public static Image[] data = new Image[80];
    public static int[] cacheBuffer;

    public int type;
    public int packId;
    public int frame;
    public int palette;
    /** images[palette][module] */
    public Image[][] frames;
    public int[] widths;
    public int[] heights;
    public int[] rects;
    public byte[] frameCounts;

    public void load(String path) {
        // TODO(#3)
    }

    public void release() {
        frames = null;
    }

    public void clear() {
    }

    public int frameCount(int anim) {
        return frameCounts == null || anim >= frameCounts.length ? 1 : frameCounts[anim] & 255;
    }

    public void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx) {
        drawFrame(g, anim, aframe, x, y, flags, hx, 0);
    }

    public void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        // TODO(#3)
    }

    public void drawFlipped(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame, int pal) {
        // TODO(#3)
    }

    public void drawGlyph(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        // TODO(#3)
    }

    public void drawModule(Graphics g, int module, int x, int y, int flags) {
        // TODO(#3)
    }
}
