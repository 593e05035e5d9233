import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of images: modules cut from one atlas, frames placing a module, animations listing
 * frames, and palettes that recolour the atlas.
 * <p>
 * Resource format, big-endian: u8 palette count P, u8 colour count C, P x C ARGB ints (palette 0
 * holds the atlas colours; palette p paints colour i of palette 0 as its own colour i); u16
 * module count, each u16 x, y, w, h in the atlas; u16 frame count, each u16 module and s16 dx, dy
 * (the module's top-left from the drawing point); u16 animation count, each u8 length and that
 * many u16 frames; int length and the atlas PNG.
 */
public class SpriteSheet {
    public static SpriteSheet[] sheets;
    public static Image[] data = new Image[80];
    /** Scratch ARGB buffer for recolouring a module. */
    public static int[] cacheBuffer;

    public int type;
    public int packId;
    public int frame;
    public int palette;
    /** images[palette][module]; a null entry is rebuilt from the atlas when drawn. */
    public Image[][] frames;
    public int[] widths;
    public int[] heights;
    /** Four per frame: dx, dy, w, h. */
    public int[] rects;
    public byte[] frameCounts;
    /** Colours of each palette. Palettes past the file's count are kept across loads (kits). */
    public int[][] palettes;

    /** Frame ids of each animation. */
    private short[][] anims;
    /** The atlas's own colours, which every palette recolours. */
    private int[] base;
    /** Bit p is set for a palette given by setPalette; loads keep it. */
    private long custom;
    private Image atlas;
    private int[] moduleX;
    private int[] moduleY;
    private int[] frameModules;

    public void load(String path) {
        release();
        try {
            // Any failure is caught and printed. If it happens before the atlas is built, frames
            // stays null and every draw returns without drawing.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            int count = in.readUnsignedByte();
            int colors = in.readUnsignedByte();
            int[][] kept = palettes;
            // The array keeps the larger of the file's count and the previous length, so palettes
            // past the file's count survive.
            palettes = new int[kept != null && kept.length > count ? kept.length : count][];
            for (int p = 0; p < palettes.length; p++) {
                if (p < count) {
                    int[] read = new int[colors];
                    for (int c = 0; c < colors; c++) {
                        read[c] = in.readInt();
                    }
                    // A palette given by setPalette wins over the file's. base is always the
                    // file's palette 0, because pixels are matched against it.
                    palettes[p] = (custom & 1L << p) != 0 ? kept[p] : read;
                    if (p == 0) {
                        base = read;
                    }
                } else {
                    palettes[p] = kept[p];
                }
            }
            count = in.readUnsignedShort();
            moduleX = new int[count];
            moduleY = new int[count];
            widths = new int[count];
            heights = new int[count];
            for (int m = 0; m < count; m++) {
                moduleX[m] = in.readUnsignedShort();
                moduleY[m] = in.readUnsignedShort();
                widths[m] = in.readUnsignedShort();
                heights[m] = in.readUnsignedShort();
            }
            count = in.readUnsignedShort();
            frameModules = new int[count];
            rects = new int[count * 4];
            for (int f = 0; f < count; f++) {
                int m = in.readUnsignedShort();
                frameModules[f] = m;
                // Offsets are signed, and a frame's size is its module's size.
                rects[f * 4] = in.readShort();
                rects[f * 4 + 1] = in.readShort();
                rects[f * 4 + 2] = widths[m];
                rects[f * 4 + 3] = heights[m];
            }
            count = in.readUnsignedShort();
            anims = new short[count][];
            frameCounts = new byte[count];
            for (int a = 0; a < count; a++) {
                int n = in.readUnsignedByte();
                // Counts up to 255 are stored in a byte; frameCount reads them back with & 255.
                frameCounts[a] = (byte) n;
                anims[a] = new short[n];
                for (int i = 0; i < n; i++) {
                    anims[a][i] = in.readShort();
                }
            }
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            in.close();
            atlas = Image.createImage(png, 0, png.length);
            frames = new Image[palettes.length][];
            for (int p = 0; p < palettes.length; p++) {
                // Every module of every non-null palette is built at load, so drawing does not
                // build images later unless they are dropped.
                for (int m = 0; m < widths.length && palettes[p] != null; m++) {
                    image(p, m);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Drops the images and the atlas; the sheet can be loaded again. */
    public void release() {
        frames = null;
        atlas = null;
    }

    /** Drops the images; they are rebuilt from the atlas when drawn. */
    public void clear() {
        if (palettes != null) {
            frames = new Image[palettes.length][];
        }
    }

    /** Sets the colours of palette p, listed as in palette 0, and drops its images. */
    public void setPalette(int p, int[] colors) {
        if (palettes == null || p >= palettes.length) {
            // Both arrays grow to p + 1 and keep their existing entries. frames stays null if the
            // sheet is not loaded.
            int[][] grown = new int[p + 1][];
            Image[][] images = new Image[p + 1][];
            for (int i = 0; palettes != null && i < palettes.length; i++) {
                grown[i] = palettes[i];
                images[i] = frames != null && i < frames.length ? frames[i] : null;
            }
            palettes = grown;
            if (frames != null) {
                frames = images;
            }
        }
        palettes[p] = colors;
        custom |= 1L << p;
        if (frames != null) {
            frames[p] = null;
        }
    }

    public int frameCount(int anim) {
        // An unknown animation counts as one frame, so the modulo in update never divides by zero.
        return frameCounts == null || anim >= frameCounts.length ? 1 : frameCounts[anim] & 255;
    }

    /** The frame shown by aframe of anim (wrapping), or -1 if the animation is missing. */
    public int frameAt(int anim, int aframe) {
        if (anims == null || anim < 0 || anim >= anims.length || anims[anim].length == 0) {
            return -1;
        }
        // A negative aframe is treated as 0, and larger values wrap.
        return anims[anim][(aframe < 0 ? 0 : aframe) % anims[anim].length];
    }

    public void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx) {
        drawFrame(g, anim, aframe, x, y, flags, hx, 0);
    }

    public void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        paint(g, frameAt(anim, aframe), x, y, flags, palette, false);
    }

    public void drawFlipped(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame, int pal) {
        paint(g, frame, x, y, (flipH ? 1 : 0) | (flipV ? 2 : 0), pal, false);
    }

    /** Draws frame with its module's top-left at x, y in the current palette. */
    public void drawGlyph(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        paint(g, frame, x, y, flags, palette, true);
    }

    public void drawModule(Graphics g, int module, int x, int y, int flags) {
        Image img = image(palette, module);
        if (img != null) {
            g.drawRegion(img, 0, 0, widths[module], heights[module], transform(flags), x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paint(Graphics g, int f, int x, int y, int flags, int pal, boolean topLeft) {
        if (frameModules == null || f < 0 || f >= frameModules.length) {
            return;
        }
        Image img = image(pal, frameModules[f]);
        if (img == null) {
            return;
        }
        int w = rects[f * 4 + 2];
        int h = rects[f * 4 + 3];
        int dx = topLeft ? 0 : rects[f * 4];
        int dy = topLeft ? 0 : rects[f * 4 + 1];
        // A mirrored frame is placed as its mirror image about the drawing point.
        x = (flags & 1) != 0 ? x - dx - w : x + dx;
        y = (flags & 2) != 0 ? y - dy - h : y + dy;
        g.drawRegion(img, 0, 0, w, h, transform(flags), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Bit 0 mirrors horizontally (TRANS_MIRROR 2), bit 1 vertically (TRANS_MIRROR_ROT180 1). */
    private static int transform(int flags) {
        // Both bits give 3, TRANS_ROT180, which equals mirroring both ways.
        return ((flags & 1) != 0 ? 2 : 0) ^ ((flags & 2) != 0 ? 1 : 0);
    }

    /** Module m in palette p, built from the atlas if needed; a missing palette falls back to 0. */
    private Image image(int p, int m) {
        if (atlas == null || frames == null || m < 0 || m >= widths.length) {
            return null;
        }
        // An out-of-range or empty palette falls back to palette 0.
        if (p < 0 || p >= palettes.length || palettes[p] == null) {
            p = 0;
        }
        if (frames[p] == null) {
            frames[p] = new Image[widths.length];
        }
        if (frames[p][m] == null) {
            int w = widths[m];
            int h = heights[m];
            // The comparison is by reference. When palette 0 still holds the file's colours, it is
            // cut straight from the atlas without the pixel loop.
            if (palettes[p] == base) {
                frames[p][m] = Image.createImage(atlas, moduleX[m], moduleY[m], w, h, 0);
            } else {
                // One static buffer serves all sheets. It only grows, to the largest module
                // recoloured so far.
                if (cacheBuffer == null || cacheBuffer.length < w * h) {
                    cacheBuffer = new int[w * h];
                }
                int[] rgb = cacheBuffer;
                int[] from = base;
                int[] to = palettes[p];
                atlas.getRGB(rgb, 0, w, moduleX[m], moduleY[m], w, h);
                for (int i = 0; i < w * h; i++) {
                    // Transparent pixels are skipped. The first exact ARGB match in base is
                    // replaced, and unmatched colours stay as they are.
                    if ((rgb[i] >>> 24) != 0) {
                        for (int c = 0; c < from.length && c < to.length; c++) {
                            if (from[c] == rgb[i]) {
                                rgb[i] = to[c];
                                break;
                            }
                        }
                    }
                }
                frames[p][m] = Image.createRGBImage(rgb, w, h, true);
            }
        }
        return frames[p][m];
    }
}
