import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static long elapsedTime = 0L;
    public static long elapsedTime2 = 0L;
    public static long elapsedTime3;
    public static int gameState = 1;
    public static int animFrame3 = 0;
    public static boolean musicOn = true;
    public static GameObject boardView;
    private static Graphics graphics;
    public static int levelIndex;
    private static SpriteSheet currentScreen;
    public static int[] colorTable;
    public static GameObject currentScreen2;
    public static int hitCount;
    public static int counter;
    private static int[] indexTable2;
    private static byte[] dataBuffer2;
    private static SpriteSheet audioPlayer;
    private static Image buttonImage;
    private static Image iconImage;
    private static Image backBuffer2;
    private static Image doorImage;
    private static Image arrowImage3;
    private static Image hudImage;
    public static Graphics mainGraphics;
    public static Graphics bufferGfx;
    public static int activeSlot;
    private static int cameraY2;
    private static int blinkTimer;
    private static String statusText2;
    public static int listStartY;
    public static int touchY;
    public static int bottomY;
    public static int cursorX;
    public static int cursorY;
    public static int lastSelection;
    private static int[] defaultSlots;
    public static int cursorY2;
    public static String[] descriptions;
    public static int currentTrack;
    public static int bulletCount;
    public static int bombCount;
    public static int blinkPhase;
    public static int chestCount;
    private static int fadeSpeed;
    public static boolean isMoving;
    public static boolean isLevelDone;
    public static int cameraX;
    public static int cameraY;
    public static int panelWidth2;
    public static int panelHeight2;
    public static int countA;
    public static int countB;
    public static int gameMode;
    public static int coinCount2;
    public static boolean isMenuOpen;
    public static String inputText;
    public static int animStep;
    public static int cursorLimit;
    private static int typeState;
    private static StringBuffer inputBuffer;
    private static int caretPos;
    public static String dialogText;
    public static boolean cursorVisible;
    private static boolean hasSpecial2;
    public static int colorIndex;
    public static int colorSecondary;
    public static byte[] fontMetrics;
    public static byte[] fontHeights;
    public static int gameMode2;
    private static byte[] messageBytes;
    public static String[] playerNames;
    public static String[][] menuLabels;
    public static byte[][] shapeTable;
    private static byte[] cellNumbers;
    private static int menuMode;
    public static boolean isFirstFrame;

    /**
     * Draws the filling bar and an optional blinking marker. The bar sits 20 px higher when
     * gameMode2 is 6, matching the dialog box offset.
     */
    private static void drawLoadingBar() {
        int i = 0;
        if(gameMode2 == 6) {
            i = 20;
        }
        if(Unit.barMode == 5 && Unit.barLevel >= 3 || Unit.barMode == 7 || Unit.barMode == 2 || Unit.barMode == 3 ||
                (Unit.active != null && (Unit.active.action == 3 || Unit.active.action == 4))|| elapsedTime < Unit.barEndTime) {
            // While the active unit is in action 3 or 4, the bar is hidden once it passes 48128
            // toward its team's facing side. A mirrored team uses -48128 instead.
            if(Unit.active != null && (Unit.active.action == 3 || Unit.active.action == 4)) {
                if(!Unit.active.team.mirrored) {
                    if(Unit.active.posX >= 48128) {
                        return;
                    }
                } else
                if(Unit.active.posX <= -48128) {
                    return;
                }
            }
            int j = audioPlayer.frameWidths[1];
            // The divisor is the full-bar level: 15 for barMode 7 and 12 otherwise. For example,
            // with a 60 px frame at barLevel 6 of 12, the bar is 30 px wide.
            int k = Unit.barMode != 2 ? Unit.barMode != 7 ? 12 : 15 : 12;
            int l = (j * Unit.barLevel) / k;
            // The clip width cuts frame 1 of the sheet so that only the filled fraction shows.
            graphics.setClip(animStep, cursorLimit - i, l, audioPlayer.frameHeights[1]);
            audioPlayer.drawFrame(graphics, 1, animStep, cursorLimit - i, 0);
            if(Unit.barMarker != 0) {
                int i1;
                i1 = ((j * Unit.barMarker) / ((Unit.barMode != 2) ? 12 : 12));
                // The marker is clamped to the frame width so it never sits past the bar's end.
                if(i1 > j) {
                    i1 = j;
                }
                // The marker is shifted 5 px left of the bar origin so that it centres on its
                // position.
                i1 += animStep - 5;
                SpriteSheet.sheets[4].drawAnimation(graphics, 42, typeState, i1, cursorLimit - 9, 0, 0);
                // Flips between 0 and 1 on each call, so the marker animation alternates frames
                // every frame drawn.
                typeState = typeState != 0 ? 0 : 1;
            }
        }
    }

    private static void drawScoreScreen(Graphics graphics) {
        int digitWidth1, digitWidth2;
        int i, j, k, m;
        if(4 != gameState) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        // isFirstFrame swaps which team's score and icon appear on the left. The right-hand icon
        // always uses the other row (1 - i).
        i = isFirstFrame ? 0 : 1;
        m = 0;
        if(isFirstFrame) {
            k = GameState.teamA.score;
            j = GameState.teamB.score;
        } else {
            j = GameState.teamA.score;
            k = GameState.teamB.score;
        }

        // Two-digit scores widen the layout. Both the gradient width and the x of the " - " part
        // depend on these widths.
        digitWidth1 = ((k > 9) ? 13 : 9);
        digitWidth2 = ((j > 9) ? 18 : 14);

        drawGradient(graphics, 2,9,(13+(digitWidth1+(digitWidth2>>1))-16)+50,14,0,1846243);
        drawFrameOutline(graphics, 2, 9, 63, 15);
        drawSmallIconOutline(graphics, i, 7, 13);
        drawText(graphics, ""+k, (5+(digitWidth1>>1))+13,  16, 1, 18, 0);
        drawText(graphics, " - " + j, (31 + digitWidth1 + (digitWidth2 >> 1)) - 11, 16, 1, 18, 0);
        drawSmallIconOutline(graphics, 1 - i, (31 + digitWidth1 + (digitWidth2 >> 1)) - 11 + 15,  13);

        graphics.setColor(0);

    }

    /**
     * Leaves the four corner pixels undrawn, which gives the outline a rounded look.
     */
    private static void drawFrameOutline(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0);
        graphics.drawLine(x + 1, y, (x + w) - 1, y);
        graphics.drawLine(x, y + 1, x, (y + h) - 1);
        graphics.drawLine(x + w - 1, y + 1, x + w - 1, (y + h) - 1);
        graphics.drawLine(x + 1, (y + h) - 1, x + w - 1, (y + h) - 1);
    }

    public static void drawTimer() {
        mainGraphics.setClip(0, 0, 42, 28);
        drawGradient(mainGraphics, 0, 0, 42, 28, 0, 1846243);
        drawFrameOutline(mainGraphics, 0, 0, 42, 14);
        if(isMoving) {
            inputBuffer.delete(0, inputBuffer.length());
            inputBuffer.append('0');
            // The second row reads "0", then blinkPhase - 1 clamped at 0, then the padded
            // chestCount. For example, blinkPhase 3 and chestCount 4 give "02:04".
            inputBuffer.append(String.valueOf((blinkPhase - 1 < 0) ? 0 : blinkPhase - 1));
            inputBuffer.append(':');
            if(chestCount < 10) {
                inputBuffer.append('0');
            }
            inputBuffer.append(chestCount);
            drawText(mainGraphics,inputBuffer.toString(), 21, 21, 1, 18, 0);
        }
        inputBuffer.delete(0, inputBuffer.length());
        // The cap is 45 when currentTrack is 1 and 90 otherwise. At or above the cap the top row
        // shows a fixed "45:00" or "90:00".
        if(bulletCount >= (currentTrack != 1 ? 90 : 45) ) {
            inputBuffer.append(String.valueOf(currentTrack != 1 ? 90 : 45));
            inputBuffer.append(':');
            inputBuffer.append(String.valueOf(0));
            inputBuffer.append(String.valueOf(0));
            drawText(mainGraphics,inputBuffer.toString(), 21, 7, 1, 18, 0);
            return;
        }
        // Pads both parts to two digits. For example, bulletCount 7 and bombCount 5 give "07:05".
        if(bulletCount < 10) {
            inputBuffer.append('0');
        }
        inputBuffer.append(bulletCount);
        inputBuffer.append(':');
        if(bombCount < 10) {
            inputBuffer.append('0');
        }
        inputBuffer.append(bombCount);
        drawText(mainGraphics,inputBuffer.toString(), 21, 7, 1, 18, 0);
    }

    private static void drawStatusBanner() {
        if(4 != gameState) {
            return;
        }
        graphics.setClip(194, 10, 42, 14);
        graphics.drawImage(backBuffer2, 194, 10, 0);
        if(isMoving) {
            // Grows by 2 each frame while moving. The clip top slides from y 38 up to y 24, then
            // stops once fadeSpeed passes 14.
            fadeSpeed += 2;
            graphics.setClip(194, 38 - ((fadeSpeed > 14) ? 14 : fadeSpeed), 42, 14);
            graphics.drawImage(backBuffer2, 194, 10, 0);
        }
        // Set one count before each ticker window (40–44 and 85–89) opens. These windows are the
        // last five counts before the 45 and 90 caps.
        if(bulletCount == 39 || bulletCount == 84) {
            blinkTimer = 240;
        }
        if(((bulletCount > 39 && bulletCount < 45) || (bulletCount > 84 && bulletCount < 90)) && !isLevelDone) {
            statusText2 = getString(457) + blinkPhase + getString(458);
            drawTicker();
        }
    }

    private static void drawDoorAnimation() {
        // caretPos has three phases. For timer 0–4 it slides in from 360 to 200. For 5–23 it holds
        // at 120. For 24–34 it slides out from 120 to -280. For 35–49 it keeps that last value.
        if(GameState.timer < 50) {
            if(GameState.timer < 5) {
                caretPos = 360 - (GameState.timer * 40);
            } else if(GameState.timer < 24) {
                caretPos = 120;
            } else if(GameState.timer < 35) {
                caretPos = 120 - ((GameState.timer - 24) * 40);
            }
            graphics.setClip(0, 0, 240, 320);
            // Anchor 20 is TOP|LEFT. The 39 px shift places the image relative to caretPos.
            graphics.drawImage(doorImage, caretPos - 39, 80, 20);
            return;
        }
        drawRowsPanel();
    }

    private static void drawDialogBox() {
        if(gameMode2 == 3) {
            return;
        }
        int offset = 0;
        if(gameMode2 == 6) {
            offset = 20;
        }
        graphics.setClip(4, 288 - offset - 5, 110, 28);
        graphics.setColor(0);
        graphics.fillRect(4, 288 - offset, 120, 22);
        drawGradient(graphics, 4, 290 - offset + 5, 109, 14, 0, 1846243);
        graphics.setColor(4144959);
        graphics.drawRect(4, 288 - offset, 109, 7);
        graphics.drawRect(4, (288 - offset) + 7, 109, 14);
        int w = audioPlayer.frameWidths[0];
        int h = audioPlayer.frameHeights[0];
        int halfW = w >> 1;
        int halfH = h >> 1;
        int x = 4 + halfW + 4;
        int y = 298 + halfH - offset;
        // Latches on. Nothing in this class sets it back to false.
        if (!cursorVisible && GameState.teamA.ticks > 107) {
            cursorVisible = true;
        }
        String text = dialogText;
        if (GameState.matchType == 1 && GameState.phase < 4 && gameMode2 != 6 && gameMode2 != 2) {
            // Indexes the message for the current goal total, capped at record 99. Each record is
            // 6 bytes, and byte 2 of it is passed to getCardName.
            int index = (GameState.teamA.score + GameState.teamB.score) - 1;
            if (index > 99) {
                index = 99;
            }
            text = getCardName(index, messageBytes[index * 6 + 2]);
        }
        drawText(graphics, text, x, y, 2, 18, 0);
    }

    private static void drawPlayerPanel() {
        if(hasSpecial2 && isMenuOpen) {
            GameObject.popup.targetX = (cameraX + 120);
            GameObject.popup.targetY = 56 + cameraY;
            GameObject.popup.update();
            GameObject.popup.draw(graphics, cameraX, cameraY);
            if(GameObject.popup.finished) {
                isMenuOpen = false;
            }
        }
    }

    public static void setDialogText(String str) {
        dialogText = str;
    }

    private static void drawButtonIcon(Graphics graphics, int i, int j, int k) {
        graphics.setClip(j, k, 21, 14);
        // The image is a strip of 14 px rows. Drawing it at k - 14*(i+1) shows row i+1 inside the
        // clip, so the top row is never shown here.
        graphics.drawImage(buttonImage, j, k - 14 * (i + 1), 0);
    }

    private static void drawColoredBar(Graphics graphics, int x, int y, int color, int i2) {
        // Flag 0x10 moves the box up by half its 14 px height, so y becomes its vertical centre.
        if((i2 & 0x10) != 0) {
            y -= 7;
        }
        graphics.setClip(x, y, 23, 15);
        graphics.setColor(color);
        graphics.drawLine(x + 1, y + 14, (x + 1) + 20, y + 14);
        graphics.fillRect(x + 21, y + 1, 2, 14);
    }

    private static void drawMarkerFrame(Graphics graphics, int i, int j, int k) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(j + 1, k + 1, 23, 16);
        graphics.drawRect(j - 1, k - 1, 22, 15);
        drawButtonIcon(graphics, i, j, k);
    }

    private static void drawOutline(Graphics graphics, int x, int y) {
        graphics.setClip(x - 1, y - 1, 23, 16);
        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, 22, 15);
    }

    private static void drawColoredOutline(Graphics graphics, int x, int y, int color) {
        graphics.setClip(x - 1, y - 1, 23, 16);
        graphics.setColor(color);
        graphics.drawRect(x - 1, y - 1, 22, 15);
    }

    private static void drawSmallIcon(Graphics graphics, int i, int j, int k) {
        graphics.setClip(j, k, 9, 7);
        // Same strip scheme as drawButtonIcon, but with 7 px rows; row i+1 is shown.
        graphics.drawImage(hudImage, j, k - 7 * (i + 1), 0);
    }

    private static void drawSmallIconOutline(Graphics graphics, int i, int j, int k) {
        graphics.setColor(0);
        graphics.drawRect(j - 1, k - 1, 10, 8);
        graphics.setClip(j, k, 9, 7);
        // Shows row i of the two-row image made by buildIcons, so i must be 0 or 1.
        graphics.drawImage(arrowImage3, j, k - (7 * i), 0);
    }

    private static void drawSlotIcon(int idx, int x, int y) {
        drawOutline(graphics, x, y);
        drawSlotCard(idx, x, y, 0);
    }

    private static void drawSlotCard(int slotIdx, int x, int y, int centered) {
        if((centered & 0x10) != 0) {
            y -= 7;
        }
        graphics.setClip(x, y, 21, 14);
        // iconImage holds only two 14 px rows, so slotIdx must be 0 or 1.
        graphics.drawImage(iconImage, x, y - 14 * slotIdx, 0);
    }

    private static void buildIcons() {
        if(gameMode2 == 2) {
            return;
        }
        // Caches the two slot icons into small images so that later draws are single clipped
        // blits. When menuMode is not 0, slots are mapped through cellNumbers first.
        iconImage = Image.createImage(21, 28);
        bufferGfx = iconImage.getGraphics();
        if(menuMode == 0) {
            drawButtonIcon(bufferGfx, defaultSlots[0], 0, 0);
            drawButtonIcon(bufferGfx, defaultSlots[1], 0, 14);
        } else {
            drawButtonIcon(bufferGfx, cellNumbers[defaultSlots[0]], 0, 0);
            drawButtonIcon(bufferGfx, cellNumbers[defaultSlots[1]], 0, 14);
        }
        arrowImage3 = Image.createImage(9, 14);
        bufferGfx = arrowImage3.getGraphics();
        bufferGfx.setColor(3804419);
        bufferGfx.setClip(0, 0, 9, 14);
        // Fills the background before the icons are drawn over it.
        bufferGfx.fillRect(0, 0, 9, 14);
        if(menuMode == 0) {
            drawSmallIcon(bufferGfx, defaultSlots[0], 0, 0);
            drawSmallIcon(bufferGfx, defaultSlots[1], 0, 7);
            return;
        } else {
            drawSmallIcon(bufferGfx, cellNumbers[defaultSlots[0]], 0, 0);
            drawSmallIcon(bufferGfx, cellNumbers[defaultSlots[1]], 0, 7);
            return;
        }
    }

    // Draws a marker pair around (x, y); the type selects the sprite and how the pair is laid out.
    private static void drawSprite(int x, int y, int spacing, int type, int mode) {
        GameObject obj;
        // Mode 0 always uses idleMarker. The layout below still follows type.
        if(mode == 0) {
            obj = GameObject.idleMarker;
            obj.setAnimation(28, false);
        } else {
            switch(type) {
            default:
                // Types 3 and 4 use this marker without setting an animation. Types with no layout
                // branch below draw nothing.
                obj = GameObject.defaultMarker;
                break;

            case 2:
                obj = GameObject.keyHints;
                obj.setAnimation(50, false);
                break;

            case 11:
                obj = GameObject.sideArrows;
                obj.setAnimation(48, false);
                break;

            case 1:
                obj = GameObject.horizontalArrows;
                obj.setAnimation(27, false);
                break;

            case 5:
            case 6:
            case 7:
            case 0:
                obj = GameObject.verticalArrows;
                obj.setAnimation(25, false);
                break;
            }
        }
        // Type 7 skips update, so its marker stays on its current frame.
        if(type != 7) {
            obj.update();
        }
        if(type == 1) {
            obj.sprite.drawFlipped(graphics, x - spacing, y, true, false, obj.frame, 0);
            obj.sprite.drawFlipped(graphics, x + spacing, y, false, false, obj.frame, 0);
            return;
        }
        if(type == 0 || type == 11) {
            obj.sprite.drawFlipped(graphics, x, y - spacing, false, false, obj.frame, 0);
            obj.sprite.drawFlipped(graphics, x, y + spacing, false, true, obj.frame, 0);
            return;
        }
        if(type == 7) {
            obj.sprite.drawFlipped(graphics, x - 7, (y - spacing) - 4, false, false, obj.frame, 0);
            obj.sprite.drawFlipped(graphics, x + 7, (y - spacing) + 4, false, true, obj.frame, 0);
            return;
        }
        if(type == 2) {
            obj.sprite.drawFlipped(graphics, x - spacing, y, false, false, obj.frame, 0);
            obj.sprite.drawAnimation(graphics, 51, obj.subFrame, x + spacing, y, 0, 0);
            drawText(graphics,"1", (x - spacing + 5), y + 1, 1, 2, 0);
            drawText(graphics,"3", (x + spacing + 6), y + 1, 1, 2, 0);
            return;
        }
        if(type == 3 || type == 4) {
            // Type 3 places a horizontally flipped single marker on the left; type 4 places an
            // unflipped one on the right.
            obj.sprite.drawFlipped(graphics, x + (type != 3 ? spacing : -spacing), y, type == 3, false, obj.frame, 0);
            return;
        }
        if(type == 5 || type == 6) {
            // Type 5 places a single marker above; type 6 places a vertically flipped one below.
            obj.sprite.drawFlipped(graphics, x, y + (type != 5 ? spacing : -spacing), false, type != 5, obj.frame, 0);
            return;
        } else {
            return;
        }
    }

    private static void drawSpriteFlat(int x, int y, int spacing, int type) {
        drawSprite(x, y, spacing, type, 1);
    }

    private static void drawMenuScreen(int mode) {
        int playerIdx;
        int i2 = 0;
        int animTime;
        if(mode == 2) {
            return;
        }
        // For each team's intro, the first team's timeline runs from timer 14 and the second
        // team's from timer 315 (301 + 14).
        if(mode != 0) {
            drawBars(219, false);
            if(GameState.timer > 315 && GameState.timer < 588) {
                i2 = GameState.timer - 301 - 14;
            } else if(mode == 1) {
                i2 = GameState.timer - 14;
            }
            // For ticks 24–43 the band grows by one font line, because that phase prints two
            // lines.
            if(i2 >= 24 && i2 < 44) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 251, 240, 2);
                graphics.fillRect(0, 277 + fontMetrics[2], 240, 2);
                drawGradient(graphics, 0, 253, 240, 24 + fontMetrics[2], 0, 1846243);
            } else
            if((GameState.timer > 9 && GameState.timer < 293) || (GameState.timer > 311 && GameState.timer < 594)) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 251, 240, 2);
                graphics.fillRect(0, 277, 240, 2);
                drawGradient(graphics, 0, 253, 240, 24, 0, 1846243);
            }
            if(GameState.timer > 9 && GameState.timer < 301) {
                scrollBanner(53, 265, 0, 3, 272);
            }
            if(GameState.timer - 301 == 0) {
                resetCounters();
            }
            if(GameState.timer > 311) {
                scrollBanner(53, 265, 0, 3, 272);
            }
        }
        if((GameState.timer < 14 || GameState.timer > 287) && mode != 0) {
            // During the second team's window, the timer forces the mode to 2 so that the second
            // team is the one shown.
            if(GameState.timer > 315 && GameState.timer < 588) {
                mode = 2;
            } else {
                return;
            }
        }
        if(mode == 0) {
            if(GameState.timer >= 13 && GameState.timer < 90) {
                drawGradient(graphics, 0, 86, 240, 90, 0, 1846243);
                graphics.setColor(0);
                graphics.fillRect(0, 84, 240, 2);
                graphics.fillRect(0, 176, 240, 2);
                GameObject.keyHints.sprite.drawAnimation(graphics, 52, 0, 120, 130, 0, 0);
                int xp1 = drawText(graphics, playerNames[GameState.homeIndex].toUpperCase(), 20, 101, 1, 1, 0);
                drawSlotIcon(GameState.homeIndex, 20 + xp1 + 7, 100);
                int xp2 = drawText(graphics, playerNames[GameState.awayIndex].toUpperCase(), 220, 148, 1, 4, 0);
                drawSlotIcon(GameState.awayIndex, 220 - xp2 - 21 - 7, 187 - 40);
                return;
            }
            if(GameState.timer == 90) {
                resetCounters();
                return;
            }
            // The scrolling text box is only drawn while touchY is between 6 and 74, after
            // counters have been reset once at timer 90.
            if(GameState.timer > 90 && touchY > 5 && touchY < 75) {
                int k3 = touchY - 4;
                inputText = fitTextWidth(inputText, 50, 223);
                int cnt = countLines(inputText);
                int h1 = 0;
                byte bh = fontMetrics[2];
                // The 62-unit scroll range is split across the lines beyond the first two. When
                // there are exactly 2 lines, the divisor becomes 1 to avoid a division by zero.
                int i3 = 62 / ((cnt - 2 != 0) ? cnt - 2 : 1);
                graphics.setClip(0, 241, 240, bottomY + 1 + 8);
                graphics.setColor(0);
                graphics.fillRect(0, 240, 240, 2);
                graphics.fillRect(0, 241 + bottomY + 1 + 1, 240, 2);
                drawGradient(graphics, 0, 242, 240, bottomY + 1, 0, 1846243);
                listStartY = 246;
                drawTextBlock(inputText, 50, 246 - ((k3 <= 10)? 0 : ((k3 - 10) % i3) < bh ?
                    (k3 - 10) % i3 + (k3 - 10) / i3 * bh : (k3 - 10) / i3 * bh + bh), bh, 1, 0, 3, false, true);
                drawCursor(5, 245 - cameraY2 + 20, 0);
            }
            return;
        }
        // isFirstFrame swaps which team belongs to mode 1 and which to mode 2.
        if(isFirstFrame) {
            playerIdx = mode - 1;
        } else {
            playerIdx = 2 - mode;
        }
        // The dialog frame is drawn only on the tick where animTime equals 64.
        if((animTime = mode == 1 ? GameState.timer - 14 : (GameState.timer - 301) - 14) != 1 && animTime == 64) {
            drawDialog(1, 8, 51, 222, 159);
        }
        if(animTime < 64) {
            drawFramedBox(49, 27, 134, 203, 4, 0, false);
            graphics.setColor(0);
            graphics.fillRect(48, 229, 141, 8);
            drawGradient(graphics, 50, 30, 137, 204, 0, 1846243);
            int k4 = 60;
            drawSlotIcon(playerIdx, 56, 37);
            drawText(graphics, playerNames[playerIdx], 132, 39, 1, 2, 0);
            for(int i5 = 0; i5 < 11; i5++) {
                Unit unit = GameState.teams[playerIdx].players[i5];
                drawText(graphics, getString(221 + unit.role) + getString(440) + menuLabels[playerIdx][i5], 60, k4 - 5, 2, 1, 0);
                k4 += 16;
            }

        } else {
            setCameraCentered(-13, 55, 260, 170, 0);
            graphics.setClip(0, 0, 240, 320);
            drawDialog(1, 8, 51, 222, 159);
        }
        // Vertically centres text in the band by using half the gap between the two font metrics.
        int l4 = 265 - (fontMetrics[2] - fontHeights[2] >> 1);
        // The caption changes every 12 or 20 ticks. It shows, in order, the name, the description,
        // then two labels chosen by difficultyLevel.
        if(animTime >= 0 && animTime < 12) {
            drawText(graphics,playerNames[playerIdx], 73, l4, 2, 1, 0);
        } else
        if(animTime >= 12 && animTime < 24) {
            drawText(graphics,getString(216) + ": " + descriptions[playerIdx], 73, l4, 2, 1, 0);
        } else
        if(animTime >= 24 && animTime < 44) {
            drawText(graphics,getString(111) + ": ", 73, l4, 2, 1, 0);
            drawText(graphics,getString(104 + difficultyLevel(shapeTable[playerIdx][6], 6)), 73, l4 + fontMetrics[2], 2, 1, 0);
        } else
        if(animTime >= 44 && animTime < 64) {
            drawText(graphics,getString(108 + difficultyLevel(shapeTable[playerIdx][7], 7)), 73, l4, 2, 1, 0);
        }
        if(animTime >= 64) {
            drawGradient(graphics, 0,29,240,15,0,1846243);
            drawSlotIcon(playerIdx, 14, 30);
            graphics.setColor(0);
            graphics.fillRect(0, 29, 240, 2);
            graphics.fillRect(0, 44, 240, 2);
            drawText(graphics, playerNames[playerIdx], 40, 32, 1, 1, 0);
            drawText(graphics, descriptions[playerIdx], 200, 32, 1, 4, 0);
            for(int l5 = 0; l5 < 11; l5++) {
                Unit unit1 = GameState.teams[playerIdx].players[l5];
                // Halves the formation x around -16, then shifts it into fixed point by 5 bits.
                // For example, formationX 48 gives xOffset 16, so -512 is passed.
                int xOffset = -16 + (unit1.formationX + 16) / 2;
                int i7 = -1;
                if(animTime >= 64) {
                    // One player is revealed every 19 ticks. For example, animTime 102 gives i7 =
                    // 2, so players 0–2 are drawn.
                    i7 = (animTime - 64) / 19;
                }
                projectCamera(playerIdx, -(xOffset << 5), unit1.formationY << 5);
                if(l5 <= i7) {
                    // The newest revealed player blinks, visible 5 ticks out of every 10.
                    boolean r = playerIdx == 0 ? GameState.timer % 10 < 5 :
                        (GameState.timer - 301) % 10 < 5;
                    drawSoftKeyIcon(cursorX, cursorY, unit1.role, i7 == l5 && r);
                    drawText(graphics,truncateText(menuLabels[playerIdx][l5], 7), cursorX,
                        cursorY + 8, 2, 2, 0);
                }
                if(i7 == l5) {
                    drawText(graphics,getString(221 + unit1.role) + getString(440) + menuLabels[playerIdx][l5], 73, l4,
                        2, 1, 0);
                }
            }
        }
        // Applies only when matchType is above 11.
        if(GameState.matchType - 11 > 0 && animTime < 287) {
            drawSlotIcon(playerIdx, 49, l4 - 3);
            graphics.setClip(49, l4 - 4, 22, 15);
            graphics.setColor(0);
            drawCursor(5, 253 - cameraY2 + 20, 0);
        }
    }

}
