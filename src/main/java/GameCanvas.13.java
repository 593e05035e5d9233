import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int pointerX,pointerY;
    public static long elapsedTime=0;
    public static long elapsedTime2=0;
    public static long elapsedTime3;

    public static int gameState =1;
    public static boolean musicOn=true;

    public static GameObject boardView;
    private static Graphics graphics;
    public static boolean animating;

    private static SpriteSheet currentScreen;
    public static int cursor;

    public static String[] musicPaths = {
            "/o1", "/o2", "/o2",
            "/o1", "/o2", "/o1"
    };
    public static int counter = 0;
    public static short[] counterTable = new short[20];

    public static int lastKey2;
    private static int[] indexTable2;
    private static byte[] dataBuffer2;
    private static final byte[] colorTable2;
    public static int screenId;

    private static int animTimer;
    public static int coins2;
    private static Image logoImage;
    private static SpriteSheet audioPlayer;
    public static Graphics mainGraphics;

    public static int difficulty;
    public static int[] keyStates;
    public static  byte[] slotOrder;
    private static int anchorX;
    private static int anchorY;

    public static String statusText;
    public static int animFrame4;
    private static int cameraY2;
    public static int listStartY;
    public static boolean gameLoaded;
    public static int animStep2;
    public static int bottomY;
    public static int menuX;
    public static int cursorX;
    public static int lastSelection;
    public static int cursorY2;
    private static boolean needsRedraw;
    public static int arrowOffset;
    public static int itemGap;
    private static int menuBaseY;
    public static int currentTrack;
    public static int doorCount;
    public static int blinkPhase;

    public static int chestCount;
    public static int cameraX;
    public static int cameraY;

    public static int cameraDelay;
    private static InputStream resourceStream;
    public static int currentFrame;
    public static int dataCount;
    public static int bufferSize;
    public static int mapWidth;
    public static int hudTop;
    public static byte[] frameDataA;
    public static byte[] frameDataB;
    public static int countA;
    public static int countB;
    public static int gameMode;
    public static int coinCount2;
    public static int cardIndex;
    public static int lastTouch;
    public static int[] levelFlags;
    public static boolean isParticleOn;
    public static int blinkState2;
    public static int blinkCounter;
    public static int blinkTarget;
    private static int animCounter;
    public static boolean cutsceneActive;
    /**
     * Ten effects of four ints each.
     */
    public static int[] effectTable;



    public static int menuPage;


    private static boolean isHudVisible;

    public static String inputText;
    public static boolean cursorVisible;
    public static int animFrame;
    public static int itemCount;
    public static boolean isPause;

    public static int gridMargin;
    public static boolean isNight;
    public static int centerY;
    public static int frameCounter2;
    public static int emptyKeyState;
    public static int gameMode2;
    public static int bonusCount;

    public static int bonusLevel;
    private static byte[] messageBytes;

    public static String[][] menuLabels;
    private static int frameRate;
    public static boolean isFirstFrame;

    // Covers the screen with a grid of pulsing black squares while a transition runs.
    private static void drawTransition() {
        if (GameState.transitioning) {
            graphics.setColor(0, 0, 0);
            int brightness = GameState.transitionTime;


            if (brightness > 0) {
                int size;
                // size is a triangle wave of period 16: 0, 2 ... 14 for steps 0..7, then 16 down
                // to 2 for steps 8..15. At time 20, step 4 gives 8 pixel squares.
                if (brightness % 16 < 8) {
                    size = (brightness % 16) * 2;
                } else {
                    size = 32 - (brightness % 16) * 2;
                }
                for (int col = 0; col < 16; col++) {
                    for (int row = 0; row < 21; row++) {
                        // The 16 by 21 cells of 16 pixels cover 256 by 336, past the 240 by 320
                        // screen. Each square is centred 8 pixels into its cell.
                        graphics.fillRect((col * 16) + 8 - (size >> 1), (row * 16) + 8 - (size >> 1), size, size);
                    }
                }
            }


            // The transition advances only after this frame's squares are drawn.
            GameState.updateTransition();
        }
    }

    public boolean dirty = false;







    private static void renderWorld() {
        // While gameLoaded is set, nothing in the world is drawn or updated.
        if (gameLoaded) {
            return;
        }
        beginCommandRecord();
        // The draw list is rebuilt from scratch every frame.
        GameObject.drawCount = 0;
        GameObject gameObject;

        int lastBj = 0;
        int lastBk = 0;
        for (int i = 0; i < GameObject.objectCount; i++) {



            gameObject = GameObject.objects[i];
            // Kind 15 objects are drawn in state 9 with track 100, in state 13, or in phase 1 or
            // 12. The phase test reduces to that because phase 2 fails its second half. Kind 16
            // objects are drawn in states 1, 9, 11 and 13, in phase 12, or in phase 2 when the
            // current team is not the home team or an event is pending. In state 11 they are drawn
            // only while levelFlags[cardIndex] is 0, and kind 12 objects only while it is
            // non-zero. renderMode 3 is never drawn.
            if (gameObject.renderMode != 3
                    && ((gameObject != GameObject.sceneObjectA && gameObject != GameObject.sceneObjectB) || GameState.state == 11)
                    && (gameObject != GameObject.eventObject || GameState.phase == 12)
                    && (gameObject.kind != 15 || (GameState.state == 9 && currentTrack == 100) || GameState.state == 13 || ((GameState.phase == 1 || GameState.phase == 2 || GameState.phase == 12) && (GameState.phase == 1 || GameState.phase != 2 || GameState.phase == 12)))
                    && (gameObject.kind != 16 || ((GameState.state == 11 || GameState.state == 13 || GameState.state == 1 || GameState.state == 9 || ((GameState.phase == 2 || GameState.phase == 12) && (GameState.phase != 2 || GameState.currentTeam != GameState.homeTeam.id || GameState.pendingEvent != null))) && (GameState.state != 11 || levelFlags[cardIndex] == 0)))
                    && (gameObject.kind != 12 || levelFlags[cardIndex] != 0)) {
                gameObject.updateScreenPosition(cameraX, cameraY);
                if (gameObject.visible || gameObject.kind == 2) {
                    // renderMode 2 objects are painted at once, before any sorted object, so they
                    // always end up behind everything in drawList.
                    if (gameObject.renderMode == 2) {
                        gameObject.draw(graphics, cameraX, cameraY);
                    } else {
                        // The ball is still listed when not visible; it is sorted by its ground
                        // position, raised one pixel while Unit.ballRaised holds.
                        if (gameObject.kind == 2) {
                            // the ball is sorted by its ground position; its screen position is restored below
                            lastBj = gameObject.screenX;
                            lastBk = gameObject.screenY;
                            gameObject.screenX = GameObject.groundScreenX;
                            gameObject.screenY = GameObject.groundScreenY;
                            if (Unit.ballRaised) {
                                gameObject.screenY--;
                            }
                        }
                        if (gameMode2 == 2 && gameObject.kind == 0) {

                            Unit objectApple = (Unit) gameObject;

                                    if (gameObject != GameObject.eventObject) {

                                        // In gameMode2 2, team 1 units are listed only for slot 0.
                                        // The event object is left out too, even though the filter
                                        // above let it through.
                                        if (objectApple.team.id != 1 || objectApple.slot == 0) {
                                            // insert into the draw list, sorted by screen Y
                                            int back = 0;
                                            // Insertion keeps drawList ordered by screenY. The
                                            // scan stops at the first entry whose Y is not lower,
                                            // so a later object with an equal Y lands in front of
                                            // the earlier ones in the list and is painted first.
                                            // drawList needs room for one more entry than
                                            // drawCount.
                                            while (back < GameObject.drawCount && GameObject.drawList[back].screenY < gameObject.screenY) {
                                                back++;
                                            }
                                            int y = GameObject.drawCount;
                                            while (y > back) {
                                                GameObject.drawList[y] = GameObject.drawList[y - 1];
                                                y--;
                                            }
                                            GameObject.drawList[back] = gameObject;
                                            GameObject.drawCount++;
                                        }
                                    }



                        }else{int back = 0;
                            while (back < GameObject.drawCount && GameObject.drawList[back].screenY < gameObject.screenY) {
                                back++;
                            }
                            int y = GameObject.drawCount;
                            while (y > back) {
                                GameObject.drawList[y] = GameObject.drawList[y - 1];
                                y--;
                            }
                            GameObject.drawList[back] = gameObject;
                            GameObject.drawCount++;}
                    }
                }
            }
        }

        // The ball's screen position was swapped for its ground position only for sorting. Putting
        // the saved values back here must happen before the trail and draw pass below.
        GameObject.ball.screenX = lastBj;
        GameObject.ball.screenY = lastBk;
        // Past 135168 on either side the ball and the kind 3 object can overlap. Y order alone
        // then gives the wrong layering, so isBallInFront decides. Entries between the two are
        // shifted by one, and the ball takes the kind 3 object's old slot so it ends up on the
        // required side of it. Both loops write GameObject.ball, so the kind 2 entry must be that
        // ball.
        if (GameObject.ball.worldX > 135168 || GameObject.ball.worldX < -135168) {
            int playerIndex = -1;
            int cursorIndex = -1;
            int i = 0;
            while (i < GameObject.drawCount) {
                gameObject = GameObject.drawList[i];
                if (gameObject.kind == 3) {
                    playerIndex = i;
                } else if (gameObject.kind == 2) {
                    cursorIndex = i;
                }
                i++;
            }
            if (playerIndex != -1 && cursorIndex != -1) {
                if (playerIndex < cursorIndex) {
                    if (!GameObject.isBallInFront()) {
                        for (i = cursorIndex; i > playerIndex; i--) {
                            GameObject.drawList[i] = GameObject.drawList[i - 1];
                        }
                        GameObject.drawList[playerIndex] = GameObject.ball;
                    }
                } else if (GameObject.isBallInFront()) {
                    for (i = cursorIndex; i < playerIndex; i++) {
                        GameObject.drawList[i] = GameObject.drawList[i + 1];
                    }
                    GameObject.drawList[playerIndex] = GameObject.ball;
                }
            }
        }
        // The paused marker sits at the same ±135168 line used above, on the side the home team
        // faces.
        if (isPause) {
            int posX = GameState.homeTeam.facingRight ? 135168 : -135168;
            // The marker moves linearly from pathStartY to pathEndY over 110 frames of animFrame -
            // itemCount. At 55 it sits halfway. Integer division truncates the step.
            int posY = Unit.pathStartY + (((Unit.pathEndY - Unit.pathStartY) * (animFrame - itemCount)) / 110);
            GameObject.marker.setAnimation(GameState.homeTeam.facingRight ? 33 : 34, true);
            projectPoint(posX, posY, 0);
            GameObject.marker.screenX = pointerX;
            GameObject.marker.screenY = pointerY;
            GameObject.marker.draw(graphics, cameraX, cameraY);
        }
        if (GameState.isMeasuring()) {
            // The request flag is cleared on every frame the ring is drawn.
            GameState.measureRequested = false;
            // posY carries the screen x and posX the screen y. The ellipse is 2r wide and r high,
            // centred on the ball. The second arc is one pixel wider on each side to thicken the
            // outline.
            int posY = (GameObject.ball.screenX - cameraX) - GameState.ringRadius;
            int posX = (GameObject.ball.screenY - cameraY) - (GameState.ringRadius >> 1);
            graphics.setColor(16771584);
            graphics.drawArc(posY, posX, GameState.ringRadius << 1, GameState.ringRadius, 0, 360);
            graphics.drawArc(posY - 1, posX, (GameState.ringRadius << 1) + 2, GameState.ringRadius, 0, 360);
            if (GameState.ringAngle < 354) {
                graphics.fillArc(posY, posX, GameState.ringRadius << 1, GameState.ringRadius, GameState.ringAngle, 5);
            }
            // The wedge moves 20 degrees per frame through 0, 20 ... 340, then wraps to 0.
            GameState.ringAngle = GameState.ringAngle < 339 ? GameState.ringAngle + 20 : 0;
        }
        for (int i = 0; i < GameObject.drawCount; i++) {
            if (GameObject.drawList[i].kind == 2 && (GameObject.trailEnabled && cursorVisible && Unit.controlledPlayer.team.controller == 0 || cutsceneActive)) {
                // draw the ball's trail from its stored positions, then restore its state
                GameObject.drawingTrail = true;
                gameObject = GameObject.drawList[i];
                int k = gameObject.worldX;
                int slotIndex = gameObject.worldY;
                int playerIndex = gameObject.worldZ;
                int cursorIndex = gameObject.frameIndex;
                int savedTransform = gameObject.frameTransform;
                // Each stored position takes trailStride ints, with x, y and z first. Step 0 gets
                // the highest animation. With trailLength 4, steps 0..3 use animations 11, 10, 9,
                // 8, or 4, 3, 2, 1 in the plain case. No trail is drawn while shotType is 7.
                for (int materialId = 0; materialId < GameObject.trailLength && GameObject.shotType != 7; materialId++) {
                    int step = materialId;
                    gameObject.worldX = GameObject.trailPositions[GameObject.trailStride * step];
                    gameObject.worldY = GameObject.trailPositions[(GameObject.trailStride * step) + 1];
                    gameObject.worldZ = GameObject.trailPositions[(GameObject.trailStride * step) + 2];
                    if ((GameObject.shotType == 9 && (Unit.controlledPlayer.abilities & 4) != 0) || ((GameObject.shotType == 1 && (Unit.controlledPlayer.abilities & 2) != 0) || ((GameObject.shotType == 2 && (Unit.controlledPlayer.abilities & 2) != 0) || ((Unit.secondaryPlayer != null && (Unit.secondaryPlayer.abilities & 16) != 0) || cutsceneActive)))) {
                        gameObject.setAnimation(8 + GameObject.trailLength - step - 1, true);
                    } else {
                        gameObject.setAnimation(1 + GameObject.trailLength - step - 1, true);
                    }
                    gameObject.updateScreenPosition(cameraX, cameraY);
                    gameObject.draw(graphics, cameraX, cameraY);
                }
                gameObject.worldX = k;
                gameObject.worldY = slotIndex;
                gameObject.worldZ = playerIndex;
                // frameIndex and frameTransform are written after setAnimation(0), so the saved
                // values are what is left in place for the normal draw at the end of the loop.
                gameObject.setAnimation(0, true);
                gameObject.frameIndex = cursorIndex;
                gameObject.frameTransform = savedTransform;
                gameObject.updateScreenPosition(cameraX, cameraY);
                GameObject.drawingTrail = false;
            }
            GameObject.drawList[i].draw(graphics, cameraX, cameraY);
        }
        boolean isLevelOver = false;
        // isLevelOver holds only for states 3 to 7 with phase 5 to 10. Then the focus player is
        // labelled, or nobody if it is null. Otherwise the selected player, if any, is labelled.
        if ((GameState.state != 4 && GameState.state != 5 && GameState.state != 3 && GameState.state != 7 && GameState.state != 6) || GameState.phase < 5 || GameState.phase >= 11) {
            isLevelOver = false;
        } else {
            isLevelOver = true;
        }
        if (!isLevelOver || GameState.focusPlayer == null) {
            if (!isLevelOver && Unit.selectedPlayer != null) {
                drawCharacterLabel(Unit.selectedPlayer, false);
            }
        } else {
            drawCharacterLabel(GameState.focusPlayer, false);
        }
        // The cutscene object is drawn before it is updated, so its last frame is still shown on
        // the frame it reports finished.
        if (cutsceneActive) {
            GameObject.cutsceneObject.draw(graphics, cameraX, cameraY);
            GameObject.cutsceneObject.update();
            if (GameObject.cutsceneObject.finished) {
                cutsceneActive = false;
            }
        }
        if (animating) {
            for (int i = 0; i < GameObject.objectCount; i++) {
                gameObject = GameObject.objects[i];
                // Kind 12 objects are updated only while levelFlags[cardIndex] is non-zero,
                // matching the draw filter.
                if (gameObject.kind != 12 || levelFlags[cardIndex] != 0) {
                    if (gameObject.kind == 2) {
                        // the faster the ball moves, the more often it animates
                        int velocity = Math.abs(gameObject.velocityX) + Math.abs(gameObject.velocityY) + Math.abs(gameObject.velocityZ);
                        if (velocity > 1024) {
                            velocity = 1024;
                        }
                        // The threshold falls as speed rises: it is 10 - velocity/64, with
                        // velocity capped at 1024. Below 192 the threshold is 8 or more, so the
                        // ball never updates, while the counter keeps climbing. At 192 it updates
                        // every 8th frame, and at 1024 the threshold is -6 so it updates every
                        // frame.
                        int lastK = 10 - (velocity >> 6);
                        int speed = animCounter;
                        animCounter = speed + 1;
                        if (speed >= lastK && lastK < 8) {
                            animCounter = 0;
                            gameObject.update();
                        }
                    } else if (gameObject.renderMode != 3) {
                        gameObject.update();
                    }
                }
            }
        }
        // The background object is updated after endCommandRecord, outside the recorded commands.
        endCommandRecord();
        if (GameState.state == 11 || GameState.state == 1 || GameState.backgroundActive) {
            GameObject.backgroundObject.update();
        }
    }

    private static void drawCharacterLabel(Unit unit, boolean z) {


        // Units on teams with controller 0 never get a label.
        if (unit.team.controller == 0) {
            return;
        }
        // The label sits menuBaseY above the unit's screen y. It drops 16 pixels when z is set or
        // the focus player's team has controller 1, so GameState.focusPlayer must be set here.
        int y2 = 0 + unit.screenY - cameraY - menuBaseY;
        if (GameState.focusPlayer.team.controller == 1 || z) {
            y2 += 16;
        }
        drawText(graphics, menuLabels[unit.team.id][unit.slot], unit.screenX - cameraX, y2, 2, 18, 0);
    }

    // Each effect takes four entries: sprite and transform bits, frame, x, y.
    private static void drawEffects() {
        SpriteSheet spriteSheet = SpriteSheet.sheets[11];

        int frameCount = spriteSheet.frameCounts[0] & 255;
        for (int slot = 0; slot < 10; slot++) {
            int base = slot * 4;
            // A negative first entry marks a free slot.
            if (effectTable[base] >= 0) {
                int screenX = effectTable[base + 2] - cameraX;
                int screenY = effectTable[base + 3] - cameraY;
                if (screenX + 20 >= 0 && screenX - 20 <= 240 && screenY + 20 >= 0 && screenY - 20 <= 320) {
                    // The top two bits give the transform, 0..3, and the low six bits the sprite,
                    // 0..63.
                    int transform = (effectTable[base] & 192) >> 6;
                    int sprite = effectTable[base] & 63;
                    // The frame climbs to the last frame of animation 0 and then holds there. It
                    // only advances while the effect is within 20 pixels of the 240 by 320 screen.
                    if (effectTable[base + 1] < frameCount - 1) {
                        effectTable[base + 1]++;
                    }
                    spriteSheet.drawSprite(graphics, sprite, effectTable[base + 1], screenX, screenY, transform, 0, 0);
                }
            }
        }
    }
    /**
     * Frees all ten effect slots and clears targetIndex for all eleven players of both teams.
     */
    private static void clearEffects(){
        for(int i = 0; i < 10; i++){
            effectTable[i * 4] = -1;
        }

        for(int i = 0; i < 11; i++){
            GameState.homeTeam.players[i].targetIndex = -1;
            GameState.awayTeam.players[i].targetIndex = -1;
        }
    }

    private static void drawBanner() {
        SpriteSheet.sheets[4].drawSprite(graphics, 23, 0, 8, 310, 2, 0, 0);
    }

    private static void updateMenuFrame() {
        if (gameMode != 0) {
            // Blinking runs -1 idle, 0 opening up to a target between 40 and 60, 1 held, 2 closing
            // down to 2, then back to -1. Starts and closes are rolled only on frames where
            // elapsedTime is a multiple of frameRate/1800. frameRate must therefore be at least
            // 1800, or the modulo divides by zero.
            if (blinkState2 == -1 && elapsedTime % (frameRate / 1800) == 0 && randomRange(0, 100) < 15) {
                blinkState2 = 0;
                blinkTarget = randomRange(40, 60);
            }
            if (blinkState2 == 1 && elapsedTime % (frameRate / 1800) == 0 && randomRange(0, 100) < 10) {
                blinkState2 = 2;
            }
            if (blinkState2 == 0) {
                if (blinkCounter < blinkTarget) {
                    blinkCounter++;
                } else {
                    blinkState2 = 1;
                }
            } else if (blinkState2 == 2) {
                if (blinkCounter > 2) {
                    blinkCounter--;
                } else {
                    blinkState2 = -1;
                }
            }
            if (GameState.state != 11 && GameState.state != 12 && GameState.state != 13 && GameState.state != 16 && ((GameState.state != 1 || GameState.phase > 4) && (GameState.state != 9 || !isTurnDone()))) {
                // Particles are set up once, on the first frame the flag is found set.
                if (isParticleOn) {
                    initParticles();
                    isParticleOn = false;
                }
                if (gameMode == 1) {
                    updateStars();
                } else if (gameMode == 2) {
                    drawStreaks();
                }
            }
        }
        if (GameState.state != 11 && GameState.state != 13 && GameState.state != 12 && GameState.state != 16 && GameState.state != 9 && (GameState.state != 1 || GameState.phase != 0) && gameMode2 != 6) {
            drawBanner();
        }
        // Modes 6 and 2 draw only their HUD and overlay and return, skipping the state switch and
        // the final clip reset.
        if (gameMode2 == 6) {
            graphics.setColor(0);
            graphics.setClip(0, 294, 240, 26);
            graphics.fillRect(0, 294, 240, 26);
            drawText(graphics, getString(difficulty < 2 ? 99 : 100), 232, 313, 2, 12, 0);
            drawText(graphics, getString(282), 8, 313, 2, 9, 0);
            drawHud();
            drawOverlay();
            return;
        }
        if (gameMode2 == 2) {
            drawHud();
            drawOverlay();
            return;
        }
        isHudVisible = false;
        switch (GameState.state) {
            case 1:
                if (GameState.phase == 2) {
                    getString(211);
                    drawResult();
                } else {
                    if (GameState.phase == 0 && Unit.controlledPlayer != null && Unit.controlledPlayer.team.id != GameState.currentTeam) {
                        drawCharacterLabel(Unit.controlledPlayer, false);
                    }
                    updateSequence();
                    if (GameState.phase <= 4 && GameState.phaseTimer > 8) {
                        graphics.setClip(0, 0, 240, 320);
                        updateSnow();
                        drawSceneBackdrop(graphics);
                    }
                    if (GameState.phase <= 4 && GameState.phaseTimer <= 85) {
                        if (GameState.phaseTimer == 50) {
                            updateStatusText();
                        }
                        drawIntro();
                        if (GameState.phaseTimer == 85) {
                            inputText = null;
                            menuX = 364;
                            // Six bytes per rank sum. With ranks 1 and 2 the bytes compared are 12
                            // and 14. When they differ string 372 is used, otherwise 364 plus a
                            // random offset.
                            int index = (GameState.homeTeam.rank + GameState.awayTeam.rank - 1) * 6;
                            if (messageBytes[index] != messageBytes[index + 2]) {
                                menuX = 372;
                            } else {
                                menuX += randomRange(0, 3);
                            }
                            inputText = getString(menuX);
                            // Restarting the counters makes the scroll of phase timer 86..199
                            // start from its first step.
                            resetCounters();
                        }
                    } else if (GameState.phase <= 4 && GameState.phaseTimer < 200) {
                        scrollLine(218, bottomY + 6, 55);
                        // animStep2 6..29 shows the scrolling line, and 30..49 the icon with the
                        // status text.
                        if (animStep2 > 5 && animStep2 < 50) {
                            if (animStep2 < 30) {
                                graphics.setClip(0, 219, 240, (bottomY - 2) + 6);
                                graphics.setColor(16772390);
                                listStartY = 223;
                                drawTextLine(inputText, 50, 223, 9, 1, 1, 0, 3);
                            } else {
                                drawIcon(animFrame4, 53, 237, 16);
                                drawText(graphics, statusText, 84, 237, 2, 17, 0);
                            }
                            drawCursor(5, 215 + bottomY - cameraY2, 0);
                        }
                    }
                }
                isHudVisible = true;
                break;
            case 2:
                if (GameState.phase == 5) {
                    drawRowsPanel();
                }
                isHudVisible = true;
                break;
            case 3:
                if ((GameState.phase == 5 || GameState.phase == 12) && !GameState.transitioning) {
                    getString(272);
                    drawResult();
                }
                if (GameState.phase == 0 && GameState.phaseTimer > 8) {
                    drawCaption(getString(212));
                }
                isHudVisible = true;
                break;
            case 4:
                if ((GameState.phase == 3 || GameState.phase == 12) && !GameState.transitioning) {
                    new StringBuffer().append(getString(265)).append(' ').append(getString(266)).toString();
                    drawResult();
                }
                if (GameState.phase == 0 && GameState.phaseTimer > 8) {
                    drawCaption(getString(209));
                }
                isHudVisible = true;
                break;
            case 5:
                if ((GameState.phase == 3 || GameState.phase == 12) && !GameState.transitioning) {
                    getString(210);
                    drawResult();
                }
                if (GameState.phase == 0 && GameState.phaseTimer > 8) {
                    drawCaption(getString(210));
                }
                isHudVisible = true;
                drawOptionsMenu();
                break;
            case 6:
                if ((GameState.phase == 1 || GameState.phase == 12) && !GameState.transitioning) {
                    getString(211);
                    drawResult();
                }
                if (GameState.phase == 2) {
                    drawResult();
                }
                drawOptionsMenu();
                if (GameState.phase == 0 && GameState.phaseTimer > 8) {
                    drawCaption(getString(214));
                }
                isHudVisible = true;
                break;
            case 7:
                if ((GameState.phase == 1 || GameState.phase == 12 || GameState.phase == 2) && !GameState.transitioning) {
                    getString(211);
                    drawResult();
                }
                if (GameState.phase == 0 && GameState.phaseTimer > 8) {
                    drawCaption(getString(215));
                }
                drawOptionsMenu();
                isHudVisible = true;
                break;
            case 8:
                // With track 99 the caption only shows before the first shot; afterwards the
                // results grid below replaces it.
                if (GameState.phase == 0 && GameState.phaseTimer > 8 && (currentTrack != 99 || (currentTrack == 99 && GameState.shotCount == 0))) {
                    graphics.setColor(0);
                    drawCaption(getString(213));
                }
                if ((GameState.phase == 2 || GameState.phase == 12) && !GameState.transitioning) {
                    drawResult();
                }
                if (GameState.phase == 5 && GameState.currentTeam == 1) {
                    GameObject objectApple = GameState.homeTeam.players[0];
                    if (GameState.direction == -1) {
                        projectPoint(objectApple.worldX - 1280, objectApple.worldY - 7680, 0);
                        // When the condition holds, the second projection replaces the first,
                        // moving the marker 1280 to the other side.
                        if (currentTrack != 99 && !GameState.focusPlayer.team.facingRight) {
                            projectPoint(objectApple.worldX + 1280, objectApple.worldY - 7680, 0);
                        }
                        GameObject.marker.screenX = pointerX;
                        GameObject.marker.screenY = pointerY;
                        // The animation is only set when it differs, so one already running is
                        // left as it is.
                        if (GameObject.marker.currentAnimation != 37) {
                            GameObject.marker.setAnimation(37, true);
                        }
                        GameObject.marker.draw(graphics, cameraX, cameraY);
                        GameObject.marker.update();
                    } else if (GameState.direction == 1) {
                        projectPoint(objectApple.worldX - 1280, objectApple.worldY + 5120, 0);
                        if (currentTrack != 99 && !GameState.focusPlayer.team.facingRight) {
                            projectPoint(objectApple.worldX + 1280, objectApple.worldY + 5120, 0);
                        }
                        GameObject.marker.screenX = pointerX;
                        GameObject.marker.screenY = pointerY;
                        if (GameObject.marker.currentAnimation != 38) {
                            GameObject.marker.setAnimation(38, true);
                        }
                        GameObject.marker.draw(graphics, cameraX, cameraY);
                        GameObject.marker.update();
                    }
                }
                if (currentTrack == 99 && GameState.shotCount != 0 && GameState.phase == 0) {
                    // results grid: one column per pair of shots
                    graphics.setClip(0, 0, 240, 320);
                    drawPanel(28, 174, 184, 56);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(197631);
                    graphics.fillRect(28, 156, 184, 18);
                    graphics.setColor(5123203);
                    graphics.drawLine(30, 202, 208, 202);
                    for (int col = 0; col < 5; col++) {
                        graphics.drawLine(72 + (28 * col), 174, 72 + (28 * col), 230);
                    }
                    drawSlotIcon(0, 40, 182);
                    drawSlotFrame(graphics, 40, 182);
                    drawSlotIcon(1, 40, 209);
                    drawSlotFrame(graphics, 40, 209);
                    drawText(graphics, getString(213), 120, 165, 2, 18, 0);
                    // Up to ten results are shown, two per column, top row for even i. shotCount
                    // 12 shows 2, and shotCount 10 shows 10.
                    for (int i = 0; i < ((GameState.shotCount - 1) % 10) + 1; i++) {
                        GameObject.marker.setAnimation(GameState.shotResults[i] ? 32 : 31, false);
                        GameObject.marker.sprite.paint(graphics, 86 + (28 * (i / 2)), 188 + (28 * (i % 2)), false, false, GameObject.marker.frameTransform, 0);
                    }
                }
                break;
            case 9:
                if (isTurnDone() && GameState.phaseTimer > 30) {
                    updateSnow();
                }
                if (GameState.phaseTimer == 1) {
                    isHudVisible = true;
                }
                if (gameState == 5) {
                    drawMapAt(cameraX, cameraY);
                    renderWorld();
                }
                // Before 77 the rows panel shows. Exactly at 77 the counters restart so the scroll
                // below starts fresh.
                if (GameState.phaseTimer < 77) {
                    drawRowsPanel();
                } else if (GameState.phaseTimer == 77) {
                    resetCounters();
                } else {
                    scrollLine(216, (bottomY + 6) + 4, 80);
                    if (animStep2 > 5 && animStep2 < 75) {
                        drawTextLine(inputText, 53, 221, 9, 1, 1, 0, -1);
                        drawCursor(5, 212 + bottomY - cameraY2, 0);
                    }
                    // From 120 on, the prompt blinks five frames on, five off.
                    if (GameState.phaseTimer >= 120 && elapsedTime % 10 < 5) {
                        drawText(graphics, getString(345), 120, 299, 2, 2, 0);
                    }
                }
                break;
            case 11:
            case 12:
            case 13:
                if (GameState.state == 11 || GameState.state == 13) {
                    updateSequence();
                    // With levelFlags set, the two state 13 frames are delayed by 100 frames. They
                    // show only while the phase timer is in (delay, 140 + delay).
                    int delay = levelFlags[cardIndex] == 0 ? 0 : 100;
                    if (GameState.state == 11) {
                        advanceFrame(false);
                        drawFrame(534 - cameraX, 130 - cameraY, 2, frameDataA);
                        advanceFrame(false);
                        drawFrame(779 - cameraX, 58 - cameraY, 2, frameDataB);
                    } else if (GameState.phaseTimer > delay && GameState.phaseTimer < 140 + delay) {
                        if (isFirstFrame) {
                            setFrame(1, 2);
                        } else {
                            setFrame(5, 2);
                        }
                        drawFrame(752 - cameraX, 470 - cameraY, 1, frameDataA);
                        if (isFirstFrame) {
                            setFrame(5, 2);
                        } else {
                            setFrame(1, 2);
                        }
                        drawFrame(960 - cameraX, 400 - cameraY, 1, frameDataA);
                    }
                    drawBars(219, true);
                    graphics.setClip(0, 24, 240, 272);
                    updateSnow();
                    if (GameState.state == 11 && GameState.phaseTimer <= 70) {
                        drawGradient(graphics, 0, 265, 240, 26, 0, 1846243);
                        graphics.setColor(0);
                        graphics.fillRect(0, 263, 240, 2);
                        graphics.fillRect(0, 291, 240, 2);
                        drawStatsPanel();
                    }
                }
                // States 11, 12 and 13 pass 0, 1 and 2 respectively, on every frame they are
                // drawn.
                setState(GameState.state - 11);
                break;
            case 16:
                updateSequence();
                int offset = 0;
                int yOffset;
                if (GameObject.ball.worldX > 0) {
                    yOffset = GameState.side;
                } else {
                    // The frame set follows which side the ball is on: frameDataB when the picked
                    // side is non-zero.
                    yOffset = 1 - GameState.side;
                }
                advanceFrame(yOffset != 0);
                drawFrame(534 - cameraX, 130 - cameraY, 2, yOffset == 0 ? frameDataA : frameDataB);
                graphics.setClip(0, 0, 240, 320);
                updateSnow();
                drawBars(219, true);
                // The scene holds for 60 frames unless a key in mask 4352 is pressed.
                if (GameState.phaseTimer < 60 && !isKeyPressed(4352)) {
                    break;
                } else {
                    setGameState(2);
                    changeState(107);
                    resetCounters();
                    // State and phase are set after changeState and resetCounters, so these values
                    // win over anything those calls leave. The return skips the HUD, the overlay
                    // and the final clip reset for this frame.
                    GameState.state = 1;
                    GameState.phase = 4;
                    return;
                }
            case 20:
                if (GameState.phase == 5 || GameState.phase == 12) {
                    if (!GameState.transitioning) {
                        getString(272);
                        drawResult();
                    }
                }
                break;
            default:
                isHudVisible = true;
                break;
        }
        if (isHudVisible) {
            graphics.setClip(0, 0, 240, 320);
            if (currentTrack != 99) {
                if ((GameObject.shotType == 1 || GameObject.shotType == 10) && !GameObject.markerHidden) {
                    projectPoint(GameObject.markerX, GameObject.markerY, 0);
                    GameObject.marker.screenX = pointerX;
                    GameObject.marker.screenY = pointerY;
                    GameObject.marker.setAnimation(20, true);
                    GameObject.marker.draw(graphics, cameraX, cameraY);
                }
                drawHudBackground();
                drawSceneBackdrop(graphics);
                drawHud();
                drawHudExtras();
                if (GameState.isMeasuring()) {
                    // Adding 5 before dividing by 10 rounds to the nearest unit for positive
                    // distances, so 124 shows 12 and 125 shows 13.
                    drawText(graphics, new StringBuffer().append(((GameState.getDistance() + 5) / 10)).append(" m").toString(), 120, 65, 1, 18, 0);
                }
            } else {
                drawHud();
            }
        } else if (GameState.state == 8 && GameState.phase > 3) {
            graphics.setClip(0, 0, 240, 320);
            if (currentTrack != 99) {
                drawHudBackground();
                drawSceneBackdrop(graphics);
            }
            drawHud();
        } else if ((GameState.state == 7 || GameState.state == 3 || GameState.state == 6 || GameState.state == 5 || GameState.state == 4) && GameState.phase > 5) {
            drawHudBackground();
            drawSceneBackdrop(graphics);
            drawHud();
        }
        drawOverlay();
        // The clip is reset to the full 240 by 320 screen so the next frame starts unclipped.
        graphics.setClip(0, 0, 240, 320);
    }
}
