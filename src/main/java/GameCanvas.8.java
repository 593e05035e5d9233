import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static boolean firstRun = true;
    public static long startTime = 0L;
    public static long elapsedTime;
    private static Graphics graphics;
    private static SpriteSheet currentScreen;
    public static int[] workInts;
    public static int counter;
    public static int tick = 0;
    private static int phaseIndex;
    private static boolean isDemo;
    private static SpriteSheet audioPlayer;
    private static boolean isRestored;
    public static byte[] slotOrder;
    public static byte[] slotCounts;
    private static int anchorY;
    public static String statusText;
    private static int hintKey;
    public static int bannerX;
    public static int stageIndex;
    public static int animTick;
    private static int blinkCounter2;
    private static int menuIndex;
    public static int cursorIndex;
    private static int[] defaultSlots;
    public static int lastState;
    public static boolean autoPlay2;
    public static int bestScore;
    public static boolean fastMode;
    private static boolean needsRedraw;
    private static int[] menuIds;
    public static int arrowOffset;
    public static int currentTrack;
    public static int doorCount;
    public static int chestCount;
    public static int cameraX;
    public static boolean fullRedraw;
    public static int gameMode;
    public static int animPhase;
    public static boolean isParticleOn;
    public static boolean hasSpecial1;
    private static boolean hasSpecial2;
    private static boolean autoSave;
    public static byte[] fontMetrics;
    public static byte[] fontHeights;
    public static int centerX;
    public static int gridMargin;
    public static int gridStride;
    public static boolean cursorBlinkOn;
    public static int gameMode2;
    public static short[][] cardWeights;
    private static int eventCount;
    private static byte[] messageBytes;
    private static String[] cellLabels;
    public static String[] playerNames;
    public static String[][] menuLabels;
    public static byte[] cardData;
    private static boolean audioEnabled;
    private static byte[] cellNumbers;
    private static int choiceCount;
    private static int menuMode;
    private static boolean hintMode;
    private static int hintIndex;
    private static int hpBarPad;
    private static int variant;
    private static boolean hasBackup;
    public static boolean isFirstPlayer;
    private static boolean canResume;

    private static void drawSelectionPanel() {
        // hintKey -1 makes the bottom label fall back to string 14. Otherwise it uses 299, which
        // is set only when autoPlay2 is off.
        hintKey = -1;
        if (needsRedraw) {
            drawBackdrop(true, false);
            needsRedraw = false;
        }
        // In fast mode the scene behind the panel is not redrawn each frame.
        if (!fastMode) {
            graphics.setClip(0, 0, 240, 320);
            drawScene();
        }

        graphics.setClip(0, 0, 240, 320);
        fillPanelBorder(13, 33, 214, 226, 0x060612, true);
        graphics.setColor(0x120625);
        graphics.fillRect(16, 36, 208, 51);
        drawSunkenFrame(13, 87, 224, 87);

        if (!autoPlay2) {
            hintKey = 299;
        }
        if (hintMode) {
            // draw hint mode
            Sprites.hud.sheet.drawFrame(graphics, 33, 0, 4, 54, 0, 0);
            drawText(graphics, playerNames[hintIndex], 120, 60, 1, 2, 0);
            drawPortrait(hintIndex, 25, 58);
            drawBar(135, 58, 57, 4, 0);

            // rowCount is 14 minus this entry's slot count. Rows 0..10 come from team players;
            // later rows use string 447 and hpBarPad.
            int rowCount = 14 - slotCounts[hintIndex];

            // hold the list for a moment, then scroll it upward and wrap around
            animTick++;
            if (animTick < 20) {
                anchorY = 94;
            } else {
                anchorY--;
                if (anchorY + rowCount * 13 < 94) {
                    anchorY = 240;
                }
            }

            // Label order starts as the identity over 16 slots. Each entry has 6 bytes in
            // slotOrder: three first indices, then three partners. A first index of -1 skips that
            // swap.
            byte[] temp = new byte[16];
            for (int k = 0; k < 16; k++) {
                temp[k] = (byte) k;
            }

            // apply up to three swaps of label order for this entry
            for (int j = 0; j < 3; j++) {
                if (slotOrder[hintIndex * 6 + j] != -1) {
                    byte temp2 = temp[slotOrder[hintIndex * 6 + j]];
                    temp[slotOrder[hintIndex * 6 + j]] = temp[slotOrder[hintIndex * 6 + j + 3]];
                    temp[slotOrder[hintIndex * 6 + j + 3]] = temp2;
                }
            }

            for (int col = 0; col < rowCount; col++) {
                if (anchorY + col * 13 < 94 || anchorY + col * 13 > 240) {
                    continue;
                }
                drawText(graphics, "" + (col + 1), 20, anchorY + col * 13 + 3, 2, 1, 0);
                drawText(graphics, (col < 11) ? getString(Match.teams[hintIndex].players[col].position + 221)
                        : getString(447), 40, anchorY + col * 13 + 3, 2, 1, 0);
                drawText(graphics, menuLabels[hintIndex][temp[col]], 120, anchorY + col * 13 + 3, 2, 2, 0);
                drawText(graphics, "" + ((col < 11) ? Match.teams[hintIndex].players[col].rating : hpBarPad)
                        + getString(448), 220, anchorY + col * 13 + 3, 2, 4, 0);
            }
        } else {
            // With menuMode 0 the slot number indexes cellLabels directly. Any other mode maps it
            // through cellNumbers first. The same rule applies to both sides and to each event
            // row.
            int i = (menuMode == 0) ? defaultSlots[Match.homeSide] : cellNumbers[defaultSlots[Match.homeSide]];
            Sprites.hud.sheet.drawFrame(graphics, 34, 0, 0, 41, 0, 0);

            if (currentTrack == 1) {
                drawPortrait(Match.homeSide, 45, 46);
                drawText(graphics, cellLabels[i], 46, 46 + fontHeights[1] + 20, 1, 1, 0);
            } else {
                drawFigure(graphics, i, 44, 47);
                drawFigureFrame(graphics, 44, 47, 0x503768);
                drawText(graphics, cellLabels[i], 55, 60 + fontHeights[1] + 3, 1, 2, 0);
            }

            int j = (menuMode == 0) ? defaultSlots[Match.awaySide] : cellNumbers[defaultSlots[Match.awaySide]];
            if (currentTrack == 1) {
                drawPortrait(1 - Match.homeSide, 175, 46);
                drawText(graphics, cellLabels[j], 199, 46 + fontHeights[1] + 20, 1, 4, 0);
            } else {
                drawFigure(graphics, j, 174, 47);
                drawFigureOutline(graphics, 174, 47);
                drawText(graphics, cellLabels[j], 185, 60 + fontHeights[1] + 3, 1, 2, 0);
            }

            int cellCount;
            // isFirstPlayer decides which team's goals come first in the score line.
            drawText(graphics, "" + (isFirstPlayer ? Match.home.goals : Match.away.goals) + " " + getString(444) + " " + (isFirstPlayer ? Match.away.goals : Match.home.goals), 112, 46 + fontHeights[0] + 1 + 0, 0, 2, 0);
            // Row count is 10 statistic rows plus one row per event. currentTrack 100 shows
            // statistics only. A goal total above 100 forces 110 rows. autoPlay2 removes 10 rows
            // from whichever case applied.
            if (currentTrack == 100) {
                cellCount = 10;
            } else if (Match.home.goals + Match.away.goals > 100) {
                cellCount = 110;
            } else {
                cellCount = 10 + eventCount;
            }

            if (autoPlay2) {
                cellCount -= 10;
            }

            // Row k maps to statistic i3 = k - eventCount, so the first eventCount rows hold
            // events and i3 reaches 0 at the first statistic row.
            int h = eventCount;
            // Scroll: the list holds at y 94 for the first 20 ticks, then rises one pixel per
            // call. Once the last row has passed above 94 it restarts from 240. With 20 rows that
            // happens when anchorY drops below -166.
            animTick++;
            if (animTick < 20) {
                anchorY = 94;
            } else {
                anchorY--;
                if (anchorY + cellCount * 13 < 94) {
                    anchorY = 240;
                }
            }

            for (int k = 0; k < cellCount; k++) {
                String tempString;
                int i3 = k - h;
                // Only rows whose top lies in 94..240 are drawn. Rows outside that band still keep
                // their spacing.
                if (anchorY + k * 13 < 94 || anchorY + k * 13 > 240) {
                    continue;
                }
                // For event rows i3 is negative. This lookup is replaced with the built event text
                // below.
                tempString = getString(265 + i3);

                // the first rows describe recorded events, the rest show statistics
                if (k < h) {
                    tempString = "";

                    // Each event takes 6 bytes. Byte 2 picks the side. Byte 1 names the label.
                    // Byte 3 holds the minute, where -1 adds string 213 and -2 adds nothing. When
                    // byte 0 differs from byte 2, string 427 is added.
                    if (messageBytes[k * 6 + 2] == 0 && isFirstPlayer) {
                        int j3 = (menuMode == 0) ? defaultSlots[Match.homeSide] : cellNumbers[defaultSlots[Match.homeSide]];
                        tempString = tempString + cellLabels[j3] + " ";
                    } else {
                        int j3 = (menuMode == 0) ? defaultSlots[Match.awaySide] : cellNumbers[defaultSlots[Match.awaySide]];
                        tempString = tempString + cellLabels[j3] + " ";
                    }

                    if (messageBytes[k * 6] != messageBytes[k * 6 + 2]) {
                        tempString += getString(427);
                    }

                    if (messageBytes[k * 6 + 2] == 0) {
                        // A side-0 label is found by matching byte 1 against byte 8 of each
                        // 13-byte cardData record for the first 16 records. If nothing matches, no
                        // label is added.
                        for (int k3 = 0; k3 < 16; k3++) {
                            if (messageBytes[k * 6 + 1] == cardData[0 + k3 * 13 + 8]) {
                                tempString += menuLabels[0][k3] + " ";
                                break;
                            }
                        }
                    } else {
                        tempString = tempString + menuLabels[1][messageBytes[k * 6 + 1]] + " ";
                    }

                    if (messageBytes[k * 6 + 3] == -1) {
                        tempString += getString(213);
                    } else if (messageBytes[k * 6 + 3] != -2) {
                        tempString += " " + messageBytes[k * 6 + 3] + "'";
                    }
                }

                if (k > h - 1) {
                    int xPos = cardWeights[Match.homeSide][i3];
                    int yPos = cardWeights[Match.awaySide][i3];
                    // Statistics 8 and 9 are percentages of the value two rows further on. 7 of 10
                    // shows as 70, and a zero base shows 0. Every row past 7 gets a "%".
                    if (i3 == 8 || i3 == 9) {
                        xPos = (cardWeights[Match.homeSide][i3 + 2] == 0) ? 0 : (100 * cardWeights[Match.homeSide][i3] / cardWeights[Match.homeSide][i3 + 2]);
                        yPos = (cardWeights[Match.awaySide][i3 + 2] == 0) ? 0 : (100 * cardWeights[Match.awaySide][i3] / cardWeights[Match.awaySide][i3 + 2]);
                    }

                    drawText(graphics, "" + xPos + ((i3 > 7) ? "%" : " "), 20, anchorY + k * 13, 2, 1, 0);
                    drawText(graphics, "" + yPos + ((i3 > 7) ? "%" : " "), 220, anchorY + k * 13, 2, 4, 0);
                }
                drawText(graphics, tempString, 120, anchorY + k * 13, 2, 2, 0);
            }
        }

        if (currentTrack != 1) {
            drawLabel(getString((hintKey != -1) ? hintKey : 14), 0, 297, 240, fontMetrics[2] + 10, 0x7F187B05);
        }
        drawHeader(getString(8), false, true);
        processState();
    }

    private static void drawStatusPanel() {
        // The backdrop and panel text are drawn once per needsRedraw. The menu items and header
        // are drawn on every call.
        if (needsRedraw) {
            drawBackdrop(true, false);

            if (!fastMode) {
                graphics.setClip(0, 0, 240, 320);
                drawScene();
            }

            drawPanel(10, 167, 220, 91);
            if (menuIndex == 0) {
                // Variants up to 2 use strings 253/254, and higher variants use 255/256.
                drawText(graphics, getString(253 + ((variant <= 2) ? 0 : 1) * 2), 120, 190, 2, 2, 0);
                drawText(graphics, getString(257), 120, 208, 2, 2, 0);
                drawTextLine(wrapText(getString(258), 200), 120, 227, 9, 1, 2, 0, -1);

            } else if (!canResume || choiceCount < 0) {
                drawTextLine(wrapText(getString(254 + ((variant <= 2) ? 0 : 1) * 2), 200), 120, 217, 9, 1, 2, 0, -1);
            } else {
                drawFigure(graphics, cellNumbers[defaultSlots[0]], 55, 186 + fontMetrics[2] - fontHeights[2] - 14);
                drawFigureOutline(graphics, 55, 186 + fontMetrics[2] - fontHeights[2] - 14);
                loadSlotTiles(0, cellNumbers[defaultSlots[0]], 0);
                drawText(graphics, playerNames[0], 92, 186, 2, 1, 0);
            }

            needsRedraw = false;
        }

        menuIds = new int[]{
            195, 196
        };
        drawMenuItems(graphics, 122, 74, 2, menuIndex, menuIds, 0);
        int titleId = 0;
        // Title strings: variant 0 gives 30 or 79 depending on hasBackup, variants 1..4 give
        // 80..83, and anything else gives 196.
        switch (variant) {
            default:
                titleId = 196;
                break;

            case 0:
                titleId = hasBackup ? 30 : 79;
                break;

            case 1:
            case 2:
                titleId = 79 + variant;
                break;

            case 3:
            case 4:
                titleId = 82 + variant - 3;
                break;
        }
        drawHeader(getString(titleId), true, choiceCount != -1 && canResume || menuIndex == 0);
        processState();
    }

    private static void drawMenuOptions() {
        int j;
        boolean flag;
        if (needsRedraw) {
            drawBackdrop(!fastMode, fastMode);
            drawMenuBar();
            graphics.setClip(0, 0, 240, 320);
            drawScene();
        }

        // The reduced menu starts its strings 3 entries later. It has 2 rows in fast mode instead
        // of 5, and 1 toggle row instead of 4. Outside fast mode there are always 7 rows.
        flag = (gameMode2 == 2 || gameMode2 == 6 || autoPlay2);
        if (fastMode) {
            j = flag ? 2 : 5;
        } else {
            j = 7;
        }

        menuIds = new int[j];
        for (int k = 0; k < j; k++) {
            menuIds[k] = 89 + k + (flag ? 3 : 0);
        }

        // The panel is centered on y 140. For 5 rows, l = 80 and the panel is 149 tall.
        int l = 140 - j * 24 / 2;
        if (needsRedraw) {
            drawPanel(16, l, 208, 29 + j * 24);
        }

        // on a full redraw every row is drawn, otherwise only the selected one
        for (int i1 = 0; i1 < j; i1++) {
            // When needsRedraw is clear, only the selected row is repainted.
            if (!needsRedraw && i1 != menuIndex) {
                continue;
            }
            int j1 = l + 18 + i1 * 24;
            if (i1 == menuIndex) {
                Sprites.menu.sheet.drawFrame(graphics, 53, 0, 15, l + i1 * 24 + 13 + 3, 0, 0);
            }

            if (i1 < (flag ? 1 : 4)) {
                Sprites.hud.sheet.drawFrame(graphics, 11, 0, 145, j1 + 2, 0, 0);
                if (i1 == menuIndex) {
                    drawBar(163, j1 + 3, 24, 1, 0);
                }
            }

            j1 += 10;
            drawText(graphics, getString(menuIds[i1]), 38, j1, 2, 0x11, 0);

            if (i1 < (flag ? 1 : 4)) {
                // Toggle rows show string 250 when on and 251 when off. In the reduced menu row 0
                // follows audioEnabled. In the full menu row 0 follows hasSpecial1, and row 3
                // follows audioEnabled.
                boolean flag1 = (i1 == 0 && (flag ? audioEnabled : hasSpecial1))
                        || (i1 == 1 && hasSpecial2)
                        || (i1 == 2 && autoSave)
                        || (i1 == 3 && audioEnabled);

                drawText(graphics, getString(250 + (flag1 ? 0 : 1)), 163, j1, 2, 0x12, 0);
            }
        }

        if (needsRedraw) {
            needsRedraw = false;
        }
        // The last header argument is true only when the selection is below the toggle rows.
        drawHeader(getString(33), true, menuIndex > (flag ? 0 : 3) + 0);
        processState();
    }

    private static void drawDialog() {
        int h = 0;
        graphics.setClip(0, 0, 240, 320);
        if (needsRedraw) {
            drawBackdrop(true, false);
            needsRedraw = false;
            drawScene();
            String s1;
            if (!isDemo && !isRestored) {
                s1 = getString(308 + phaseIndex);
            } else {
                // Variant 4 uses the same string offset as variant 3.
                s1 = getString(308 + phaseIndex + ((variant == 4) ? variant - 1 : variant));
            }

            s1 = fitTextWidth(s1, 5 + ((!isDemo && !isRestored) ? 5 : 18), 223);
            countLines(s1);

            h = (!isDemo && !isRestored) ? 188 : 170;
            // The panel is centered vertically. Height 188 gives a top of 41, and height 170 gives
            // a top of 50.
            drawPanel(5, 320 - h - 50 >> 1, 230, h + 50);

            if (!isDemo && !isRestored) {
                drawTextBlock(getString(308 + phaseIndex), 120, 128, fontMetrics[1], 3, 0, -1, false, true);
            } else {
                drawTextBlock(s1, 18, 87, fontMetrics[2], 1, 0, -1, false, true);
            }

            drawHeader(getString(305 + ((!isDemo && !isRestored) ? 0 : 1)), false, true);
        }

        // Mask 8448 combines key bits 256 and 8192. Either one leaves the dialog.
        if (isKeyPressed(8448)) {
            changeState((!isDemo && !isRestored) ? 122 : 102);
        }
    }

    private static void drawBottomBar() {
        int yPos;
        replayCommands();

        if (isParticleOn) {
            initParticles();
            isParticleOn = false;
        }

        if (gameMode == 2) {
            drawStreaks();
        } else if (gameMode == 1) {
            updateStars();
        }

        if (isKeyPressed(256)) {
            cursorBlinkOn = !cursorBlinkOn;
        }

        // Key 4096 always leaves. Key 256 leaves only once gridStride has reached gridMargin. In
        // that case the toggle just above is overridden and cursorBlinkOn ends up true.
        if (isKeyPressed(4096) || gridStride == gridMargin && isKeyPressed(256)) {
            cursorBlinkOn = true;
            fullRedraw = true;
            Match.replayEnded = true;
            setGameState(4);
            return;
        }

        yPos = 320 - fontMetrics[2] - 2;
        drawBars(219, false);

        if (blinkCounter2 % 10 < 5) {
            drawText(graphics, getString(438), 5, 12, 0, 0x11, 0);
        }

        for (int l = 0; l < 2; l++) {
            // Arrow 0 lights on key 64 and arrow 1 on key 4, whether pressed or held. Lighting
            // either one also clears cursorBlinkOn.
            if ((isKeyPressed(64) || isKeyHeld(64)) && l == 0 || (isKeyPressed(4) || isKeyHeld(4)) && l == 1) {
                graphics.setColor(251, 207, 2);
                cursorBlinkOn = false;
            } else {
                graphics.setColor(0xFFFFFF);
            }
            drawText(graphics, (l == 0) ? "4" : "6", ((l == 0) ? 3 : 75) + arrowOffset, 312, 2, 9, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillTriangle(((l == 0) ? 21 : 64) + arrowOffset, yPos - 6, ((l == 0) ? 13 : 72) + arrowOffset, yPos + 4 - 6, ((l == 0) ? 21 : 64) + arrowOffset, yPos + 4 + 4 - 6);
        }

        graphics.setColor(0xFFFFFF);
        graphics.drawRect(24 + arrowOffset, yPos + 1 - 6, 36, 5);
        graphics.setColor(228, 140, 6);

        // progress within a range that may wrap around at 2580
        int j1 = gridStride - centerX;
        int k1 = gridMargin - centerX;
        if (j1 < 0) {
            j1 = gridStride + 2580 - centerX;
        }

        if (k1 <= 0) {
            k1 = gridMargin + 2580 - centerX;
        }

        graphics.fillRect(25 + arrowOffset, yPos + 2 - 6, 35 * j1 / k1, 4);
        graphics.setColor(0xFF0000);
        // At the end of the range a solid square is shown. Otherwise the marker shows for 5 of
        // every 10 counts of blinkCounter2: two bars while cursorBlinkOn is set, a triangle when
        // it is not.
        if (gridStride == gridMargin) {
            graphics.fillRect(90 + arrowOffset, yPos + 1 - 6, 8, 8);
        } else if (blinkCounter2 % 10 < 5) {
            if (cursorBlinkOn) {
                graphics.fillRect(90 + arrowOffset, yPos + 1 - 6, 4, 8);
                graphics.fillRect(96 + arrowOffset, yPos + 1 - 6, 4, 8);
            } else {
                graphics.fillTriangle(91 + arrowOffset, yPos - 6, 99 + arrowOffset, yPos + 4 - 6, 91 + arrowOffset, yPos + 4 + 4 - 6);
            }
        }

        drawText(graphics, "5", 105 + arrowOffset, 312, 2, 9, 0);
    }

}
