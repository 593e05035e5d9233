import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int pointerX;
    public static int pointerY;
    public static long elapsedTime3;
    public static int animFrame3 = 0;
    private static Graphics graphics;
    public static boolean animating;
    public static boolean isGameOver;
    public static int levelIndex;
    public static int cursor;
    public static String[] imagePaths = { "/o11", "/o21", "/o21", "/o11", "/o21", "/o11" };
    public static int[][] tileIndex;
    public static int[] cellCounts;
    public static int counter;
    public static byte[] bitmapBytes;
    public static short[] shortBuf;
    public static String[] labelTexts;
    public static int cacheIndex = 0;
    public static int lastKey2;
    private static Image logoImage;
    private static Image iconImage;
    private static boolean gameOver;
    private static boolean clipEnabled;
    private static boolean hasAmmo;
    private static boolean isTimedOut;
    private static boolean dirty2;
    public static int currentTrack;
    public static long elapsedTicks2;
    private static long lastSaveTime;
    public static int bulletCount;
    public static int bombCount;
    public static int lastSecondsElapsed;
    public static int doorCount;
    public static int blinkPhase;
    public static int chestCount;
    public static boolean isMoving;
    public static boolean isAnimating;
    private static int cursorX3;
    private static int cursorY3;
    public static int cameraX;
    public static int cameraY;
    private static int animStart;
    private static int animEnd;
    private static int animSpeed;
    private static boolean cameraSnapPending;
    private static boolean cameraLocked;
    private static GameObject bossSprite;
    private static boolean followTargetSide;
    private static int targetX;
    private static int targetY;
    private static int stepX;
    private static int stepY;
    private static int stepCount;
    private static int startX;
    private static int startY;
    public static boolean cameraStuck;
    public static int cameraDelay;
    public static boolean isVibrateOn;
    public static Image backBuffer;
    public static Graphics backGraphics;
    private static int dirtyMinX;
    private static int dirtyMinY;
    private static int dirtyMaxX;
    private static int dirtyMaxY;
    public static boolean fullRedraw;
    private static String currentFile;
    private static InputStream resourceStream;
    private static int readPos;
    private static short frameCode;
    private static int[] entryOffsets;
    private static short colorCode;
    private static short[] keyStates2;
    private static int currentSectionIndex;
    private static byte[] scratchBuf;
    private static byte[][] imageChunks;
    private static byte[][] packHeaders;
    private static SpriteSheet[] entities;
    private static final String[] sfxSuffixes;
    private static final String[] musicSuffixes;
    private static final int[] sfxIds;
    private static final int[] musicIds;
    public static int cardIndex;
    public static int[] levelFlags;
    public static int gameMode2;
    private static int frameRate;

    /**
     * Derives bulletCount minutes and bombCount seconds from real time and passes the minute to
     * the players.
     */
    private static void updateTimer() {
        // The clock display is refreshed when seconds moved more than 14 from the last shown
        // value, or are zero.
        if (bombCount > lastSecondsElapsed + 14 || bombCount == 0
                || bombCount + 14 < lastSecondsElapsed) {
            updateClockDisplay();
            lastSecondsElapsed = bombCount;
        }
        // While animFrame3 is 1 or mode is not 0, the time mark follows the wall clock, so paused
        // time is never counted.
        if (animFrame3 == 1 || GameState.mode != 0)
            lastSaveTime = System.currentTimeMillis();
        else {
            if (gameMode2 == 2 || gameMode2 == 6)
                return;
            if (currentTrack == 99)
                return;
            if (!isAnimating) {
                long currentTimeMillis = System.currentTimeMillis();
                elapsedTicks2 += currentTimeMillis - lastSaveTime;
                lastSaveTime = currentTimeMillis;
                // real time is scaled so that frameRate milliseconds make 5400 clock seconds
                bombCount = (int) (5400L * elapsedTicks2 / frameRate);
                // For example, elapsedTicks2 = frameRate / 2 gives 2700 clock seconds, which is 45
                // minutes and 0 seconds.
                bulletCount = bombCount / 60;
                bombCount %= 60;
            }
            // From minute 45 (tracks up to 2) or 15 (others), blinkPhase holds doorCount minus the
            // minute and chestCount the seconds to the next minute. At zero seconds blinkPhase is
            // raised by one, and both values stop at zero.
            if (bulletCount >= (currentTrack <= 2 ? 45 : 15)) {
                isMoving = true;
                blinkPhase = doorCount - bulletCount;
                int temp = 0;
                chestCount = (60 - bombCount) % 60;
                if (chestCount == 0)
                    blinkPhase++;
                if (blinkPhase <= 0) {
                    chestCount = 0;
                    blinkPhase = 0;
                }
            }
            // At doorCount the clock is held at doorCount:00 and isAnimating stops accumulation.
            // Event 9 fires only within ±67584 in x, or beyond it with the side checks below, and
            // never while the selected unit is in state 13.
            if (bulletCount >= doorCount) {
                int hit = 0;
                if (GameObject.ball.worldX > 67584 || GameObject.ball.worldX < -67584) {
                    if (GameObject.ball.worldX > 67584) {
                        if (Unit.selected != null && !GameState.sides[Unit.selected.side.index].reversed
                                && Unit.secondSelected != null
                                && !GameState.sides[Unit.secondSelected.side.index].reversed
                                || GameState.mode != 0 && GameState.mode == 3
                                        && !GameState.sides[Unit.selected.sideIndex].reversed)
                            hit = 1;
                    } else if (GameObject.ball.worldX < -67584
                            && (Unit.selected != null && GameState.sides[Unit.selected.side.index].reversed
                                    && Unit.secondSelected != null
                                    && GameState.sides[Unit.secondSelected.side.index].reversed
                                    || GameState.mode != 0 && GameState.mode == 3
                                            && GameState.sides[GameState.activeSide].reversed))
                        hit = 1;
                } else
                    hit = 1;
                if (hit != 0
                        && (Unit.selected == null && Unit.highlighted == null
                                || Unit.selected != null && Unit.selected.state != 13)) {
                    GameState.triggerEvent(9, GameState.currentTeam,
                            GameObject.ball.worldX, GameObject.ball.worldY);
                    isAnimating = true;
                }
                bulletCount = doorCount;
                bombCount = 0;
            }
            // Tracks 2 and 4 shift the minute by 45 or 15 only after the doorCount check, so that
            // check uses the unshifted minute.
            if (currentTrack == 2)
                bulletCount += 45;
            else if (currentTrack == 4)
                bulletCount += 15;
            // Players receive the minute only during the first 15 seconds of each minute.
            if (bombCount < 15) {
                if (gameMode2 == 4) {
                    GameState.teamB.keeper.setMinute(bulletCount);
                    return;
                }
                // Indices 10 down to 0 cover the 11 player slots of each team.
                for (int idx = 10; idx >= 0; idx--) {
                    if (gameMode2 != 6 || GameState.phase < 33
                            || GameState.teamA.players[idx].active)
                        GameState.teamA.players[idx].setMinute(bulletCount);
                    if (gameMode2 != 2
                            && (gameMode2 != 6 || idx == 0
                                    || GameState.mode != 0
                                    || GameState.phase >= 33 && idx == 9))
                        GameState.teamB.players[idx].setMinute(bulletCount);
                    else if (idx == 0)
                        GameState.teamB.keeper.setMinute(bulletCount);
                }
            }
        }
    }

    private static void updateGame() {
        // Only objects of type 0 run their behaviour here.
        for (int idx = GameObject.count - 1; idx >= 0; idx--) {
            GameObject obj;
            if ((obj = GameObject.objects[idx]).type == 0)
                obj.updateBehavior();
        }
        Unit.updateAll();
        // While halted, only the ball keeps moving and the teams are not updated.
        if (GameState.isHalted()) {
            GameObject.ball.updateMotion();
            return;
        }
        GameState.update();
        GameState.teamA.update();
        GameState.teamB.update();
        for (int idx = 10; idx >= 0; idx--) {
            if (gameMode2 != 6 || GameState.phase < 33
                    || GameState.teamA.players[idx].active
                    || GameState.phase == 40)
                GameState.teamA.players[idx].update();
            if (gameMode2 != 2
                    && (gameMode2 != 6 || idx == 0
                            || GameState.mode != 0
                            || GameState.phase >= 33 && idx == 9
                            || GameState.backlineActive
                                    && (idx == 10
                                            || idx == 9 || idx == 8)))
                GameState.teamB.players[idx].update();
            else if (idx == 0)
                GameState.teamB.keeper.update();
        }
        GameObject.ball.updateMotion();
    }

    public static void resetCamera(boolean snap) {
        animSpeed = 0;
        cameraLocked = snap;
    }

    public static void followObject(boolean snap, GameObject target,
            boolean followSide) {
        animSpeed = 1;
        cameraLocked = snap;
        bossSprite = target;
        followTargetSide = followSide;
    }

    public static void followTarget(boolean snap, GameObject target, int x, int y, int speed, int delay) {
        bossSprite = target;
        cameraDelay = delay;
        moveCameraTo(snap, x, y, speed, -1);
        cameraSnapPending = true;
    }

    public static void moveCameraTo(boolean snap, int x, int y , int speed, int side) {
        // Sides 0..7 shift the point by 40 across and 20 up or down, going clockwise from
        // top-left. Any other value, such as -1, leaves the point as given.
        switch (side) {
            case 0:
                x -= 40;
                y -= 20;
                break;
            case 1:
                y -= 20;
                break;
            case 2:
                x += 40;
                y -= 20;
                break;
            case 3:
                x += 40;
                break;
            case 4:
                x += 40;
                y += 20;
                break;
            case 5:
                y += 20;
                break;
            case 6:
                x -= 40;
                y += 20;
                break;
            case 7:
                x -= 40;
                break;
        }
        animSpeed = 2;
        cameraLocked = snap;
        cameraSnapPending = false;
        // A repeated request for the same target leaves a running pan with its step state.
        if (targetX == x - 120 && targetY == y - 160)
            return;
        // Subtracting 120 and 160, half of the 240 by 320 screen, centres the point.
        targetX = x - 120;
        targetY = y - 160;
        targetX = clampInt(targetX, 0, cursorX3);
        targetY = clampInt(targetY, 0, cursorY3);
        int abs = Math.abs(targetX - cameraX);
        int abs1 = Math.abs(targetY - cameraY);
        // Steps are 8.8 fixed point. The longer axis moves speed pixels per step and the shorter
        // one is scaled to keep the path straight: a distance of 100 by 50 at speed 4 gives stepX
        // = 1024 (4 px) and stepY = 512 (2 px). A zero axis avoids the division.
        if (abs == 0 || abs1 == 0) {
            stepX = clampInt(speed, 0, abs) << 8;
            stepY = clampInt(speed, 0, abs1) << 8;
        } else if (abs > abs1) {
            stepX = clampInt(speed, 0, abs) << 8;
            stepY = stepX * abs1 / abs;
        } else {
            stepY = clampInt(speed, 0, abs1) << 8;
            stepX = stepY * abs / abs1;
        }
        if (targetX < cameraX)
            stepX = -stepX;
        if (targetY < cameraY)
            stepY = -stepY;
        // Positions are recomputed as start plus step times stepCount, so rounding does not build
        // up during the pan.
        stepCount = 1;
        startX = cameraX;
        startY = cameraY;
    }

    public static void updateCamera(boolean snap) {
        // cameraLocked forces a single snap and is cleared, so only the next update jumps.
        if (cameraLocked) {
            snap = true;
            cameraLocked = false;
        }
        if (animSpeed == 0) {
            if (Unit.selected != null && (Unit.selectTime > 2 || GameState.mode != 0)
                    || Unit.highlighted != null) {
                if (Unit.selected != null)
                    bossSprite = Unit.selected;
                else
                    bossSprite = Unit.highlighted;
                followTargetSide = true;
            } else {
                bossSprite = GameObject.ball;
                followTargetSide = false;
            }
        }
        // animSpeed 0 follows the selected or highlighted unit, otherwise the ball. 1 follows
        // bossSprite, and 2 runs the pan set up by moveCameraTo.
        if (animSpeed == 0 || animSpeed == 1) {
            int objX = bossSprite.worldX;
            int objY = bossSprite.worldY;
            if (animSpeed == 0) {
                // Y is clamped to ±89600 in modes 0 and 5. isVibrateOn records whether the point
                // was moved, and a moved point turns off the lead offset below.
                if (GameState.mode == 5 || GameState.mode == 0)
                    objY = clampInt(objY, -89600, 89600);
                if (GameState.mode == 3)
                    return;
                if (objY != bossSprite.worldY || objX != bossSprite.worldX)
                    isVibrateOn = true;
                else
                    isVibrateOn = false;
            }
            projectPoint(objX, objY, 0);
            // In follow modes stepX and stepY hold the projected point minus the object's offsets
            // and serve as the base step for clampStep.
            stepX = pointerX - bossSprite.offsetX;
            stepY = pointerY - bossSprite.offsetY;
            targetX = pointerX - 120;
            targetY = pointerY - 160;
            // The cast needs bossSprite to be a Unit whenever followTargetSide is set. Directions
            // 2 and 3 lead only for a reversed side, and 6 and 7 only for a side that is not
            // reversed.
            if (followTargetSide && !isVibrateOn) {
                Unit unit;
                switch ((unit = (Unit) bossSprite).direction) {
                    case 0:
                        targetX -= 40;
                        targetY -= 20;
                        break;
                    case 1:
                        targetY -= 20;
                        break;
                    case 2:
                        targetX += unit.side.reversed ? 40 : 0;
                        targetY -= unit.side.reversed ? 20 : 0;
                        break;
                    case 3:
                        targetX += unit.side.reversed ? 40 : 0;
                        break;
                    case 4:
                        targetX += 40;
                        targetY += 20;
                        break;
                    case 5:
                        targetY += 20;
                        break;
                    case 6:
                        targetX -= unit.side.reversed ? 0 : 40;
                        targetY += unit.side.reversed ? 0 : 20;
                        break;
                    case 7:
                        targetX -= unit.side.reversed ? 0 : 40;
                        break;
                }
            }
        }
        if (snap) {
            fullRedraw = true;
            cameraX = targetX;
            cameraY = targetY;
            animStart = 0;
            animEnd = 0;
        } else if (animSpeed == 2) {
            cameraStuck = false;
            int nx = startX + (stepX * stepCount >> 8);
            int ny = startY + (stepY * stepCount >> 8);
            if (isOnSameSide(targetX, targetY, cameraX, cameraY, nx, ny)) {
                cameraX = targetX;
                cameraY = targetY;
            } else if (cameraX == targetX && cameraY == targetY) {
                cameraStuck = true;
                if (cameraSnapPending && --cameraDelay <= 0) {
                    if (levelFlags[cardIndex] == 1 && GameState.mode == 11)
                        moveCameraTo(true, 52, 655, 6, -1);
                    else {
                        animSpeed = 1;
                        cameraSnapPending = false;
                        if (GameState.mode == 1)
                            cameraLocked = true;
                    }
                }
            } else {
                cameraX = nx;
                cameraY = ny;
                // Advancing by frameStep ties pan speed to GameObject.frameStep rather than to the
                // number of updates.
                stepCount += GameObject.frameStep;
            }
        } else {
            int dx0 = targetX - cameraX;
            int dy0 = targetY - cameraY;
            int dx = clampStep(dx0, stepX);
            int dy = clampStep(dy0, stepY);
            // A step against last frame's direction is dropped for one frame, which damps
            // back-and-forth jitter near the target.
            if (animStart > 0 && dx < 0 || animStart < 0 && dx > 0)
                dx = 0;
            if (animEnd > 0 && dy < 0 || animEnd < 0 && dy > 0)
                dy = 0;
            cameraX += dx;
            cameraY += dy;
            animStart = dx;
            animEnd = dy;
        }
        // The limits come from loadSheet. 0..2639 keeps the 240-pixel view inside the 180-tile
        // (2880-pixel) map.
        cameraX = clampInt(cameraX, 0, cursorX3);
        cameraY = clampInt(cameraY, 0, cursorY3);
        if (cameraX < 600) {
            GameObject.anchor.offsetX = 48;
            GameObject.anchor.offsetY = 640;
        } else if (cameraX < 1392) {
            GameObject.anchor.offsetX = 1152;
            GameObject.anchor.offsetY = 1008;
        } else if (cameraX < 2184) {
            GameObject.anchor.offsetX = 1632;
            GameObject.anchor.offsetY = 112;
        } else {
            GameObject.anchor.offsetX = 2736;
            GameObject.anchor.offsetY = 480;
        }
    }

    /**
     * When delta is larger than step, returns |step| plus 1, 2 or 4 (distance under 16, 16 to 50,
     * over 50) with delta's sign. Otherwise it returns delta itself. Delta 30 with step -3 gives
     * 5, and delta -60 with step 3 gives -7.
     */
    private static int clampStep(int delta, int step) {
        if (Math.abs(delta) > Math.abs(step)) {
            if (delta > 0) {
                int mag;
                if (delta < 16)
                    mag = 1;
                else if (delta > 50)
                    mag = 4;
                else
                    mag = 2;
                if (step > 0)
                    delta = mag + step;
                else
                    delta = mag - step;
            } else {
                int mag = delta;
                if (mag > -16)
                    mag = -1;
                else if (mag < -50)
                    mag = -4;
                else
                    mag = -2;
                if (step < 0)
                    delta = mag + step;
                else
                    delta = mag - step;
            }
        }
        return delta;
    }

    private static void drawMapAt(int x, int y) {
        // The span tx0..tx1 is always 16 columns and ty0..ty1 is 21 rows, exactly the ring size,
        // so every visible tile has its own slot.
        int tx0 = x >> 4;
        int ty0 = y >> 4;
        int tx1 = x + 240 >> 4;
        int ty1 = (y + 320) - 0 >> 4;
        if (fullRedraw) {
            fullRedraw = false;
            drawTiles(tx0, ty0, tx1, ty1);
            dirtyMinX = tx0;
            dirtyMinY = ty0;
            dirtyMaxX = tx1;
            dirtyMaxY = ty1;
        } else {
            // Only the columns or rows newly exposed since the last frame are redrawn, taken on
            // the side the view moved towards.
            if (dirtyMinX != tx0 || dirtyMaxX != tx1) {
                int from;
                int to;
                if (dirtyMinX < tx0 || dirtyMaxX < tx1) {
                    from = dirtyMaxX + 1;
                    to = tx1;
                } else {
                    from = tx0;
                    to = dirtyMinX - 1;
                }
                drawTiles(from, ty0, to, ty1);
                dirtyMinX = tx0;
                dirtyMaxX = tx1;
            }
            if (dirtyMinY != ty0 || dirtyMaxY != ty1) {
                int from;
                int to;
                if (dirtyMinY < ty0 || dirtyMaxY < ty1) {
                    from = dirtyMaxY + 1;
                    to = ty1;
                } else {
                    from = ty0;
                    to = dirtyMinY - 1;
                }
                drawTiles(tx0, from, tx1, to);
                dirtyMinY = ty0;
                dirtyMaxY = ty1;
            }
        }
        // The back buffer is a ring of 16 by 21 tiles (256 by 336 pixels), so the 240 by 320 view
        // can wrap on either axis and is copied in one, two or four pieces. For x = 250, px0 = 250
        // and px1 = 234: 6 columns come from 250..255 and 234 columns from 0..233, placed at
        // screen x 6.
        int px0 = x % 256;
        int py0 = y % 336;
        int px1 = (x + 240) % 256;
        int py1 = ((y + 320) - 0) % 336;
        if (px1 > px0) {
            if (py1 > py0)
                drawBufferClip(px0, py0, 240, 320, 0, 0);
            else {
                drawBufferClip(px0, py0, 240, 320 - py1, 0, 0);
                drawBufferClip(px0, 0, 240, py1, 0, 320 - py1);
            }
        } else if (py1 > py0) {
            drawBufferClip(px0, py0, 240 - px1, 320, 0, 0);
            drawBufferClip(0, py0, px1, 320, 240 - px1, 0);
        } else {
            drawBufferClip(px0, py0, 240 - px1, 320 - py1, 0, 0);
            drawBufferClip(px0, 0, 240 - px1, py1, 0, 320 - py1);
            drawBufferClip(0, py0, px1, 320 - py1, 240 - px1, 0);
            drawBufferClip(0, 0, px1, py1, 240 - px1, 320 - py1);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawBufferClip(int srcX, int srcY, int w, int h,
            int dstX, int dstY) {
        // In mode 11 drawing is limited to the band y 24..295 before narrowing to the piece. The
        // image is offset so that srcX, srcY lands on dstX, dstY.
        if (GameState.mode == 11)
            graphics.setClip(0, 24, 240, 272);
        else
            graphics.setClip(0, 0, 240, 320);
        graphics.clipRect(dstX, dstY, w, h);
        graphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, 0);
    }

    /**
     * Header: total entry count, section count, then each section's first entry number, all
     * little-endian shorts, followed by section 0's offset table. Asking for the file already open
     * keeps its stream and position.
     */
    private static void loadSection(String name) throws Exception {
        if (currentFile != null && name.compareTo(currentFile) == 0)
            return;
        if (resourceStream != null)
            closeStream();
        currentFile = name;
        resourceStream = openResource(currentFile);
        frameCode = (short) readShort();
        colorCode = (short) readShort();
        keyStates2 = new short[colorCode];
        for (int idx = 0; idx < colorCode; idx++)
            keyStates2[idx] = (short) readShort();
        currentSectionIndex = 0;
        readEntryTable();
    }

    private static void readEntryTable() throws Exception {
        int len;
        // The last section ends at the total entry count.
        if (currentSectionIndex == colorCode - 1)
            len = frameCode - keyStates2[currentSectionIndex];
        else
            len = keyStates2[currentSectionIndex + 1]
                    - keyStates2[currentSectionIndex];
        // One more offset than entries, so the last entry's size is also a difference.
        entryOffsets = new int[len + 1];
        for (int idx = 0; idx < len + 1; idx++)
            entryOffsets[idx] = readInt();
    }

    private static void closeStream() throws Exception {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        readPos = 0;
        System.gc();
    }

    /**
     * Picks the last section whose first entry number is not above entry. Each section after 0 is
     * read from the file name followed by "." and the section number.
     */
    private static int seekEntry(int entry) throws Exception {
        int sectionIdx;
        for (sectionIdx = colorCode - 1; sectionIdx >= 0
                && keyStates2[sectionIdx] > entry; sectionIdx--)
            ;
        if (currentSectionIndex != sectionIdx) {
            currentSectionIndex = sectionIdx;
            closeStream();
            // Reopening section 0 starts at the file head, so the header shorts are read past
            // before the offset table.
            if (currentSectionIndex == 0) {
                resourceStream = openResource(currentFile);
                readShort();
                readShort();
                for (int k = 0; k < colorCode; k++)
                    readShort();
            } else
                resourceStream = openResource(currentFile + "."
                        + currentSectionIndex);
            readEntryTable();
        } else if (resourceStream == null) {
            if (currentSectionIndex == 0)
                resourceStream = openResource(currentFile);
            else
                resourceStream = openResource(currentFile + "."
                        + currentSectionIndex);
        }
        int offset = entry - keyStates2[currentSectionIndex];
        int start = entryOffsets[offset];
        // The size is the gap to the next offset minus the one leading byte that readByte2 skips
        // below. Equal offsets give -1, which readEntry turns into null.
        int size = (entryOffsets[offset + 1] - entryOffsets[offset]) - 1;
        seekStream(start);
        readByte2();
        return size;
    }

    private static byte[] readEntry(int entry) throws Exception {
        int size;
        if ((size = seekEntry(entry)) < 0)
            return null;
        else {
            byte[] buf;
            readFully(buf = new byte[size], 0, buf.length);
            return buf;
        }
    }

    /**
     * The stream only moves forward. A backward seek reopens the file and skips from zero, because
     * closeStream resets readPos.
     */
    private static void seekStream(int pos) throws Exception {
        if (readPos == pos)
            return;
        if (readPos > pos) {
            closeStream();
            if (currentSectionIndex == 0)
                resourceStream = openResource(currentFile);
            else
                resourceStream = openResource(currentFile + "."
                        + currentSectionIndex);
        } else
            pos -= readPos;
        skipBytes2(pos);
    }

    private static void skipBytes2(int count) throws Exception {
        if (count == 0)
            return;
        // One 256-byte buffer is kept and reused for every skip.
        if (scratchBuf == null)
            scratchBuf = new byte[256];
        for (; count > 256; count -= 256)
            readFully(scratchBuf, 0, 256);
        if (count > 0)
            readFully(scratchBuf, 0, count);
    }

    private static int readByte2() throws Exception {
        int read;
        if ((read = resourceStream.read()) >= 0)
            readPos++;
        return read;
    }

    /**
     * Little-endian. Java evaluates operands left to right, so the first byte read becomes the low
     * byte.
     */
    private static int readShort() throws Exception {
        return (readByte2() & 0xff)
                | ((readByte2() & 0xff) << 8);
    }

    private static int readInt() throws Exception {
        return (readByte2() & 0xff)
                | ((readByte2() & 0xff) << 8)
                | ((readByte2() & 0xff) << 16)
                | ((readByte2() & 0xff) << 24);
    }

    private static int readFully(byte[] buf, int off, int len) throws Exception {
        int pos = off;
        int remaining = len;
        int skipped = 0;
        while (remaining > 0) {
            int read = resourceStream.read(buf, pos, remaining);
            remaining -= read;
            pos += read;
        }
        // readPos counts bytes from the start of the open file, which is what entry offsets are
        // measured from.
        readPos += len;
        return len;
    }

    private static InputStream openResource(String name) {
        return new DataInputStream(
                name.getClass().getResourceAsStream(name));
    }

    private static byte[] readTileMap(int index) throws Exception {
        byte[] chunk;
        return chunk = readEntry(index);
    }

    private static byte[] readTileAttrs(int index) throws Exception {
        byte[] chunk;
        return chunk = readEntry(index);
    }

    /**
     * Layers 0 and 1 each come from their own file: the tile map is entry id and its transform
     * bits are entry id + 2.
     */
    private static void loadSheet(int index) throws Exception {
        loadSection(sfxSuffixes[index]);
        imageChunks[0] = readTileMap(sfxIds[index]);
        packHeaders[0] = readTileAttrs(sfxIds[index] + 2);
        closeStream();
        loadSection(musicSuffixes[index]);
        imageChunks[1] = readTileMap(musicIds[index]);
        packHeaders[1] = readTileAttrs(musicIds[index] + 2);
        closeStream();
        cursorX3 = 2639;
        cursorY3 = 767;
    }

    private static void drawTiles(int x0, int y0, int x1, int y1) {
        for (int layer = 0; layer < 2; layer++) {
            int index = y0 * 180 + x0;
            // Moves the index from just past x1 to x0 on the next row of the 180-tile-wide map,
            // which is 180 - (x1 - x0 + 1).
            int rowSkip = (179 - x1) + x0;
            // Target positions wrap at 256 and 336 to match the ring back buffer.
            int py = (y0 << 4) % 336;
            int px = (x0 << 4) % 256;
            for (int ty = y0; ty <= y1; ty++) {
                int rx = px;
                for (int tx = x0; tx <= x1; tx++) {
                    // Tile value 255 is an empty cell and draws nothing.
                    if ((imageChunks[layer][index] & 0xff) != 255) {
                        int flip = 0;
                        int tile = imageChunks[layer][index] & 0xff;
                        int packed;
                        int bits;
                        // two attribute bits per tile select the mirror transform
                        if ((bits = (packed = packHeaders[layer][index >> 2] & 0xff) >> (3 - (index & 3) << 1) & 3) != 0) {
                            if ((bits & 1) != 0)
                                flip = 2;
                            if ((bits & 2) != 0)
                                flip |= 1;
                        }
                        backGraphics.setClip(rx, py, 16, 16);
                        backGraphics.drawRegion(
                                entities[layer].frames[entities[layer].variant][tile],
                                0, 0, 16, 16, flip, rx, py, 0);
                    }
                    rx += 16;
                    if (rx >= 256)
                        rx -= 256;
                    index++;
                }
                index += rowSkip;
                py += 16;
                if (py >= 336)
                    py -= 336;
            }
        }
    }

    private static void initTables() {
        // each entry holds pixel data followed by width, height and a trailing 1
        int[][] frames;
        (frames = new int[8][])[0] = new int[3];
        frames[0][0] = 0;
        frames[0][1] = 0;
        frames[0][2] = 1;
        // 21 by 14 pixels make 294 values, then come width, height and the trailing 1. Frames 1
        // and 5 take the top and bottom halves of iconImage.
        frames[1] = new int[297];
        frames[1][294] = 21;
        frames[1][295] = 14;
        frames[1][296] = 1;
        iconImage.getRGB(frames[1], 0, 21, 0, 0, 21, 14);
        frames[2] = new int[3];
        frames[2][0] = 0;
        frames[2][1] = 0;
        frames[2][2] = 1;
        frames[4] = new int[3];
        frames[4][0] = 0;
        frames[4][1] = 0;
        frames[4][2] = 1;
        frames[5] = new int[297];
        frames[5][294] = 21;
        frames[5][295] = 14;
        frames[5][296] = 1;
        iconImage.getRGB(frames[5], 0, 21, 0, 14, 21, 14);
        frames[6] = new int[3];
        frames[6][0] = 0;
        frames[6][1] = 0;
        frames[6][2] = 1;
        buildTiles(frames);
        setFrame(0, 2);
    }
}
