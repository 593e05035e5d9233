import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static long elapsedTime = 0;
    public static long elapsedTime3;
    private static Graphics graphics;
    public static int hitCount;
    public static int lastTouchY;
    public static int bannerX;
    public static int bottomY;
    public static int[][] polyX;
    public static int[][] polyY;
    private static int minLight;
    private static int maxLight;
    public static int cursorX;
    public static int cursorY;
    public static int frameCounter;
    private static boolean needsRedraw;
    public static int colorIndex;
    public static int colorSecondary;
    public static int buyIndex;
    public static int dialogH;
    public static int dialogPad;
    public static int cellWidth;
    public static int bottomY2;
    public static int bottomX;
    public static byte[] fontMetrics;
    public static byte[] fontHeights;
    public static byte[] saveSlotData;
    public static byte[] columnMap;
    public static byte[][] shapeTable;
    public static int gameState = 1;
    private static SpriteSheet currentScreen;
    public static String[] musicPaths = {"/o1", "/o2", "/o2", "/o1", "/o2", "/o1"};
    public static byte[][] tileData;
    public static boolean cursorHidden;
    public static int animStep2;
    private static int menuIndex;
    public static int gameMode2;
    private static int menuMode;
    private static int variant;

    /**
     * The box actually covers (w + cut) by (h + cut) pixels from (x, y). Each edge gets a second
     * line one pixel outside it.
     */
    private static void drawBevelBox(int x, int y, int w, int h, int cut, int color, boolean inset) {
        if (inset) {
            x++;
            y++;
            w += -2;
            h += -2;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRect(x + cut, y, w - cut, h + cut);
        graphics.fillRect(x, y + cut, w + cut, h - cut);
        graphics.fillTriangle(x + cut, y, x, y + cut, x + cut, y + cut);
        graphics.fillTriangle(x, y + h, x + cut, y + h, x + cut, y + h + cut);
        graphics.fillTriangle(x + w, y, x + w, y + cut, x + w + cut, y + cut);
        graphics.fillTriangle(x + w, y + h + cut, x + w, y + h, x + w + cut, y + h);
        graphics.drawLine(x + cut, y, x + w, y);
        graphics.drawLine(x + cut + 1, y - 1, (x + w) - 1, y - 1);
        graphics.drawLine(x + cut, y, x, y + cut);
        graphics.drawLine((x + cut) - 1, y, x, (y + cut) - 1);
        graphics.drawLine(x, y + cut, x, y + h);
        graphics.drawLine(x - 1, y + cut + 1, x - 1, (y + h) - 1);
        graphics.drawLine(x, y + h, x + cut, y + cut + h);
        graphics.drawLine(x, y + h + 1, (x + cut) - 1, y + cut + h);
        graphics.drawLine(x + w, y, x + w + cut, y + cut);
        graphics.drawLine(x + w + 1, y, x + w + cut, y + cut - 1);
        graphics.drawLine(x + w + cut, y + cut, x + w + cut, y + h);
        graphics.drawLine((x + w) + cut + 1, y + cut + 1, x + w + cut + 1, y + h - 1);
        graphics.drawLine(x + w + cut, y + h, x + w, y + h + cut);
        graphics.drawLine(x + w + cut, y + h + 1, x + w + 1, y + h + cut);
        graphics.drawLine(x + cut, y + h + cut, x + w, y + h + cut);
        graphics.drawLine(x + cut + 1, y + h + cut + 1, x + w - 1, y + h + cut + 1);
        // The colour is left at 5525841 and the clip at the full 240x320 screen, so later drawing
        // inherits both.
        graphics.setColor(5525841);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Style 0 draws only the outline. Style 1 fills it and adds a shadow. Style 2 fills it with a
     * black edge.
     */
    private static void drawTabButton(int x, int y, int w, int h, int cut, int fillColor, int lineColor, int style) {
        int edgeColor;
        if (style > 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(fillColor);
            graphics.fillRect(x + cut, y, w - cut, h + cut);
            graphics.fillRect(x, y + cut, w + cut, h - cut);
            graphics.fillTriangle(x + cut, y, x, y + cut, x + cut, y + cut);
            graphics.fillTriangle(x, y + h, x + cut, y + h, x + cut, y + h + cut);
            graphics.fillTriangle(x + w, y, x + w, y + cut, x + w + cut, y + cut);
            graphics.fillTriangle(x + w, y + h + cut, x + w, y + h, x + w + cut, y + h);
            if (style == 2) {
                edgeColor = 0;
            } else {
                edgeColor = lineColor;
            }
            graphics.setColor(edgeColor);
        } else {
            graphics.setColor(lineColor);
        }
        graphics.drawLine(x + cut, y, x + w, y);
        graphics.drawLine(x + cut + 1, y - 1, (x + w) - 1, y - 1);
        graphics.drawLine(x + cut, y, x, y + cut);
        graphics.drawLine((x + cut) - 1, y, x, (y + cut) - 1);
        graphics.drawLine(x, y + cut, x, y + h);
        graphics.drawLine(x - 1, y + cut + 1, x - 1, (y + h) - 1);
        graphics.drawLine(x, y + h, x + cut, y + cut + h);
        graphics.drawLine(x, y + h + 1, (x + cut) - 1, y + cut + h);
        graphics.drawLine(x + w, y, x + w + cut, y + cut);
        graphics.drawLine(x + w + 1, y, x + w + cut, y + cut - 1);
        graphics.drawLine(x + w + cut, y + cut, x + w + cut, y + h);
        graphics.drawLine((x + w) + cut + 1, y + cut + 1, x + w + cut + 1, y + h - 1);
        graphics.drawLine(x + w + cut, y + h, x + w, y + h + cut);
        graphics.drawLine(x + w + cut, y + h + 1, x + w + 1, y + h + cut);
        graphics.drawLine(x + cut, y + h + cut, x + w, y + h + cut);
        graphics.drawLine(x + cut + 1, y + h + cut + 1, x + w - 1, y + h + cut + 1);
        graphics.setColor(5525841);
        if (style == 1) {
            // drop shadow on the right and bottom edges
            graphics.drawLine(x + w + 2, y + 1, x + w + 2, y + h + 2);
            graphics.drawLine(x + w + 2 + 1, y + 1, x + w + 2 + 1, y + h + 2);
            graphics.drawLine(x + 1, y + h + 2, x + 1 + w + 2, y + h + 2);
            graphics.drawLine(x + 1, y + h + 2 + 1, x + 1 + w + 2, y + h + 2 + 1);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private static void fillRectFramed(int x, int y, int w, int h, int color, boolean framed) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        if (framed) {
            drawRaisedFrame(x, y, w, h);
        }
    }

    private static void fillPanelBorder(int x, int y, int w, int h, int color, boolean framed) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        if (framed) {
            drawRaisedFrame(x, y, w, h);
        }
    }

    private static void drawSunkenFrame(int x1, int y1, int x2, int y2) {
        graphics.setColor(3482694);
        // The band is 3 pixels thick and includes both end points (x2 - x1 + 3 wide).
        graphics.fillRect(x1, y1, (x2 - x1) + 3, (y2 - y1) + 3);
        graphics.setColor(5257064);
        graphics.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
    }

    /**
     * The border is 3 pixels thick inside the given rectangle, with a 1-pixel highlight inset by
     * one pixel.
     */
    private static void drawRaisedFrame(int x, int y, int w, int h) {
        graphics.setColor(3482694);
        graphics.fillRect(x, y, w, 3);
        graphics.fillRect(x, y, 3, h);
        graphics.fillRect(x, y + h + (-3), w, 3);
        graphics.fillRect((x + w) - 3, y, 3, h);
        graphics.setColor(5257064);
        graphics.drawLine(x + 1, y + 1, (x + w) - 2, y + 1);
        graphics.drawLine(x + 1, y + 1, x + 1, (y + h) - 2);
        graphics.drawLine((x + w) - 2, y + 1, (x + w) - 2, (y + h) - 2);
        graphics.drawLine(x + 1, (y + h) - 2, (x + w) - 2, (y + h) - 2);
    }

    private static void drawPanel(int x, int y, int w, int h) {
        fillRectFramed(x, y, w, h, 0, true);
    }

    private static void drawTitledPanel(int x, int y, int w, int h, int dividerY, int titleFrame) {
        fillRectFramed(x, y, w, h, 0, true);
        // A dividerY of 0 skips the divider, but the title frame is still drawn.
        if (dividerY != 0) {
            drawSunkenFrame(x, (y + dividerY) - 3, (x + w) - 3, (y + dividerY) - 3);
        }
        Resources.instance.sprite.drawFrame(graphics, titleFrame, 0, 15, (y + dividerY) - 13, 0, 0);
    }

    private static void drawHexBoard(int x, int y, int radius) {
        Resources.instance.sprite.drawFrame(graphics, 44, 0, x, y + 0, 0, 0);
        int[] xs = polyX[0];
        // Slot 0 of polyX/polyY is shared; drawShapeOutline with slot 0 overwrites these vertices.
        polyX[0][3] = x;
        xs[0] = x;
        polyY[0][0] = y - radius;
        // Vertex 0 is the top, 1 and 2 are on the right, 3 is the bottom, and 4 and 5 are on the
        // left.
        polyX[0][1] = polyX[0][2] = x + ((radius * maxLight) >> 8);
        polyY[0][1] = polyY[0][5] = y - ((radius * minLight) >> 8);
        polyY[0][2] = polyY[0][4] = y + ((radius * minLight) >> 8);
        polyY[0][3] = y + radius;
        polyX[0][4] = polyX[0][5] = x - ((radius * maxLight) >> 8);
        drawText(graphics, getString(158), polyX[0][0], (polyY[0][0] - fontMetrics[2]) + fontHeights[2], 2, 2, 0);
        drawText(graphics, getString(156), (polyX[0][0] + 48) - 4, polyY[0][1] - fontMetrics[2], 2, 4, 0);
        drawText(graphics, getString(435), (polyX[0][0] + 48) - 4, polyY[0][2] + (fontMetrics[2] >> 1), 2, 4, 0);
        drawText(graphics, getString(159), polyX[0][3], polyY[0][3], 2, 2, 0);
        drawText(graphics, getString(436), (polyX[0][0] - 48) + 4, polyY[0][4] + 7, 2, 1, 0);
        drawText(graphics, getString(161), (polyX[0][0] - 48) + 4, polyY[0][5] - fontMetrics[2], 2, 1, 0);
    }

    private static void drawShape(int x, int y, int scale, byte[] shape, int offset, int slot, int color) {
        drawShapeOutline(x, y, scale, shape, offset, slot, color);
    }

    private static void drawShapeOutline(int x, int y, int scale, byte[] shape, int offset, int slot, int color) {
        byte[] offsets;
        // The offset table is chosen by array identity, not content. Only the arrays held in
        // shapeTable[0] and shapeTable[1] read through saveSlotData; any other array, even an
        // equal copy, uses columnMap.
        if (shape == shapeTable[0] || shape == shapeTable[1]) {
            offsets = saveSlotData;
        } else {
            offsets = columnMap;
        }
        byte top = shape[offsets[0] + offset];
        byte bottom = shape[offsets[1] + offset];
        byte upperLeft = shape[offsets[2] + offset];
        byte upperRight = shape[offsets[3] + offset];
        byte lowerRight = shape[offsets[4] + offset];
        byte lowerLeft = shape[offsets[5] + offset];
        polyX[slot][0] = x;
        // A stat of 10 puts the vertex on the centre and a stat of 0 puts it farthest out. For
        // example, scale 4 and top 3 give y - 28.
        polyY[slot][0] = y - ((10 - top) * scale);
        // maxLight and minLight are fixed-point factors with 8 fractional bits, hence the >> 8.
        // For example, (10 - 4) * 5 * 222 >> 8 = 26.
        polyX[slot][1] = x + (((10 - upperRight) * scale * maxLight) >> 8);
        polyY[slot][1] = y - (((10 - upperRight) * scale * minLight) >> 8);
        polyX[slot][2] = x + (((10 - lowerRight) * scale * maxLight) >> 8);
        polyY[slot][2] = y + (((10 - lowerRight) * scale * minLight) >> 8);
        polyX[slot][3] = x;
        polyY[slot][3] = y + ((10 - bottom) * scale);
        polyX[slot][4] = x - (((10 - lowerLeft) * scale * maxLight) >> 8);
        polyY[slot][4] = y + (((10 - lowerLeft) * scale * minLight) >> 8);
        polyX[slot][5] = x - (((10 - upperLeft) * scale * maxLight) >> 8);
        polyY[slot][5] = y - (((10 - upperLeft) * scale * minLight) >> 8);
        graphics.setColor(color);
        for (int i = 0; i < polyX[0].length; i++) {
            // Each of the six edges is drawn twice, the second copy one pixel higher, giving a
            // 2-pixel line. The modulo sends the last edge from vertex 5 back to vertex 0.
            graphics.drawLine(polyX[slot][i % polyX[0].length], polyY[slot][i % polyX[0].length], polyX[slot][(i + 1) % polyX[0].length], polyY[slot][(i + 1) % polyX[0].length]);
            graphics.drawLine(polyX[slot][i % polyX[0].length], polyY[slot][i % polyX[0].length] - 1, polyX[slot][(i + 1) % polyX[0].length], polyY[slot][(i + 1) % polyX[0].length] - 1);
        }
    }

    private static void drawMarker(int x, int y, int fillColor, int borderColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, 3, 3);
        graphics.setColor(borderColor);
        graphics.drawLine(x - 1, y, x - 1, y + 2);
        graphics.drawLine(x + 3, y, x + 3, y + 2);
        graphics.drawLine(x, y - 1, x + 2, y - 1);
        graphics.drawLine(x, y + 3, x + 2, y + 3);
    }

    public static int absValue(int value) {
        // Integer.MIN_VALUE has no positive counterpart and comes back negative.
        return value < 0 ? -value : value;
    }

    private static void scrollBanner(int restX, int lineY, int startFrame, int duration, int exitFrame) {
        // The first duration + 1 steps slide the line in, halving the remaining gap (240 - restX)
        // each step. The next two steps snap it to restX, and from exitFrame it slides out to the
        // right. bannerX and animStep2 must be zeroed with resetCounters first.
        if (animStep2 - startFrame < duration + 1 && animStep2 - startFrame >= 0) {
            graphics.setClip(0, lineY - 1, 240, 2);
            graphics.setColor(Integer.MAX_VALUE);
            graphics.drawLine(240 - bannerX, lineY, (240 - bannerX) + 70, lineY);
            if ((240 - bannerX) - 1 > restX) {
                bannerX += (240 - restX) >> 1;
            }
        } else if (animStep2 - startFrame > duration + 1 && animStep2 - startFrame < duration + 3) {
            bannerX = restX;
        } else if (animStep2 - startFrame < duration + exitFrame + 1 && animStep2 - startFrame >= exitFrame) {
            graphics.setClip(0, lineY - 1, 240, 2);
            graphics.setColor(Integer.MAX_VALUE);
            graphics.drawLine(bannerX, lineY, bannerX + 70, lineY);
            if (bannerX < 240) {
                bannerX += (240 - restX) >> 1;
            }
        }
        // scrollBanner and scrollLine share this counter, and each call advances it.
        animStep2++;
    }

    private static void scrollLine(int top, int height, int endFrame) {
        // Past endFrame + 20 the method returns without advancing animStep2, so the counter stops
        // here.
        if (animStep2 > endFrame + 20) {
            return;
        }
        // For example, height 80 gives step 10. lastTouchY grows over the five frames before
        // endFrame to 50, and the band height 79 - 100 falls below zero, so the band is no longer
        // drawn.
        int step = (height >> 1) / 4;
        graphics.setClip(0, top, 240, height + 1);
        graphics.setColor(10289013);
        if (animStep2 < endFrame) {
            // The line grows 46 pixels per frame, spanning the 240-pixel width by frame 6. This
            // matches the animStep2 > 5 check below.
            graphics.drawLine(0, top + lastTouchY, animStep2 * 46, top + lastTouchY);
        } else {
            graphics.drawLine(bannerX, top + (height / 2), 240, top + (height / 2));
        }
        if (animStep2 > 5) {
            if ((height - 1) - (lastTouchY * 2) > 0) {
                fillBand(graphics, 0, (top + 1) + lastTouchY, 240, (height - 1) - (lastTouchY * 2), 0, 1846243);
            }
            if ((height - 1) - (lastTouchY * 2) > 10) {
                graphics.setColor(0);
                graphics.fillRect(0, ((top + 1) + lastTouchY) - 2, 240, 2);
                graphics.fillRect(0, (top + 1) + lastTouchY + (height - 1) - (lastTouchY * 2), 240, 2);
            }
            if (animStep2 > endFrame - 6 && animStep2 < endFrame) {
                lastTouchY += step;
            }
            if (animStep2 > endFrame) {
                // bannerX must start at 0. Two steps of 120 push the line off the 240-pixel
                // screen.
                bannerX += 120;
            }
        }
        animStep2++;
    }

    private static void setCameraCentered(int left, int top, int width, int height, int margin) {
        setCamera(left, top, width, height, margin, true);
    }

    private static void setCamera(int left, int top, int width, int height, int margin, boolean perspective) {
        if (perspective) {
            colorIndex = left;
            colorSecondary = top;
            buyIndex = width;
            dialogH = height;
            dialogPad = colorSecondary;
            // The far row is narrower by margin on each side, and the near row (bottomX) uses the
            // full width. projectPoint interpolates between the two.
            cellWidth = buyIndex - (margin * 2);
            bottomY2 = colorSecondary + dialogH + 0 + (-5);
            bottomX = buyIndex;
        } else {
            // Without perspective the origin is the right edge, and projectPoint's x grows
            // leftward as depth rises.
            colorIndex = left + width;
            colorSecondary = top;
            buyIndex = width;
            dialogH = height;
        }
    }

    private static void drawUnitMarkers() {
        for (int i = 0; i < 11; i++) {
            // With needsRedraw every one of the 11 units in team 0 is drawn; otherwise only the
            // selected unit is drawn.
            if (needsRedraw || i == menuIndex) {
                Unit unit = Battle.teams[0].units[i];
                int type = unit.type;
                if (type == 1) {
                    // Type 1 units are projected two columns to the right. projectTile only sets
                    // cursorX/cursorY, which the icon call below reads, so the two calls must stay
                    // in this order.
                    projectTile(unit.tileX + 2, unit.tileY, false);
                } else {
                    projectTile(unit.tileX, unit.tileY, false);
                }
                if (Battle.teams[0].units[i].state == 0) {
                    drawSoftKeyIcon(cursorX - 12, cursorY + 7, type, i == menuIndex && !cursorHidden);
                }
            }
        }
    }

    private static void projectCamera(int unused, int depth, int lateral) {
        projectPoint(depth, lateral, true);
    }

    private static void projectPoint(int depth, int lateral, boolean perspective) {
        if (perspective) {
            if (gameState == 4) {
                // In state 4 depth is mirrored, so the board is seen from the other end.
                depth = 528 - depth;
            }
            // Depth 0 maps to the far row and depth 528 to the near edge. With a span of 100,
            // depth 264 gives row 50. The span is dialogH - 5, so a camera set with height 5 makes
            // the next line divide by zero.
            int row = (depth * (bottomY2 - dialogPad) * 2) / 1056;
            // the row width is interpolated between the far and near widths
            int offset = lateral * ((bottomX * row + cellWidth * (bottomY2 - dialogPad - row)) / (bottomY2 - dialogPad)) * 2 / 672;
            cursorX = (offset >> 1) + (buyIndex >> 1) + colorIndex;
            cursorY = dialogPad + row;
            return;
        }
        cursorX = -depth * 2 * dialogH / 672 + colorIndex;
        cursorY = lateral * buyIndex / 1056 + colorSecondary + (dialogH >> 1);
    }

    private static void setCameraOffset(int x, int y, int w, int h, boolean rotated) {
        if (!rotated) {
            colorIndex = x + 0;
            colorSecondary = y + 0;
            buyIndex = w + 0;
            dialogH = h + 0;
        } else {
            // When rotated, the origin is the bottom edge and the axes swap. This must pair with
            // projectTile(..., true), which swaps them back.
            colorIndex = y + 0 + h;
            colorSecondary = x;
            dialogH = w;
            buyIndex = h;
        }
    }

    private static void projectTile(int col, int row, boolean rotated) {
        // Each tile is 32 units, so 1056 wide is 33 columns and 672 high is 21 rows. Column 0
        // lands on the area's centre, not its left edge.
        int px = col << 5;
        int py = row << 5;
        if (rotated) {
            cursorX = py * buyIndex / 1056 + (dialogH >> 1) + colorSecondary;
            cursorY = -px * dialogH / 672 - (buyIndex >> 1) + colorIndex;
            return;
        }
        cursorX = px * buyIndex / 1056 + (buyIndex >> 1) + colorIndex;
        cursorY = py * dialogH / 672 + (dialogH >> 1) + colorSecondary;
    }

    private static void drawScene() {
        if (currentScreen != null) {
            currentScreen.draw(graphics, 0, 0, 0, 0, 0, 0);
        } else {
            clearScreen(0);
        }
    }

    private static void drawIntro() {
        drawPanel(5, 83, 230, 180);
        // Each offset is held for two frames, so one bounce cycle lasts 16 frames.
        byte[] bounce = {0, 1, 2, 1, 0, -1, -2, -1};
        // The text shows for frames 9 to 43, and the dialog from frame 56 on.
        if (frameCounter < 44 && frameCounter >= 9) {
            applyTextStyle(0);
            drawTextBlock(new StringBuffer().append(getString(79 + variant)).append(getString(455)).toString(), 120 + bounce[(frameCounter / 2) % 8], 103, fontMetrics[1], 2, 0, -1, false, true);
        }
        if (frameCounter > 44 + 11) {
            drawDialog(getString(316));
        }
        frameCounter++;
    }

    public static void resetCounters() {
        animStep2 = 0;
        bannerX = 0;
        lastTouchY = 0;
    }

    /**
     * Only the first occurrence of marker is replaced. If it is absent, text is returned
     * unchanged.
     */
    public static String replaceChar(String text, char marker, String replacement) {
        StringBuffer stringBuffer = new StringBuffer(text);
        int indexOf = text.indexOf(marker);
        if (indexOf != -1) {
            stringBuffer.deleteCharAt(indexOf);
            return stringBuffer.insert(indexOf, replacement).toString();
        }
        return text;
    }

    private static void drawSignBanner(int x, int y, int w, int h, int slant, int fillColor, int stripeColor, int style) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h + 1);
        graphics.fillTriangle(x, y, x, y + h, x - slant, y + h);
        graphics.fillTriangle(x + w, y, x + w, y + h, x + slant + w, y + h);
        if (style == 2) {
            graphics.setColor(stripeColor);
            // Each of the five stripes is 4 pixels wider than the last. A height under 12 makes
            // them zero pixels tall.
            for (int i = 0; i < 5; i++) {
                graphics.fillRect(x - (i * 2), y + ((i * 2) * h / 10), w + (i * 4), h / 12);
            }
            graphics.setColor(16777215);
            graphics.drawLine(x, y, x + w, y);
            graphics.drawLine(x, y, x - slant, y + h);
            graphics.drawLine(x - slant, y + h, x + w + slant, y + h);
            graphics.drawLine(x + w, y, x + w + slant, y + h);
            graphics.drawLine(x - slant + ((w + (slant * 2)) / 6), y + h, (x - slant) + ((w + (slant * 2)) / 6) + 4, (y + h) - ((h * 2) / 5));
            graphics.drawLine((x - slant) + ((w + (slant * 2)) / 6) + 4, (y + h) - ((h * 2) / 5), (x - slant) + ((w + (slant * 2)) / 6) + 4 + 46, (y + h) - ((h * 2) / 5));
            graphics.drawLine((x + w + slant) - ((w + (slant * 2)) / 6), y + h, (x - slant) + ((w + (slant * 2)) / 6) + 4 + 46, (y + h) - ((h * 2) / 5));
            graphics.drawLine(x - slant + (((w + (slant * 2)) * 2) / 6), y + h, (x - slant) + (((w + (slant * 2)) * 2) / 6) + 2, (y + h) - ((h * 4) / 15));
            graphics.drawLine((x - slant) + (((w + (slant * 2)) * 2) / 6) + 2, (y + h) - ((h * 4) / 15), (x - slant) + ((w + (slant * 2)) / 6) + 2 + 38, (y + h) - ((h * 4) / 15));
            graphics.drawLine((x + w + slant) - (((w + (slant * 2)) * 2) / 6), y + h, (x - slant) + ((w + (slant * 2)) / 6) + 2 + 38, (y + h) - ((h * 4) / 15));
            // The clip is left narrowed after the arcs, so callers must reset it.
            graphics.setClip((x + (w / 2)) - 15, y, 40, 20);
            graphics.drawArc((x + (w / 2)) - 15, y - 10, 30, 20, 180, 360);
            graphics.setClip((x - slant) + ((w + (slant * 2)) / 6) + 18, ((y + h) - ((h * 2) / 5)) - 10, 30, 20);
            graphics.drawArc((x - slant) + ((w + (slant * 2)) / 6) + 18, ((y + h) - ((h * 2) / 5)) - 5, 20, 10, 10, 170);
        }
    }

    private static boolean isLocked() {
        // The menu is unlocked only when menuMode is 0 and gameMode2 is neither 2 nor 6.
        return (menuMode == 0 && gameMode2 != 2 && gameMode2 != 6) ? false : true;
    }
}
