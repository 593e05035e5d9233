import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All game and screen state is static and shared. paintScreen draws whichever screen screenId
 * selects and reads that screen's keys in the same pass.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static boolean active = true;
    public static long elapsedTime = 0, elapsedTime2 = 0, elapsedTime3;
    public static boolean musicOn = true;
    private static Graphics graphics;
    private static SpriteSheet currentScreen;
    public static boolean slot4Enabled;
    public static boolean slot6Enabled;
    public static int bannerIndex;
    public static int[] colorTable;
    public static int counter;
    public static byte[] bitmapBytes;
    public static short[] shortBuf;
    public static int allocIndex = 0;
    private static byte[] dataBuffer, dataBuffer2;
    private static final byte[] colorTable2;
    public static int screenId, defaultColor;
    private static boolean canSave, canLoad;
    private static int animFrame2, animTimer;
    public static int coins2, itemTotal;
    private static SpriteSheet audioPlayer;
    public static int difficulty;
    private static int mode;
    public static int tutColor;
    public static byte[] slotCounts, endMarks;
    public static int currentLevel;
    public static Unit activeUnit;
    private static int anchorY;
    private static String statusText;
    private static int hintKey;
    public static boolean gameLoaded;
    public static int bannerX;
    public static int bottomY;
    public static int menuX;
    public static int bonusOffset;
    public static byte byteFlag;
    public static int cursorX, cursorY, lastSelection, frameCounter;
    public static int slotOffsetX, slotOffsetY;
    private static int blinkCounter2;
    private static int menuIndex;
    public static int cursor;
    private static int dragCount;
    private static int boardIndex;
    public static int airTime;
    public static boolean autoPlay2;
    public static int bestScore;
    public static boolean fastMode;
    public static boolean inDialog;
    private static int frameSkip;
    private static boolean needsRedraw;
    private static int[] menuIds;
    public static int stageId, cameraX, cameraY;
    public static boolean fullRedraw;
    public static int gameMode;
    public static int coinCount2, cardIndex, ammo;
    public static int bonusIndex;
    public static int maxAnim;
    public static boolean hasSpecial1;
    public static int slotNumber, unitIndex, boardState;
    public static byte[] fontMetrics;
    public static int centerX, gridStride, bitmapIndex, gameMode2;
    public static String[] playerNames;
    private static boolean audioEnabled;
    public static int channelSelect;
    private static byte[] boardLabels;
    private static int choiceCount;
    private static int bonusStreak;
    private static int menuMode;
    private static int variant;
    private static boolean firstMoveDone, hasBackup;
    public static boolean isFirstFrame;
    private static byte[] charFlags;

    private static void paintScreen() {
        // Every screen except 119 has needsRedraw set on each call, so their needsRedraw branches
        // run every frame. Only screen 119 draws its backdrop and header once and then keeps the
        // flag cleared.
        if (screenId != 119) {
            needsRedraw = true;
        }
        switch (screenId) {
            case 3: {
                paintPauseMenu();
                break;
            }
            case 50: {
                paintState50();
                break;
            }
            case 51: {
                paintState51();
                break;
            }
            case 101: {
                // Music starts on the call where blinkCounter2 has reached 1, and only while
                // musicOn is set. With audioEnabled it then clears musicOn so the track is not
                // started again.
                if (blinkCounter2 == 1 && musicOn) {
                    playTrack(10);
                    if (audioEnabled) musicOn = false;
                }
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fastMode) {
                        graphics.setClip(0, 0, 240, 320);
                        drawBackground();
                    }
                } else {
                    graphics.setClip(160, 140, 80, 157);
                    drawBackground();
                }
                menuIds = new int[] { 26, 27, 30, 38, 34, 41, 43, 33, 36 };
                itemTotal = 0;
                // Index 5 is never shown, and 4 and 6 only when their slot flags are set, so
                // itemTotal is between 6 and 8.
                for (int i = 0; i < menuIds.length; ++i) {
                    if ((GameCanvas.slot4Enabled || i != 4) && i != 5 && (GameCanvas.slot6Enabled || i != 6)) {
                        ++itemTotal;
                    }
                }
                int maxItems2 = 0, menuItems2 = 0, totalIndex2 = 0;
                // Walks forward from the scroll offset coins2 until six shown entries are counted,
                // skipping hidden indices. maxItems2 is the raw span those six cover. With coins2
                // 0 and both slots disabled, indices 4, 5 and 6 are skipped, so the span is 9.
                // With both slots enabled, only 5 is skipped and the span is 7. Indices past 6
                // always count, so the loop ends.
                while (menuItems2 < 6) {
                    if ((GameCanvas.slot4Enabled || totalIndex2 + coins2 != 4) && totalIndex2 + coins2 != 5 && (GameCanvas.slot6Enabled || totalIndex2 + coins2 != 6)) {
                        ++menuItems2;
                    }
                    ++maxItems2;
                    ++totalIndex2;
                }
                drawMenuItems(graphics, 120, 60, coins2 + maxItems2 > 9 ? 9 : (maxItems2 + coins2), menuIndex, menuIds, 0);
                final int max2 = (itemTotal < 6) ? itemTotal : 6;
                // This is the vertical centre of the visible rows at 36 pixels each. For six rows,
                // 65 + (216 - 18) / 2 = 164, and the clips below sit at 164 + 108 + 3 and 164 -
                // 108 - 19.
                final int anim2 = 65 + ((max2 * 36 - 18) / 2);
                if (!needsRedraw) {
                    graphics.setClip(98, anim2 + max2 * 36 / 2 + 3, 35, 20);
                    drawBackground();
                    graphics.setClip(98, anim2 - max2 * 36 / 2 - 14 - 5, 35, 20);
                    drawBackground();
                }
                // drawSlotFrame is only needed when there are more entries than the six visible
                // rows.
                if (itemTotal > 6) {
                    drawSlotFrame(115, anim2 - 2, max2 * 36 / 2 + 3, 0);
                }
                if (needsRedraw) {
                    drawHeader(getString(0), false, true);
                    needsRedraw = false;
                }
                drawLabel(getString(283), 0, 297, 240, GameCanvas.fontMetrics[2] + 10, 2132310789);
                drawHeader(getString(0), false, true);
                processState();
                drawCheatMode();
                break;
            }
            case 102: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fastMode) {
                        graphics.setClip(0, 0, 240, 320);
                    }
                    drawBackground();
                }
                // The full list has nine rows, but only two when menuMode is nonzero or mode is
                // 120. startY centres the panel around 138: 38 for nine rows and 108 for two, with
                // a panel height of 24 per row plus 29.
                int size2 = (menuMode == 0) ? 9 : 2;
                if (mode == 120) {
                    size2 = 2;
                }
                menuIds = new int[] { 116, 117, 118, 119, 120, 121, 122, 123, 124 };
                final int startY = 138 - (size2 + 1) * 20 / 2;
                if (needsRedraw) {
                    drawPanel(16, startY, 208, size2 * 24 + 29);
                }
                final int tCard = (menuMode == 0) ? dragCount : 0;
                for (int i = 0; i < size2; ++i) {
                    if (needsRedraw || i == menuIndex) {
                        // dragCount shifts the rows of the nine-row list. Only the selected row is
                        // repainted unless a full redraw is pending.
                        int iY = startY + 18 + (i - tCard) * 24;
                        if (i == menuIndex) {
                            Assets.instance.menuSprite.drawFrame(graphics, 54, 0, -2, iY - 2, 0, 0);
                        }
                        // The selected row gets its frame except row 8 while gameMode is 1,
                        // because bonusIndex is pinned to 3 there and cannot be changed.
                        if (i != menuIndex || (menuIndex == 8 && gameMode == 1 && bonusIndex == 3)) {
                        }
                        else {
                            drawSlotFrame(163, iY + 4, 41, 1);
                        }
                        iY += GameCanvas.fontMetrics[1] / 2 + 4;
                        drawText(graphics, getString(menuIds[i]), 26, iY, 2, ((i == menuIndex) ? 17 : 17), 0);
                        String optionString = "";
                        switch (i) {
                            case 0: {
                                // boardLabels holds bytes, and StringBuffer.append(byte) appends
                                // the number, not a character.
                                optionString = new StringBuffer().append(boardLabels[boardIndex]).append(" ").append(getString(102)).toString();
                                break;
                            }
                            case 1: {
                                optionString = getString(135 + channelSelect);
                                break;
                            }
                            case 2: {
                                optionString = getString(234 + bestScore);
                                break;
                            }
                            case 3: {
                                // In each setting, the last value of its cycle shows shared string
                                // 125. The other values index their own string run, so the counts
                                // passed to adjustWrapped must stay in step. For example,
                                // cardIndex has 7 values and 6 maps to 125, gameMode has 4 and 3
                                // maps to 125, and coinCount2 has 3 and 2 maps to 125.
                                optionString = getString((cardIndex == 6) ? 125 : (126 + cardIndex));
                                break;
                            }
                            case 4: {
                                optionString = getString((gameMode == 3) ? 125 : (141 + gameMode));
                                break;
                            }
                            case 5: {
                                optionString = getString((coinCount2 == 2) ? 125 : (144 + coinCount2));
                                break;
                            }
                            case 6: {
                                optionString = getString((ammo == 4) ? 125 : (146 + ammo));
                                break;
                            }
                            case 7: {
                                optionString = getString(250 + (hasSpecial1 ? 0 : 1));
                                break;
                            }
                            case 8: {
                                // bonusIndex 0 to 2 use strings 150 to 152, 3 uses 148 and 4 uses
                                // 125.
                                int bonusStrID = 125;
                                if (bonusIndex == 3) {
                                    bonusStrID = 148;
                                }
                                else if (bonusIndex == 4) {
                                    bonusStrID = 125;
                                }
                                else {
                                    bonusStrID = 150 + bonusIndex;
                                }
                                optionString = getString(bonusStrID);
                                break;
                            }
                        }
                        drawText(graphics, optionString, 163, iY, 2, ((i == menuIndex) ? 18 : 18), 0);
                    }
                }
                if (mode != 120) {
                    drawLabel(getString(17), 0, 297, 240, 15, 2132310789);
                }
                if (needsRedraw) {
                    needsRedraw = false;
                    drawHeader(getString(1), true, mode != 120);
                }
                drawHeader(getString(1), true, mode != 120);
                needsRedraw = false;
                menuIndex = adjustWrapped(1, 16, menuIndex, size2, true);
                if (menuIndex == 0) {
                    boardIndex = adjustWrapped(64, 4, boardIndex, 5, false);
                    writeSave(true);
                }
                if (menuIndex == 1) {
                    channelSelect = adjustWrapped(64, 4, channelSelect, 6, false);
                    writeSave(true);
                }
                else if (menuIndex == 2) {
                    bestScore = adjustWrapped(64, 4, bestScore, 2, false);
                }
                else if (menuIndex == 3) {
                    cardIndex = adjustWrapped(64, 4, cardIndex, 7, false);
                }
                else if (menuIndex == 4) {
                    // Switching gameMode to 1 forces bonusIndex to 3, and row 8 keeps it there
                    // while gameMode stays 1.
                    gameMode = adjustWrapped(64, 4, gameMode, 4, true);
                    if (gameMode == 1) {
                        bonusIndex = 3;
                    }
                }
                else if (menuIndex == 5) {
                    coinCount2 = adjustWrapped(64, 4, coinCount2, 3, false);
                }
                else if (menuIndex == 6) {
                    ammo = adjustWrapped(64, 4, ammo, 5, false);
                }
                else if (menuIndex == 7) {
                    if (isKeyPressed(64) || isKeyPressed(4)) {
                        hasSpecial1 = !hasSpecial1;
                    }
                }
                else if (menuIndex == 8) {
                    if (gameMode == 1) {
                        bonusIndex = 3;
                    }
                    else {
                        bonusIndex = adjustWrapped(64, 4, bonusIndex, 5, false);
                    }
                }
                processState();
                break;
            }
            case 103: {
                paintState103();
                break;
            }
            case 104: {
                paintState104();
                break;
            }
            case 105: {
                paintState105();
                break;
            }
            case 106: {
                paintState106();
                break;
            }
            case 107: {
                fullRedraw = true;
                // This screen draws nothing. It copies centerX into gridStride, flags a full
                // redraw and moves straight to screen 50.
                gridStride = centerX;
                changeState(50);
                break;
            }
            case 108: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!fastMode) {
                    graphics.setClip(0, 0, 240, 320);
                    drawBackground();
                }
                menuIds = new int[] { 184, 185, 186, 0 };
                drawMenuItems(graphics, 115, 101, 4, menuIndex, menuIds, 0);
                drawHeader(getString(11), true, true);
                processState();
                break;
            }
            case 109: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fastMode) {
                        graphics.setClip(0, 0, 240, 320);
                        drawBackground();
                    }
                }
                byteFlag = 0;
                drawHelpText();
                if (needsRedraw) {
                    drawHeader(getString(10), true, true);
                    needsRedraw = false;
                }
                processState();
                break;
            }
            case 110: {
                paintState110();
                break;
            }
            case 111:
            case 122: {
                processState();
                break;
            }
            case 112: {
                drawBackground();
                ++frameCounter;
                // Each step of the sway table is held for 4 frames, so the text swings between -2
                // and +2 pixels around x 120 in a 32-frame cycle.
                final byte[] flipFrames = { 0, 1, 2, 1, 0, -1, -2, -1 };
                drawHeader(getString(237), false, true);
                String continueGame = null;
                // The backup entry, string 44, replaces the variant's own title only for variant
                // 0.
                if (hasBackup && variant == 0) {
                    continueGame = getString(44);
                }
                else {
                    continueGame = getString(79 + variant);
                }
                drawPanel(5, 96, 230, 128);
                drawTextLine(new StringBuffer().append(getString(453)).append(continueGame).append(getString(454)).toString(), 120 + flipFrames[frameCounter / 4 % 8], 120, 20, 1, 2, 0, -1);
                processState();
                break;
            }
            case 113: {
                graphics.setClip(0, 0, 240, 320);
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                drawBackground();
                if (canSave && canLoad) {
                    final String s2 = wrapText(getString(347), 214);
                    final int totalLines2 = countLines(s2);
                    drawStyledPanel(5, 96, 230, 128, 0, 53);
                    drawButton(4, 81, getString(236), 1, 0, 2, true);
                    // The text is centred on y 141 using the font's line height from
                    // fontMetrics[2].
                    drawTextBlock(s2, 120, 141 - totalLines2 * GameCanvas.fontMetrics[2] / 2, GameCanvas.fontMetrics[2], 2, 0, -1, false, true);
                    graphics.setClip(0, 0, 240, 320);
                    loadSlotTiles(1, animFrame2, 0);
                    // The 33 extra pixels make room for the icon and spacing beside the name. Name
                    // and icon are placed from the same width so the pair is centred on the
                    // 240-pixel screen. For a name 60 pixels wide (93 in total), the name is at
                    // 164 and the icon at 77.
                    final int nameWidth2 = measureText(playerNames[1], 2) + 21 + 4 + 2 + 6;
                    drawText(graphics, playerNames[1], ((240 + nameWidth2) >> 1) - 2, 206, 2, 20, 0);
                    drawAnimFrame(graphics, animFrame2, ((240 - nameWidth2) >> 1) + 4, 199);
                }
                else {
                    paintContinueFallback();
                }
                drawHeader(getString(236), false, true);
                processState();
                break;
            }
            case 114:
            case 126: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                // hintKey is reset before the summaries because a summary may set it. The footer
                // only appends a hint string when one was set.
                hintKey = -1;
                drawBackground();
                if (bonusStreak > 0 && (choiceCount > 0 || firstMoveDone)) {
                    drawStreakSummary();
                }
                else if (choiceCount >= 3 && menuMode != 2 && screenId != 126) {
                    drawChoiceSummary();
                }
                else {
                    drawDefaultSummary();
                }
                drawLabel(new StringBuffer().append(getString(14)).append("   ").append((hintKey != -1) ? getString(hintKey) : "").toString(), 0, 297, 240, GameCanvas.fontMetrics[2] + 10, 2132310789);
                // The header is string 5 normally, 6 for variant 2 and 7 for variants 3 and 4.
                drawHeader(getString(5 + ((variant == 2) ? 1 : ((variant >= 3 && variant <= 4) ? 2 : 0))), screenId == 114, menuMode != 6);
                processState();
                break;
            }
            case 115: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!fastMode) {
                    graphics.setClip(0, 0, 240, 320);
                    drawBackground();
                }
                drawLevelSummary();
                drawLabel(getString(14), 0, 297, 240, GameCanvas.fontMetrics[2] + 10, 2132310789);
                drawHeader(getString(9), false, true);
                processState();
                break;
            }
            case 116: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!fastMode) {
                    graphics.setClip(0, 0, 240, 320);
                    drawBackground();
                }
                drawLevelSummary();
                // The header is string 6 for variants up to 2 and 7 above.
                drawHeader(getString(6 + ((variant <= 2) ? 0 : 1)), true, true);
                processState();
                break;
            }
            case 119: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fastMode) {
                        graphics.setClip(0, 0, 240, 320);
                        drawBackground();
                    }
                    drawHeader(getString(35), true, false);
                    needsRedraw = false;
                }
                drawDialog(getString(316));
                processState();
                break;
            }
            case 120: {
                paintState120();
                break;
            }
            case 121: {
                if (needsRedraw) {
                    graphics.setClip(0, 0, 240, 320);
                    drawBackground();
                    drawHeader(getString(93), true, false);
                    needsRedraw = false;
                }
                drawDialog(getString(346));
                processState();
                break;
            }
            case 123: {
                paintState123();
                break;
            }
            case 124: {
                if (inDialog) {
                    renderCommands();
                    drawBackdrop(true, true);
                }
                else if (needsRedraw) {
                    drawBackdrop(!fastMode, fastMode);
                    drawMenuBar();
                    needsRedraw = false;
                    if (!fastMode) {
                        drawBackground();
                    }
                }
                // In the gameMode2 2 pause menu the two ids are 194 and 193, so frameSkip 0 and 1
                // map to strings 194 and 193 here rather than 192 + frameSkip.
                if (gameMode2 == 2) {
                    if (frameSkip == 1) {
                        drawHeader(getString(193), false, true);
                    }
                    else {
                        drawHeader(getString(194), false, true);
                    }
                }
                else {
                    drawHeader(getString(192 + frameSkip), false, true);
                }
                menuIds = new int[] { 234, 235 };
                drawMenuItems(graphics, 115, 101, 2, menuIndex, menuIds, 0);
                processState();
                break;
            }
            case 125: {
                graphics.setClip(0, 0, 240, 320);
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fastMode) {
                        drawBackground();
                    }
                }
                drawFrame(24, 81, 192, 180, 4, 8962934);
                drawBevelBox(24, 81, 192, 162, 4, 2003762994, true);
                drawButton(32, 241, getString(79 + menuIndex), 2, 0, 2, true);
                drawPointer(120, 241 + 4, 41 + 16, 1, 0);
                anchorY = 81 + 11;
                // charFlags holds two bytes per entry: a flag, where 1 means the entry has an
                // icon, and then that icon's index. Five entries need at least ten bytes.
                final boolean playerTypeCharacter2 = charFlags[menuIndex * 2] != 1;
                if (playerTypeCharacter2) {
                    graphics.setColor(16777215);
                    final String anchorString = wrapText(getString(252), 180);
                    drawTextLine(anchorString, 120, 91, 9, 1, 2, 0, -1);
                }
                else {
                    loadSlotTiles(0, charFlags[menuIndex * 2 + 1], 0);
                    final String charString2 = new StringBuffer().append(playerNames[0]).append(" ").append(getString(101)).toString();
                    drawIconAt(graphics, charFlags[menuIndex * 2 + 1], 109, 91);
                    drawText(graphics, charString2, 120, 109, 1, 2, 0);
                }
                drawLockIndicator(playerTypeCharacter2 ? 1 : 0);
                if (isKeyPressed(64) || isKeyPressed(4)) {
                    menuIndex = adjustWrapped(64, 4, menuIndex, 5, true);
                    // Tiles are reloaded for the newly selected entry so the icon drawn next frame
                    // matches it.
                    loadSlotTiles(0, charFlags[menuIndex * 2 + 1], 0);
                }
                if (needsRedraw) {
                    drawHeader(getString(93), true, false);
                    needsRedraw = false;
                }
                processState();
                break;
            }
            case 129: {
                // animTimer 0 gives three entries starting at string 79, and 1 gives two entries
                // starting at 82.
                final int offsetTitle2 = (animTimer == 0) ? 79 : 82;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fastMode) {
                        graphics.setClip(0, 0, 240, 320);
                        drawBackground();
                    }
                    if (animTimer == 0) {
                        menuIds = new int[] { offsetTitle2, offsetTitle2 + 1, offsetTitle2 + 2 };
                    }
                    else if (animTimer == 1) {
                        menuIds = new int[] { offsetTitle2, offsetTitle2 + 1 };
                    }
                    drawMenuItems(graphics, 120, 105 + 1, menuIds.length, menuIndex, menuIds, 0);
                }
                drawHeader(getString(28 + animTimer), true, true);
                processState();
                break;
            }
            case 131: {
                if (needsRedraw) {
                    drawBackdrop(!fastMode, fastMode);
                    if (!fastMode) {
                        drawBackground();
                    }
                    needsRedraw = false;
                    drawHeader(getString(32), true, true);
                }
                menuIds = new int[] { 96, 97, 98 };
                drawMenuItems(graphics, 120, 105 + 1, 3, menuIndex, menuIds, 0);
                processState();
                menuIndex = adjustWrapped(1, 16, menuIndex, 3, true);
                break;
            }
            case 132:
            case 180: {
                // Only the first pressed key in this order is passed on each frame, as its own
                // code. 0 is passed when no listed key is down.
                int keys2 = 0;
                if (isKeyPressed(8448)) {
                    keys2 = 25;
                }
                else if (isKeyPressed(1)) {
                    keys2 = 21;
                }
                else if (isKeyPressed(16)) {
                    keys2 = 32;
                }
                else if (isKeyPressed(64)) {
                    keys2 = 23;
                }
                else if (isKeyPressed(4)) {
                    keys2 = 24;
                }
                else if (isKeyPressed(4096)) {
                    keys2 = 26;
                }
                // An accepted code sets defaultColor to 101 and game state 5 and opens screen 101.
                if (CodeEntry.handleKey(keys2)) {
                    defaultColor = 101;
                    setGameState(5);
                    changeState(101);
                }
                CodeEntry.paint(graphics);
                // The prompt is shown only while nothing has been entered.
                if (CodeEntry.getLength() == 0) {
                    drawText(graphics, getString(317), 120, 140, 0, 2, 0);
                }
                break;
            }
            case 137: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fastMode) {
                        graphics.setClip(0, 0, 240, 320);
                        drawBackground();
                    }
                    drawHeader(getString(38), true, true);
                    needsRedraw = false;
                }
                menuIds = new int[] { 28, 29, 31, 32 };
                drawMenuItems(graphics, 120, 86, menuIds.length, menuIndex, menuIds, 0);
                drawLabel(getString(15), 0, 297, 240, GameCanvas.fontMetrics[2] + 10, 2132310789);
                drawHeader(getString(38), true, true);
                processState();
                break;
            }
            case 139: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                graphics.setClip(0, 0, 240, 320);
                drawBackground();
                menuIds = new int[] { 234, 235 };
                drawMenuItems(graphics, 115, 101, 2, menuIndex, menuIds, 5);
                drawHeader(getString(477), false, true);
                drawPanel(20, 196, 200, 88);
                final String s3 = wrapText(getString(461), 180);
                final int totalLines3 = countLines(s3);
                // The wrapped text is centred on y 240 with 12-pixel lines. Three lines start at
                // 240 - 18 = 222.
                drawTextLine(s3, 120, 240 - totalLines3 * 12 / 2, 12, 1, 2, 0, -1);
                processState();
                break;
            }
            default:
                break;
        }
        // Counts paint calls; screen 101 reads it to start its music once.
        blinkCounter2++;
    }

    /**
     * Draws the pause menu and handles its keys. Nothing happens once gameLoaded is set.
     */
    private static void paintPauseMenu() {
        if (GameCanvas.gameLoaded) {
            return;
        }
        final boolean specialStage = GameCanvas.stageId == 99;
        boolean advanceTurn = specialStage || GameState.phase != 0 || GameCanvas.gameMode2 == 6 || (GameState.phase == 9 && isTurnDone());
        boolean highlightAction = (GameCanvas.gameMode2 == 2);
        boolean showProperties = false;
        boolean set2 = specialStage || GameCanvas.autoPlay2;
        if (needsRedraw) {
            if (inDialog) {
                renderCommands();
            } else {
                drawSlotArrows(cameraX, cameraY);
                renderWorld();
                drawMenuBar();
            }
            drawBackdrop(true, true);
            needsRedraw = false;
        }
        // The order of these checks matters: dialog, then set2, then gameMode2 2, then
        // advanceTurn. They give 3, 4, 4, 5 or 7 entries, and realIndex2 and the screen tables
        // below assume the same precedence.
        if (inDialog) {
            menuIds = new int[] { 187, 192, 193 };
        } else if (set2) {
            menuIds = new int[] { 187, 191, 192, 193 };
        } else if (highlightAction) {
            menuIds = new int[] { 187, 191, 194, 193 };
        } else if (advanceTurn) {
            menuIds = new int[] { 187, 190, 191, 192, 193 };
        } else {
            menuIds = new int[] { 187, 189, 190, 188, 191, 192, 193 };
        }
        int maxItems2 = 0;
        int maxItems3 = menuIds.length;
        int menuItems2 = 0;
        itemTotal = 0;
        for (int i = 0; i < menuIds.length; ++i) {
            ++itemTotal;
        }
        // This always leaves maxItems2 at 6, so at most six entries from offset coins2 are drawn,
        // capped at the menu length.
        while (menuItems2 < 6) {
            ++menuItems2;
            ++maxItems2;
        }

        drawMenuItems(graphics, 120, 60 + 4, (coins2 + maxItems2 > menuIds.length) ? menuIds.length : (maxItems2 + coins2), menuIndex, menuIds, 0);
        // Same row layout as screen 101, with a 61 base. Five entries give 61 + (180 - 18) / 2 =
        // 142.
        int y10 = 61 + (((itemTotal < 6 ? itemTotal : 6) * 36 - 18) / 2);
        if (!needsRedraw) {
            graphics.setClip(88, y10 + (itemTotal < 6 ? itemTotal : 6) * 36 / 2 + 3, 35, 20);
            graphics.setClip(88, y10 - (itemTotal < 6 ? itemTotal : 6) * 36 / 2 - 14 - 5, 35, 20);
        }

        drawSlotFrame(110, y10, ((itemTotal < 6 ? itemTotal : 6) * 36 / 2) + 5, 0);
        int a2 = 0;
        int b2 = 0;
        int pScore2;
        int cScore2;
        String pName2;
        String cName2;

        // isFirstFrame only decides which side is printed first. playerNames[0] always goes with
        // firstPlayer's score and playerNames[1] with secondPlayer's. The result reads like "name0
        // 3:1 name1", or reversed.
        if (GameCanvas.isFirstFrame) {
            pScore2 = GameState.firstPlayer.score;
            cScore2 = GameState.secondPlayer.score;
            pName2 = GameCanvas.playerNames[0];
            cName2 = GameCanvas.playerNames[1];
        } else {
            pName2 = GameCanvas.playerNames[1];
            cName2 = GameCanvas.playerNames[0];
            cScore2 = GameState.firstPlayer.score;
            pScore2 = GameState.secondPlayer.score;
        }
        final String pointsString2 = new StringBuffer().append(pName2).append(" ").append(pScore2).append(":").append(cScore2).append(" ").append(cName2).toString();
        if (GameCanvas.gameMode2 == 0) {
            drawLabel(pointsString2, 0, 299, 240, GameCanvas.fontMetrics[2] + 10, 2132310789);
        }
        drawHeader(getString(249), !inDialog, true);
        menuIndex = adjustWrapped(1, 16, menuIndex, maxItems3, true);
        // Moving up from the top visible row scrolls the window. From offset 0 it jumps to the
        // last page, itemTotal - 6, or stays at 0 for six or fewer entries.
        if (isKeyPressed(1)) {
            if (cursor == coins2) {
                if (coins2 == 0) {
                    coins2 = ((itemTotal < 6) ? 0 : (itemTotal - 6));
                } else {
                    --coins2;
                }
            }
            cursor = cursor - 1;
            cursor = wrap(cursor, itemTotal);
            if (menuIndex < 0) {
                menuIndex = menuIds.length - 1;
            }
        }
        if (isKeyPressed(16)) {
            // Moving down from the bottom visible row, coins2 + 5, scrolls down, and wraps to 0
            // after the last page.
            if (cursor == coins2 + 6 - 1) {
                if (coins2 == itemTotal - 6) {
                    coins2 = 0;
                } else {
                    ++coins2;
                }
            }
            cursor = cursor + 1;
            cursor = wrap(cursor, itemTotal);
            if (menuIndex >= menuIds.length) {
                menuIndex = 0;
            }
        }
        // map the visible entry to its index in the full menu
        int realIndex2 = menuIndex;
        // The five-entry menu drops ids 189 and 188 from the seven-entry one, so visible positions
        // are shifted onto full-menu positions before indexing dataBuffer: 1 becomes 2, 2 becomes
        // 4, 3 becomes 5 and 4 becomes 6. That keeps one table for both layouts.
        if (!inDialog && !set2 && !highlightAction && advanceTurn) {
            if (realIndex2 > 1) {
                realIndex2 += 2;
            } else if (realIndex2 == 1) {
                realIndex2 = 2;
            }
        }
        if (isKeyPressed(8448)) {
            // difficulty receives the visible position, not the remapped one.
            GameCanvas.difficulty = menuIndex;

            // Resuming, which is entry 0 outside a dialog, uses game state 4. Every other choice
            // uses 2.
            setGameState(realIndex2 == 0 && !inDialog ? 4 : 2);
            if (realIndex2 == 0) {
                // In a dialog, entry 0 returns to screen 50 and closes the dialog without the
                // resume checks below.
                if (inDialog) {
                    renderCommands();
                    changeState(50);
                    inDialog = false;
                    return;
                }
                GameCanvas.fastMode = false;
                // On resume with a level set, progress under 11 and endMarks[0] differing from
                // slotCounts[0], event 20 fires at the stored event position. The back key at 803
                // repeats the same checks.
                if (GameCanvas.currentLevel != -1 && GameState.progress < 11) {
                    if (GameCanvas.endMarks[0] != GameCanvas.slotCounts[0]) {
                        GameState.triggerEvent(20, GameState.eventX, GameState.eventY, GameState.eventParam);
                        return;
                    }
                }
            } else {
                byte nextCounter2;
                // The dialog uses its own target table. The set2 and gameMode2 2 layouts share
                // colorTable2, and the other two share dataBuffer through realIndex2.
                if (inDialog) {
                    nextCounter2 = GameCanvas.dataBuffer2[realIndex2];
                } else if (set2) {
                    nextCounter2 = GameCanvas.colorTable2[realIndex2];
                } else if (highlightAction) {
                    nextCounter2 = GameCanvas.colorTable2[realIndex2];
                } else {
                    nextCounter2 = GameCanvas.dataBuffer[realIndex2];
                }
                changeState(nextCounter2);
                // frameSkip ends up as the offset from 192 of the chosen entry's string id, so
                // screen 124 can title itself with string 192 + frameSkip. In the full menu,
                // positions 5 and 6 hold ids 192 and 193 and give 0 and 1. The assignments below
                // override this one for the other layouts: dialog positions 1 and 2, and set2 or
                // gameMode2 2 positions 2 and 3, also give 0 and 1.
                if (realIndex2 == 5 || realIndex2 == 6) {
                    GameCanvas.frameSkip = realIndex2 - 5;
                }
                if (inDialog) {
                    GameCanvas.frameSkip = realIndex2 - 1;
                }
                if (set2) {
                    GameCanvas.frameSkip = realIndex2 - 2;
                }
                if (GameCanvas.gameMode2 == 2) {
                    GameCanvas.frameSkip = realIndex2 - 2;
                    return;
                }
            }
        } else if (isKeyPressed(4096) && !inDialog) {
            setGameState(4);
            GameCanvas.fastMode = false;
            if (GameCanvas.currentLevel != -1 && GameState.progress < 11) {
                if (GameCanvas.endMarks[0] != GameCanvas.slotCounts[0]) {
                    GameState.triggerEvent(20, GameState.eventX, GameState.eventY, GameState.eventParam);
                }
            }
        }
    }
}
