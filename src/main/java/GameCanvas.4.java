import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static int menuIndex;
    private static Unit activeUnit;
    private static Graphics graphics;

    public static SpriteSheet currentScreen;

    private static int highlightIndex;
    private static Image bgImage;
    private static Image logoImage;
    private static Image arrowImage;
    public static int[] colorTable;

    public boolean dirty = false;
    public static boolean isFirstFrame;

    public static String statusText;
    private static String statusText2;
    private static String[] labelTable;
    public static String[] playerNames;
    public static String[][] menuLabels;

    public static boolean needsRedraw;
    private static boolean popupDirty;
    public static boolean slot6Enabled;
    private static int[] flagBits;
    public static int currentTrack;
    private static byte[] dataBuffer;
    private static byte[] dataBuffer2;

    public static byte[] fontMetrics;
    public static byte[] fontHeights;
    public static byte[] slotOrder;
    public static byte[] slotCounts;
    public static byte[] endMarks;

    private static int cameraY2;
    public static int clipLeft;
    public static int clipRight;

    private static int ammo2;
    public static int listStartY;
    private static final byte[] colorTable2;
    private static boolean isTimedOut;
    private static boolean canSave;
    private static boolean canLoad;
    private static int lastTextWidth;
    public static int dataCount;
    public static int coins2;
    public static int screenId;
    public static String inputText;
    public static String cachedText;
    public static int animFrame3 = 0;
    public static boolean slot4Enabled;
    public static int gameMode2;

    private static int[] menuIds;
    public static int animFrame4;
    public static int difficulty;
    public static int activeSlot;
    public static int bannerX;
    public static int bonusOffset;
    public static int iconOffsetX;
    public static int lastTouchY;
    public static int currentLevel;
    public static int bottomY;
    public static int counter;

    public static byte[][][] levelData;

    public static boolean isOnGround;
    public static long elapsedTime = 0L;

    public static long elapsedTime2 = 0L;
    public static int gameState = 1;

    public static long elapsedTime3;
    public static boolean gameLoaded;
    public static GameObject boardView;

    /**
     * Scrolling one-line label: each call draws the text at ammo2 and moves it 3 px left. ammo2 is
     * static, so the position persists across calls and is shared by every label drawn this way.
     */
    private static void drawLabel(String label, int x, int y, int width, int height, int type) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(3482694);
        graphics.fillRect(x, y - 2, x + width, 2);
        graphics.setColor(5257064);
        graphics.drawLine(x, y - 2, x + width, y - 2);
        clipLeft = x;
        clipRight = x + width - 2;
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        // The text is vertically centred in the box; its width is kept to tell when it has
        // scrolled off.
        lastTextWidth = drawText(graphics, label, ammo2, y + height / 2, 2, 17, 0);
        ammo2 -= 3;
        // text scrolled fully out on the left: restart at the right edge
        if (ammo2 + lastTextWidth < x) {
            ammo2 = clipRight;
            needsRedraw = true;
        }
    }

    /**
     * Paints a left-to-right gradient one column at a time, each channel interpolated linearly.
     * From black to 1846243 (R 28, G 43, B 227) over 240 columns, column 120 gets 14, 21, 113.
     */
    private static void drawGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor) {
        // The red channel is not masked, so colors must stay below 0x1000000.
        int startR = startColor >> 16;
        int startG = (startColor >> 8) & 255;
        int startB = startColor & 255;
        int endR = endColor >> 16;
        int endG = (endColor >> 8) & 255;
        int endB = endColor & 255;
        int deltaR = endR - startR;
        int deltaG = endG - startG;
        int deltaB = endB - startB;
        int rowSpacing = 0;
        int col2 = 0;
        // Columns stop at x 240 and rows at y 320. A width of 0 runs no column, so the divisions
        // never see zero.
        for (int i = x; i < (x + width > 240 ? 240 : x + width); i++) {
            col2 = i - x;
            g.setColor(startR + (deltaR * col2 / width), startG + (deltaG * col2 / width), startB + (deltaB * col2 / width));
            g.drawLine(i, y, i, y + height > 320 ? 320 : y + height);
        }
    }

    /**
     * Does no wrapping itself: lines split on '^', and the line height is scaled by 4/3.
     */
    private static int drawTextLine(String text, int x, int y, int lineHeight, int align, int style, int fontType, int maxLines) {
        return drawTextBlock(text, x, y, lineHeight, style, fontType, maxLines, false, false);
    }

    private static int drawTextBlock(String text, int x, int y, int lineHeight, int align, int style, int fontType, boolean breakOnSpace, boolean drawItemCheck) {
        int startX;
        int charIndex = 0;
        int lineStart = 0;
        int lineNum = 0;
        int d = 0;
        int width = measureText(text);
        startX = x;

        // Bit 4 of align anchors the text at its right end and bit 2 centres it. startX is then
        // kept at 17 or more.
        if ((align & 4) != 0) {
            startX -= width;
        } else if ((align & 2) != 0) {
            startX -= width >> 1;
        }

        if (startX < 17) {
            startX = 17;
        }

        // screen 119 keeps its fitted text between calls
        if (cachedText == null && screenId == 119) {
            cachedText = fitTextWidth(text, startX, 223);
        } else if (screenId == 119) {
            text = cachedText;
        } else {
            text = fitTextWidth(text, startX, 223);
        }

        if (!drawItemCheck) {
            // Line height is scaled by 4/3 unless drawItemCheck is set, so 9 becomes 12.
            lineHeight = (lineHeight << 2) / 3;
        }

        if (text == null) {
            return 0;
        }

        charIndex = text.length();

        while (lineStart < charIndex) {
            int lineEnd = text.indexOf(breakOnSpace ? 32 : '^', lineStart);
            if (lineEnd == -1) {
                lineEnd = charIndex;
            }

            if (y > 0 && y < 320) {
                String line = text.substring(lineStart, lineEnd);

                if (screenId == 119 || screenId == 121 || screenId == 113 || screenId == -1) {
                    // d counts earlier lines that began with '-', so this appends the app's
                    // MIDlet-Version property to the second such line. It happens only for texts
                    // over 300 characters and not on screen 121.
                    if (d == 1 && screenId != 121 && text.length() > 300 && line != null && !line.equals("") && line.trim().charAt(0) == '-') {
                        line = new StringBuffer().append(line).append(" ")
                                .append(((MIDlet) GloftRF11.midlet).getAppProperty("MIDlet-Version")).toString();
                    }

                    graphics.setColor(16777215);
                    // a leading '-' marks a highlighted line
                    if (line.length() != 0 && line.charAt(0) == '-') {
                        graphics.setColor(16776960);
                        line = line.substring(1, line.length());
                    }
                }

                if (screenId != 119 && screenId != 121 && screenId != 113 && screenId != -1) {
                    int iVar7 = 2;
                    if ((!canSave || !canLoad) && screenId == 113) {
                        iVar7 = 1;
                    }
                    if (screenId == 112) {
                        iVar7 = 1;
                    }
                    if (fontType == -1) {
                        drawText(graphics, line, x, y, iVar7, align, style);
                    } else if (y >= listStartY && y <= listStartY + (lineHeight * (fontType - 1))) {
                        drawText(graphics, line, x, y, iVar7, align, style);
                    }
                } else if (y >= 89 && y <= 267 - fontHeights[2] * 2) {
                    if (screenId == 119 || screenId == 113) {
                        drawText(graphics, line, x, y, 2, 2, 0);
                    } else if (screenId == -1) {
                        drawText(graphics, line, x, y, 2, 1, 0);
                    } else {
                        drawText(graphics, line, x, y, 2, 1, 0);
                    }
                }
            }

            // d is counted after the line is handled, for every line, including lines outside the
            // visible 0..320 band.
            if (screenId == 119 || screenId == 121 || screenId == 113 || screenId == -1) {
                String line = text.substring(lineStart, lineEnd);
                if (line != null && !line.equals("") && line.trim().charAt(0) == '-') {
                    d++;
                }
            }

            y += lineHeight;
            lineStart = lineEnd + 1;
            lineNum++;
        }

        // Returns every line walked, drawn or not; 0 when the fitted text is null.
        return lineNum;
    }

    private static void drawTitleScreen() {
        // Nothing is drawn before the first progress frame.
        if (animFrame3 == 0) {
            return;
        }

        graphics.setClip(0, 0, 240, 320);

        if (gameLoaded) {
            clearScreen(16777215);
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the 240 x 320 screen.
            graphics.drawImage(bgImage, 120, 160, 3);
            boardView.update();
            boardView.sprite.paintAnimation(graphics, 210, 290, false, false, boardView.currentAnimation, 0);
            return;
        }

        // The background is cleared once, on the first frame after isTimedOut is set.
        if (isTimedOut) {
            clearScreen(29238);
            isTimedOut = false;
        }

        drawPanel(19, 99, 202, 42);
        drawText(graphics, getString(317), 120, 114, 2, 18, 0);
        if (animFrame3 != 0) {
            drawProgressBar(65, 128, 110, animFrame3, 30);
        }
    }

    private static void drawOptionsMenu2() {
        // The frame and title are drawn only when popupDirty is set; later calls repaint just the
        // two rows.
        if (popupDirty) {
            drawFillRectFramed(30, 100, 180, 120, 1246245, true);
            // Screen 16 uses string 400; every other screen uses 399.
            drawText(graphics, getString((screenId != 16 ? 0 : 1) + 399), 120, 100 + fontHeights[2] + 10 + 5, 1, 2, 0);
            popupDirty = false;
        }

        GameObject.menuObject.sprite.paintFrame(graphics, menuIndex == 0 ? 55 : 59, 0, 58, 150, 0, 0);
        GameObject.menuObject.sprite.paintFrame(graphics, menuIndex != 0 ? 55 : 59, 0, 58, 180, 0, 0);
        graphics.setColor(16777215);
        menuIds = new int[] { 234, 235 };
        drawText(graphics, getString(234).toUpperCase(), 120, 158, 2, 2, 0);
        drawText(graphics, getString(235).toUpperCase(), 120, 188, 2, 2, 0);
        drawBars(20, false);
    }

    private static String fitTextWidth(String text, int x, int maxWidth) {
        // Wraps only when the text would pass maxWidth when drawn from x, into maxWidth - x
        // pixels. x 53 with maxWidth 223 leaves 170.
        if (x + measureText(text) > maxWidth) {
            text = wrapText(text, maxWidth - x);
        }
        return text;
    }

    private static int measureText(String text) {
        int maxWidth = 0;
        int segmentStart = 0;
        int i;

        // Text without '^' is measured whole in font 2. Otherwise the result is the widest
        // '^'-separated line.
        if (text.indexOf(94) == -1) {
            return stringWidth(text, 2);
        }

        // widest of the '^'-separated lines
        for (i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '^' || i == text.length() - 1) {
                String line = "";
                if (segmentStart < i) {
                    line = text.substring(segmentStart, i);
                }

                int width = stringWidth(line, 2);
                if (maxWidth < width) {
                    maxWidth = width;
                }
                segmentStart = i + 1;
            }
        }

        return maxWidth;
    }

    private static String wrapText(String text, int maxWidth) {
        return breakLines(text, maxWidth);
    }

    private static String breakLines(String text, int maxWidth) {
        int lineStart = 0;
        int charIndex = 1;
        String result = "";
        int i = 0;

        // drop single '^' breaks, keeping them only where no space separates the words
        while (true) {
            // '^^' pairs and a '^' at either end of the text are left as they are.
            if (i != 0 && i != text.length() - 1 && text.charAt(i - 1) != '^' && text.charAt(i) == '^' && text.charAt(i + 1) != '^') {
                String prefix = text.substring(0, i);
                String suffix = text.substring(i + 1, text.length());
                String separator = "";
                if (!(text.charAt(i - 1) == ' ' || text.charAt(i + 1) == ' ')) {
                    separator = "^";
                    i++;
                }
                text = new StringBuffer().append(prefix).append(separator).append(suffix).toString();
            } else {
                i++;
            }

            if (i >= text.length()) {
                break;
            }
        }

        // Greedy wrap: the line grows one character while its font-2 width stays under maxWidth
        // and no '^' follows. Then a '^' is emitted, and the space or '^' at the break is dropped.
        do {
            if (stringWidth(text.substring(lineStart, charIndex), 2) < maxWidth && text.charAt(charIndex) != '^') {
                charIndex++;
            } else {
                if (text.charAt(charIndex) != '^') {
                    if (text.charAt(charIndex) == ' ') {
                        charIndex--;
                    }

                    // back up to the last space of the line
                    while (charIndex >= 0) {
                        if (text.charAt(charIndex) == ' ') {
                            break;
                        }
                        if (text.substring(lineStart, charIndex).indexOf(32) == -1) {
                            break;
                        }
                        charIndex--;
                    }
                }

                result = new StringBuffer().append(result).append(text.substring(lineStart, charIndex)).append(String.valueOf('^')).toString();
                lineStart = charIndex + 1;
                charIndex = lineStart + 1;
            }
        } while (charIndex < text.length());

        i = text.length();
        return new StringBuffer().append(result).append(text.substring(lineStart, i)).toString();
    }

    private static void drawInfoScreen() {
        if (animFrame3 == 0) {
            return;
        }
        resetLayout();
        drawHeader("INFO", false, false);
        popupDirty = false;
        drawPanel(6, 58, 228, 157);
        drawText(graphics, getString(247), 120, 73 + fontHeights[1] / 2 - 15 + 2, 1, 2, 0);
        int level = flagBits[0];
        String text = wrapText(getString(318 + level), 214);
        // Vertically centres up to three lines: one line starts at 122 and three at 104. More
        // lines start higher.
        drawTextLine(text, 120, 104 + ((3 - countLines(text)) * 9), 9, 1, 2, 0, -1);
        if (difficulty >= 1 || gameState != 10) {
            if (gameMode2 == 2) {
                drawText(graphics, getString(98), 120, 186, 2, 2, 0);
            } else if (gameMode2 == 6) {
                drawText(graphics, getString(96 + GameState.matchResult), 120, 186, 2, 2, 0);
            } else if (animFrame3 < 7) {
                if (playerNames[0] != null) {
                    drawText(graphics, new StringBuffer().append(playerNames[0]).append(" ").append(getString(428)).append(" ").append(playerNames[1]).toString(), 120, 186, 2, 2, 0);
                }
            } else if (((animFrame3 - 7) / 3) < 11) {
                drawText(graphics, menuLabels[0][(animFrame3 - 7) / 3], 120, 186, 2, 2, 0);
            }
        }
        drawProgressBar(51, 199, 136, animFrame3, 38);
        if (levelData != null && level < levelData.length && levelData[level] != null) {
            return;
        }
    }

    /**
     * Fill width is progress * width / max, with progress capped at max. drawInfoScreen's 136 px
     * bar over 38 steps is 68 px wide at step 19.
     */
    private static void drawProgressBar(int x, int y, int width, int progress, int max) {
        graphics.setClip(0, 0, 240, 320);
        if (gameLoaded) {
            graphics.setColor(1515606);
            // Bars drawn after loading are one pixel taller.
            graphics.fillRect(x, y + 2, width, 3 + (gameLoaded ? 1 : 0));
            graphics.setColor(1846243);
            if (progress > max) {
                progress = max;
            }
            graphics.fillRect(x, y + 2, (progress * width) / max, 3 + (gameLoaded ? 1 : 0));
            graphics.setColor(0xCCCCCC);
            graphics.drawRect(x - 2, y, width + 3, 6 + (gameLoaded ? 1 : 0));
            return;
        }

        // setColor ignores the top byte, so Integer.MAX_VALUE draws 0xFFFFFF white.
        graphics.setColor(Integer.MAX_VALUE);
        graphics.fillRect(x, y, width, 4);
        graphics.setColor(0);
        graphics.drawRect(x, y, width - 1, 3);
        graphics.setColor(1846243);
        if (progress > max) {
            progress = max;
        }
        // At progress 0 the width is -2, which fillRect draws as nothing.
        graphics.fillRect(x + 1, y + 1, ((progress * width) / max) - 2, 2);
    }

    private static void drawButton(int x, int y, String label, int fontSize, int positionMode, int alignment, boolean largeButton) {
        graphics.setClip(0, 0, 240, 320);
        if (largeButton) {
            GameObject.buttonObject.sprite.paintFrame(graphics, 16, 0, x, y, 0, 0);
            GameObject.buttonObject.sprite.paintFrame(graphics, 13, 0, x + 40, y + 2, 0, 0);
        } else {
            GameObject.buttonObject.sprite.paintFrame(graphics, 33, 0, x, y, 0, 0);
        }
        int textY = y + (fontSize == 2 ? 6 : 5);
        // Centred labels ignore x and sit at the screen centre, 3 px lower.
        if ((alignment & 2) != 0) {
            drawText(graphics, label, 120, textY + 3, fontSize, alignment, positionMode);
            return;
        }
        drawText(graphics, label, x, textY, fontSize, alignment, positionMode);
    }

    /**
     * bannerX is a frame counter that drives the whole animation; it advances on every call.
     */
    private static void drawBanner(String text) {
        graphics.setClip(0, 54, 240, 43);
        // Until frame 46 the two rules slide in 46 px per frame from opposite sides. After that
        // the top rule starts at bonusOffset, which grows by 120 per frame.
        if (bannerX < 46) {
            graphics.setColor(8962934);
            graphics.drawLine(0, 54 + lastTouchY, bannerX * 46, 54 + lastTouchY);
            graphics.drawLine(240 - (bannerX * 46), 95 - lastTouchY, 240, 95 - lastTouchY);
        } else {
            graphics.setColor(8962934);
            graphics.drawLine(bonusOffset, 54 + lastTouchY, 240, 54 + lastTouchY);
        }

        if (bannerX > 5) {
            // The track starts only on frame 6, the first frame the band is drawn, and not while
            // currentTrack is 99.
            if (GameState.subState == 0 && GameState.stage >= 3 && GameState.stage <= 8 && currentTrack != 99 && bannerX == 6) {
                playTrack(6);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 55 + lastTouchY - 2, 240, 2);
            graphics.fillRect(0, 55 + lastTouchY + 40 - (lastTouchY << 1), 240, 2);
            drawGradient(graphics, 0, 55 + lastTouchY, 240, 40 - (lastTouchY << 1), 0, 1846243);
            graphics.setClip(0, 26, 240, 320);

            int x = 216 - arrowImage.getWidth();
            if (bannerX < 40) {
                graphics.drawImage(arrowImage, x, 46, 0);
            }
            if (bannerX < 41) {
                drawText(graphics, text, x >> 1, 75, 0, 18, 0);
            }
            // Frames 41 to 45 each move both rules 4 px inward, so the band height 40 - 2 *
            // lastTouchY shrinks by 8 per frame.
            if (bannerX > 40 && bannerX < 46) {
                lastTouchY += 4;
            }
            if (bannerX > 45) {
                bonusOffset += 120;
            }
        }
        bannerX++;
    }

    private static void drawRowsPanel() {
        if (GameState.stage != 1) {
            // Outside stage 1 the panel height shrinks to three quarters on each call. The end of
            // the method restores it to three font-2 lines plus 6.
            bottomY = bottomY * 3 / 4;
        }
        if (gameMode2 == 2) {
            // This return leaves bottomY without the restore.
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        scrollLine(239, bottomY, 72);
        // Scores are drawn only on banner frames 6 to 66.
        if (bannerX <= 5 || bannerX >= 67) {
            bottomY = (fontHeights[2] * 3) + 6;
            return;
        }
        int y = 240 + (bottomY >> 1) - (GameState.stage == 1 ? 6 : 0);
        drawSlotButton(GameState.homeTeam, 62, y, 16);
        drawSlotOutline(graphics, 62, y, 0, 16);
        drawSlotButton(GameState.awayTeam, 157, y, 16);
        drawSlotOutline(graphics, 157, y, 0, 16);
        drawText(graphics, labelTable[GameState.homeTeam], 52, y, 0, 20, 0);
        drawText(graphics, labelTable[GameState.awayTeam], 188, y, 0, 17, 0);
        // the scoring side's number blinks
        if (GameState.stage != 1 || GameState.scoringTeam == GameState.homeTeam || GameState.blinkTimer % 6 < 3) {
            // isFirstFrame decides which of teamA and teamB sits on the left.
            GameState team = isFirstFrame ? GameState.teamA : GameState.teamB;
            drawText(graphics, new StringBuffer().append("").append(team.score).toString(), 112, y, 0, 20, 0);
        }
        if (GameState.stage != 1 || GameState.scoringTeam == GameState.awayTeam || GameState.blinkTimer % 6 < 3) {
            GameState team = isFirstFrame ? GameState.teamB : GameState.teamA;
            drawText(graphics, new StringBuffer().append("").append(team.score).toString(), 129, y, 0, 17, 0);
        }
        drawText(graphics, "-", 120, y, 0, 18, 0);
        if (GameState.stage == 1) {
            int textY = y + fontHeights[1];
            drawText(graphics, statusText, 120, textY, 2, 2, 0);
        }
        bottomY = (fontHeights[2] * 3) + 6;
    }

    private static void drawSlotPanel() {
        prepareTextPanel();
        if (GameState.subState != 3) {
            inputText = fitTextWidth(inputText, 53, 223);
            int lines = countLines(inputText);
            // More than three wrapped lines grow the panel to fit them.
            if (lines > 3) {
                bottomY = (fontHeights[2] * lines) + 6;
            }
        }
        scrollLine(210, bottomY + 6, 35);
        if (bannerX > 5 && bannerX < 30) {
            // Choices replace the text only in subState 12, with a slot whose endMarks and
            // slotCounts differ.
            if (activeSlot == -1 || endMarks[activeSlot] == slotCounts[activeSlot] || GameState.subState != 12) {
                inputText = wrapText(inputText, 167);
                inputText = fitTextWidth(inputText, 53, 223);
                int lines = countLines(inputText);
                int offsetY = (bottomY - (lines * 9)) / 2;
                drawTextLine(inputText, 53, 210 + offsetY, 9, 1, 1, 0, -1);
            } else {
                drawSlotChoices(activeSlot, bannerX < 17 ? 3 : 0);
            }

            if (GameState.subState == 2) {
                drawSlotArrows(5, 206 + bottomY - cameraY2, 1);
            } else {
                drawSlotArrows(5, 206 + bottomY - cameraY2, 0);
            }
        }
        bottomY = (fontHeights[2] * 3) + 6;
    }

    private static void drawSlotChoices(int slot, int mode) {
        drawSlotHeader(slot, 53, 225);
        graphics.setColor(13421772);
        int count = endMarks[slot] - slotCounts[slot];
        for (int i = 0; i < endMarks[slot] - slotCounts[slot]; i++) {
            graphics.setClip(53, 207, 187, bottomY + 6);
            graphics.setColor(mode == 3 ? 0 : 39168);
            // Rows are centred on y 230 in 10 px steps. With count 3 the offsets are -10, 0 and
            // +10.
            int arrowY = 230 + (i * 2 - count + 1) * 10 / 2 + 3;
            // Mode 0 points the triangle up; other modes point it down.
            graphics.fillTriangle(191, arrowY - (mode == 0 ? 0 : 5), 200, arrowY - (mode == 0 ? 0 : 5), 195, arrowY - (mode == 0 ? 5 : 0));
            // slotOrder holds six entries per slot.
            drawText(graphics, menuLabels[slot][slotOrder[6 * slot + i + mode + 3 - endMarks[slot]]], 78,
                    234 + fontMetrics[2] + (i * 2 - count + 1) * 10 / 2, 2, 9, 0);
        }
    }

    private static void drawMenuItems(Graphics g, int x, int y, int itemCount, int baseWidth, int[] itemLabels, int textOffset) {
        int startIdx;
        int itemHeight = itemCount == 2 ? 27 : 18;

        g.setClip(0, 0, 240, 320);

        // Screens 101, 3 and 137 start at the scroll offset counter. counter is zeroed for every
        // screen except 101 and 3.
        if (screenId == 101 || screenId == 3 || screenId == 101 || screenId == 137) {
            startIdx = 1;
        } else {
            startIdx = 0;
        }

        if (screenId != 101 && screenId != 3) {
            counter = 0;
        }

        int index = 0 + (startIdx != 0 ? counter : 0);

        for (int i = index; i < itemCount; i++) {
            // Hidden rows do not advance y, so the visible rows close up.
            if (!slot4Enabled && screenId == 101 && i == 4) {
                continue;
            }
            if (screenId == 101 && i == 5) {
                continue;
            }
            if (!slot6Enabled && screenId == 101 && i == 6) {
                continue;
            }

            if (highlightIndex != baseWidth) {
                highlightIndex = baseWidth;
            }

            if (i == menuIndex) {
                if (isOnGround) {
                    GameObject.menuObject.sprite.paintFrame(g, 57, 0, 32, y, 0, 0);
                } else {
                    GameObject.menuObject.sprite.paintFrame(g, 56, 0, 32, y, 0, 0);
                }
            } else {
                GameObject.menuObject.sprite.paintFrame(g, 58, 0, 32, y, 0, 0);
            }

            int textY = y + 1 + fontHeights[1] / 2;
            int textX = x + textOffset;

            if (screenId == 101 && i == 4) {
                drawText(g, getString(itemLabels[i]), textX + 2, textY, 1, 2, 1);
            } else if (screenId == 101 && i == 6) {
                drawText(g, getString(itemLabels[i]), textX + 2, textY, 1, 2, 1);
            } else {
                drawText(g, getString(itemLabels[i]), textX + 2, textY, 1, 2, 0);
            }

            // The logo blinks, shown on 4 of every 7 elapsedTime2 ticks.
            if ((screenId == 101 && i == 4 || screenId == 101 && i == 5) && elapsedTime2 % 7L < 4L) {
                Device.drawImage(g, logoImage, x + iconOffsetX + 128, textY, 0);
            }

            // Rows are 45 px apart for two items and 36 px otherwise.
            y += 18 + itemHeight;
        }
    }

    private static void resetClip() {
        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawFrame(int x, int y, int width, int height, int borderColor, int fillColor) {
        drawTabButton(x, y, width, height, borderColor, 0, fillColor, 0);
    }

    private static void drawFramedBox(int x, int y, int width, int depth, int borderColor, int midColor, boolean highlightTop) {
        drawBevelBox(x, y, width, depth, borderColor, midColor, highlightTop);
    }
}
