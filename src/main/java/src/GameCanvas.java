import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose run loop repaints about every 90 ms. All game state is static, paint
 * dispatches on gameState, and animFrame3 counts frames within a state.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int resultX;
    public static int resultY;
    /**
     * Cleared only by shutdown, after which run ends and destroys the MIDlet.
     */
    private static boolean running = true;
    public static long gameTicks = 0L;
    public static long frameCount = 0L;
    public static long frameDelta;
    public static long lastPaintTime;
    public static long lastFrameTime;
    /**
     * Starts at 1 so the first paint enters the loading sequence.
     */
    public static int gameState = 1;
    public static int animFrame3 = 0;
    public static boolean firstRun = true;
    public static GameObject loaderObject;
    private static Graphics graphics;
    public static boolean worldPass;
    public static boolean painting;
    public static boolean isLoaded2 = false;
    public static int levelIndex;
    private static SpriteSheet currentScreen;
    public static boolean slot4Enabled;
    public static boolean slot6Enabled;
    public static int modeValue;
    public static int coins = 0;
    public static byte[][] layerData;
    public static int[][] tileIndex;
    public static int[] cellCounts;
    public static int[] colorTable;
    public static int[][] palettes;
    public static int mapWidth;
    public static int counter;
    public static byte[] bitmapBytes;
    public static int selection = 0;
    public static byte[][] frameData;
    public static int lastKey2;
    private static int[] intBuffer;
    private static byte[] byteBuffer;
    public static int defaultColor;
    private static boolean pendingFlag;
    public static int coins2;
    public static int extraCount;
    private static SpriteSheet splashSheet;
    private static Image bgImage;
    private static Image logoImage;
    private static SpriteSheet overlaySheet;
    private static Image buttonImage;
    private static Image iconImage;
    private static Image backBuffer2;
    private static Image bgImage2;
    private static Image enemyImage;
    private static Image iconImage2;
    private static Image arrowImage;
    private static Image doorImage;
    private static Image arrowImage2;
    private static Image arrowImage3;
    private static Image hudImage;
    private static Image cursorImage;
    public static Graphics overlayGraphics;
    public static Graphics bufferGfx;
    public static int difficulty;
    public static int highlightIndex2;
    public static int actionCount;
    public static byte[] primaryMap;
    public static byte[] maskMap;
    public static byte[] secondaryMap;
    public static int currentLevel;
    private static boolean gameOver;
    public static int animFrame4;
    private static String statusText2;
    private static boolean dirty;
    public static boolean gameLoaded;
    public static byte[][][] introData;
    private static int[] randomPicks;
    public static int cursorX;
    public static int cursorY;
    private static int menuIndex;
    public static int boardPos;
    private static int boardIndex;
    public static int bestScore;
    public static boolean fastMode;
    public static boolean resumed;
    private static boolean needsRedraw;
    public static int currentTrack;
    public static int viewZ;
    public static int cameraX;
    public static int cameraY;
    public static int cameraDelay;
    public static Image backBuffer;
    public static Graphics backGraphics;
    private static InputStream resourceStream;
    private static byte[][] sectionData;
    private static byte[][] sectionCache;
    private static SpriteSheet[] entities;
    public static byte[][] compressedLevels;
    public static int gridCols;
    public static int gridRows;
    public static Image[] effectImages;
    public static int effectMode;
    public static int coinCount2;
    public static int hudRows;
    public static int hudCols;
    public static int hudOffset;
    public static int frameOffset;
    public static int blinkState2;
    public static String inputText;
    public static int cursorLimit;
    public static boolean showHud;
    public static boolean showOverlay;
    private static boolean minimapVisible;
    public static String dialogText;
    public static int colorSecondary;
    public static int buyIndex;
    public static int dialogH;
    public static int bottomX;
    public static int animFrame;
    public static int achievementCount;
    public static byte[] fontMetrics;
    public static byte[] fontHeights;
    private static short[] charTable;
    public static int bitmapIndex;
    public static int heldKeys;
    public static int playMode;
    public static byte[] dataBlock;
    private static boolean soundEnabled;
    public static SoundEngine musicPlayer;
    public static int hudStyle;
    public static boolean cheatActive;
    private static boolean debugMenuOpen;
    public static boolean suspended;

    public GameCanvas() {
        setup();
        this.setFullScreenMode(true);
    }

    /**
     * Maps fixed-point world coordinates (8 fractional bits) into projected coordinates, writing
     * the shared resultX/resultY, so read both before the next call. Each product is shifted right
     * by 8, then the sum (minus z, the height) by another 8. For example x=65536, y=0, z=0 gives
     * resultX 1392+384=1776 and resultY 560-128=432. The shifts are arithmetic, so negative sums
     * round down rather than toward zero.
     */
    public static void worldToScreen(int x, int y, int z) {
        resultX = 1392 + ((y * 420 >> 8) + (x * 384 >> 8) >> 8);
        resultY = 560 + ((y * 140 >> 8) + (x * -128 >> 8) - z >> 8);
    }

    /**
     * Inverse of worldToScreen for z = 0. 107520 is the determinant 384*140 + 420*128 of the
     * forward matrix. The shift is by 8 rather than 16, so results come back in world units
     * divided by 256: (1776, 432) gives (256, 0), not (65536, 0). Integer division truncates
     * toward zero.
     */
    public static void screenToWorld(int x, int y) {
        resultX = ((y - 560) * 420 - (x - 1392) * 140 << 8) / -107520;
        resultY = ((x - 1392) * -128 - (y - 560) * 384 << 8) / -107520;
    }

    public final void run() {
        while(running) {
            if(suspended) {
                // While suspended, the loop spins on yield without painting or counting frames.
                Thread.yield();
            } else {
                // (frameCount & 0x1e) is zero when frameCount mod 32 is 0 or 1. A collection
                // therefore runs on two consecutive frames out of every 32, and never in state 4.
                if((frameCount & 0x1eL) == 0L && gameState != 4) {
                    System.gc();
                }

                Thread.yield();
                long now = System.currentTimeMillis();
                // If the clock went backwards, lastFrameTime is clamped to now. Elapsed time is
                // then 0 and the sleep is a full 90 ms rather than longer.
                lastFrameTime = Math.min(lastFrameTime, now);

                try {
                    // Aims for one frame per 90 ms, measured from the end of the previous sleep.
                    // If repainting took 30 ms, this sleeps 60 ms. The sleep is at least 1 ms even
                    // when a frame overruns, so other threads still get time. Interruptions are
                    // ignored.
                    Thread.sleep(Math.max(1L, 90L - (now - lastFrameTime)));
                } catch (Exception e) {
                }

                lastFrameTime = System.currentTimeMillis();
                this.repaint();
                // serviceRepaints blocks until the pending paint has run, so repaints never queue
                // up behind the timer.
                this.serviceRepaints();
                ++frameCount;
            }
        }

        // Reached only after shutdown clears running; the MIDlet is then destroyed from this
        // thread.
        GloftRF11.instance.destroyApp(true);
        GloftRF11.instance = null;
    }

    /**
     * Frees assets, releases every sheet and stops the music, pausing 100 ms after each
     * collection. Any exception abandons the rest of the cleanup, but running is still cleared so
     * run exits.
     */
    private static void shutdown() {
        try {
            freeAssets();
            currentScreen.release();
            currentScreen = null;
            System.gc();
            Thread.sleep(100L);

            for(int i = 0; i < SpriteSheet.sheets.length; ++i) {
                SpriteSheet.sheets[i].release();
                SpriteSheet.sheets[i] = null;
            }

            System.gc();
            Thread.sleep(100L);
            stopMidi();
            if(musicPlayer != null) {
                SoundEngine.clearPlayer();
                musicPlayer.stopThread();
            }
        } catch (Exception e) {
        }

        running = false;
    }

    /**
     * Every state change restarts animFrame3 at 0. The loading and unloading steps, the 36-frame
     * text screen and the blinking prompts all count from it.
     */
    public static void setGameState(int state) {
        gameState = state;
        animFrame3 = 0;
        if(state == 6) {
            for(int i = 0; i < 1; ++i) {
                int pick;
                while((pick = randomRange(0, 4)) == 13) {
                }

                randomPicks[0] = pick;
            }
        }

    }

    /**
     * Always clears a fixed 240x320 area, whatever the real canvas size.
     */
    private static final void clearScreen(int color) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * A canvas wider than tall counts as landscape: paint then shows only a message and hideNotify
     * is called. Returning to portrait calls showNotify.
     */
    public final void sizeChanged(int w, int h) {
        if(w > h) {
            isLoaded2 = true;
            this.hideNotify();
        } else {
            isLoaded2 = false;
            this.showNotify();
        }

    }

    /**
     * Each call handles one frame of the current gameState; in landscape only a message is shown.
     * painting guards against reentry: a nested call does nothing. Every early return must clear
     * painting, or all later frames are skipped.
     */
    public final void paint(Graphics gfx) {
        if(isLoaded2) {
            graphics.setClip(0, 0, ((Displayable)this).getWidth(), ((Displayable)this).getHeight());
            graphics.setColor(0);
            graphics.fillRect(0, 0, ((Displayable)this).getWidth(), ((Displayable)this).getHeight());
            graphics.setColor(255, 255, 255);
            if(bitmapBytes != null) {
                // Anchor 17 is HCENTER|TOP, and the two lines sit 20 pixels apart. When
                // bitmapBytes is null, fixed English text replaces the getString lookups.
                graphics.drawString(getString(513), ((Displayable)this).getWidth() >> 1, (((Displayable)this).getHeight() >> 1) - 20, 17);
                graphics.drawString(getString(514), ((Displayable)this).getWidth() >> 1, ((Displayable)this).getHeight() >> 1, 17);
            } else {
                graphics.drawString("The game is not supported in", ((Displayable)this).getWidth() >> 1, (((Displayable)this).getHeight() >> 1) - 20, 17);
                graphics.drawString("Landscape mode.", ((Displayable)this).getWidth() >> 1, ((Displayable)this).getHeight() >> 1, 17);
            }
        } else {
            long now;
            if(!painting) {
                painting = true;
                // Time since the last paint, capped at 250 ms. A long load step or stall therefore
                // advances GameObject by at most a quarter second.
                frameDelta = (now = System.currentTimeMillis()) - lastPaintTime;
                if(frameDelta > 250L) {
                    frameDelta = 250L;
                }

                lastPaintTime = now;
                GameObject.advance((int)frameDelta);
                // The helper methods draw through the static graphics field, so it is refreshed
                // here before any of them run. The landscape branch uses the field left from an
                // earlier frame.
                graphics = gfx;
                updateUnits();
                switch(gameState) {
                    case 1:
                        clearScreen(0);
                        // Frame 0 of this state loads the backdrop and loader animation, ignoring
                        // failures. From frame 1 on, each frame draws them and runs one loadStep.
                        if(animFrame3 == 0) {
                            try {
                                bgImage = Image.createImage("/l1");
                                loaderObject = GameObject.create();
                                loaderObject.sprite.load("/ml");
                                loaderObject.init(0, true);
                                System.gc();
                            } catch (Exception e) {
                            }
                        } else {
                            // Anchor 3 is HCENTER|VCENTER, centring the image on the 240x320
                            // screen.
                            graphics.drawImage(bgImage, 120, 160, 3);
                            loaderObject.update();
                            loaderObject.sprite.drawFrame(graphics, 210, 290, false, false, loaderObject.centerY, 0);
                            loadStep();
                        }
                        break;
                    case 2:
                        drawState();
                        break;
                    case 3:
                        startNewGame();
                        setGameState(4);
                        clearScreen(0);
                        break;
                    case 4:
                        ++gameTicks;
                        if(cheatActive) {
                            drawDebugMenu();
                            if(debugMenuOpen) {
                                break;
                            }
                        }

                        if(playMode == 6) {
                            if(isKeyPressed(4096)) {
                                GameState.paused = false;
                                // At difficulty 2 or above, the view is reset, the game pauses and
                                // paint returns at once. painting is cleared by hand because the
                                // end of paint is skipped.
                                if(difficulty >= 2) {
                                    resetView();
                                    defaultColor = 131;
                                    GameState.paused = true;
                                    painting = false;
                                    return;
                                }

                                playMode = 0;
                                setGameState(3);
                            }
                        } else if(isKeyPressed(8192) && GameState.state != 11 && GameState.state != 12 && GameState.state != 13 && GameState.state != 16 && GameState.state != 9 && (GameState.state != 1 || GameState.subState != 0) && GameState.subState != 1) {
                            try {
                                stopMidi();
                            } catch (Exception e) {
                            }

                            setGameState(2);
                            changeState(3);
                            fastMode = true;
                            resumed = false;
                        }

                        if(playMode == 6 && !GameState.paused && isKeyPressed(8192) && GameState.state == 0) {
                            GameState.paused = true;
                            // -8193 is ~8192, so only the 8192 bit of bitmapIndex is cleared.
                            bitmapIndex &= -8193;
                        }

                        if(!GameState.paused && playMode == 6 && (GameState.state == 0 || GameState.state == 2 && GameState.subState == 5 || GameState.state == 1 || GameState.state == 10)) {
                            GameState.update();
                            // GameState.update can switch to state 5. This frame then ends without
                            // drawing and without advancing animFrame3, and painting must be
                            // cleared by hand.
                            if(gameState == 5) {
                                painting = false;
                                return;
                            }
                        }

                        if(GameState.paused && gameState != 5) {
                            // Unpauses on key 8192 once gameTicks passes GameState.timeout, except
                            // for menus 413 and 402. In playMode 6 those two close on that key
                            // with no timeout. startTime restarts from gameTicks.
                            if(gameTicks > GameState.timeout && isKeyPressed(8192) && GameState.menuId != 413 && GameState.menuId != 402 || isKeyPressed(8192) && playMode == 6 && (GameState.menuId == 413 || GameState.menuId == 402)) {
                                GameState.paused = false;
                                GameState.startTime = gameTicks;
                                resetInputState();
                            }

                            // While paused, the world is drawn but not updated, and worldPass
                            // stays false.
                            drawMapAt(cameraX, cameraY);
                            drawEffects();
                            renderWorld();
                            if(effectMode == 1) {
                                updateStars();
                            } else if(effectMode == 2) {
                                drawStreaks();
                            }

                            drawInfoBox();
                        } else {
                            updateTimer();
                            updateGame();
                            updateCamera(false);
                            drawMapAt(cameraX, cameraY);
                            // worldPass is true only while effects and world are drawn after an
                            // update.
                            worldPass = true;
                            drawEffects();
                            renderWorld();
                            worldPass = false;
                            if(minimapVisible && currentTrack != 99 && (GameState.state == 0 && playMode != 5 || GameState.state <= 7 && GameState.state > 0 || GameState.state == 8 && GameState.subState == 9) && playMode != 2 && playMode != 6) {
                                drawMinimap();
                            }

                            if((GameState.state == 0 || GameState.state == 1 || GameState.state == 2 || GameState.subState > 5 || GameState.score >= 10010) && (GameState.subState != 0 || Unit.selected == null || Unit.selected.owner.id == GameState.currentOwner)) {
                                GameObject.backLayer.draw(graphics, cameraX, cameraY, Unit.selectionImage);
                                if(showOverlay && GameState.state != 8 && GameState.state != 5) {
                                    GameObject.frontLayer.draw(graphics, cameraX, cameraY, GameState.mapData);
                                }
                            }

                            updateMenuFrame();
                            drawProgressBar();
                            drawFlashOverlay();
                            drawPendingCursor();
                        }
                        break;
                    case 5:
                        unloadStep();
                        drawTitleScreen();
                        break;
                    case 6:
                        processState2();
                        drawInfoScreen();
                        break;
                    default:
                        break;
                    case 8:
                        splashSheet.frame = 0;
                        splashSheet.drawAt(graphics, 0, 0, 0, 0, 0, 0);
                        graphics.setClip(0, 0, 240, 320);
                        // 7368816 is 0x707070, a grey band behind the prompt.
                        graphics.setColor(7368816);
                        graphics.fillRect(0, 320 - fontMetrics[2] - 20 + fontHeights[2] - 1, 240, 14);
                        int col = 0;
                        int row = 0;
                        // Blinks the prompt: shown for 5 of every 10 frames, about 450 ms on and
                        // 450 ms off at 90 ms per frame.
                        if(animFrame3 % 10 < 5) {
                            drawText(graphics, GameCanvas.getString(345), 120, 293, 2, 2, 0);
                        }

                        // Key 256 leaves the splash. Its frame images are dropped before the sheet
                        // is released.
                        if(isKeyPressed(256)) {
                            setGameState(2);
                            changeState(defaultColor);

                            for(int i = 0; i < splashSheet.frames[0].length; ++i) {
                                splashSheet.frames[0][i] = null;
                            }

                            splashSheet.frames[0] = null;
                            splashSheet.release();
                            splashSheet = null;
                            resetInputState();
                        }
                        break;
                    case 9:
                        if(needsRedraw) {
                            if(fastMode) {
                                // setColor ignores the top byte, so 2147483647 (0x7FFFFFFF) clears
                                // to white.
                                clearScreen(2147483647);
                            } else {
                                clearScreen(5133);
                            }
                        }

                        drawOptionsMenu2();
                        if(isKeyPressed(17)) {
                            // Toggles between entries 0 and 1; choosing entry 0 enables sound.
                            menuIndex = 1 - menuIndex;
                            needsRedraw = true;
                        }

                        // 8448 is 8192|256, so either key confirms.
                        if(isKeyPressed(8448)) {
                            soundEnabled = menuIndex == 0;
                            setGameState(8);
                            playTrack(10);
                            firstRun = false;
                        }
                        break;
                    case 10:
                        if(isKeyPressed(256)) {
                            introData = (byte[][][])null;
                            setGameState(3);
                            System.currentTimeMillis();
                        }

                        drawInfoScreen();
                        if(animFrame3 % 10 < 5) {
                            drawText(graphics, GameCanvas.getString(345), 120, 299, 2, 2, 0);
                        }
                        break;
                    case 11:
                        clearScreen(0);
                        // The two lines stay for frames 0 to 36, about 3.3 s at 90 ms per frame,
                        // then state 9 opens.
                        if(animFrame3 <= 36) {
                            drawTextLine(GameCanvas.getString(487), 120, 140, 9, 1, 2, 0, -1);
                            drawTextLine(GameCanvas.getString(489), 120, 220, 9, 1, 2, 0, -1);
                        } else if(animFrame3 > 36) {
                            setGameState(9);
                        }
                }

                if(gameState == 3) {
                    clearScreen(0);
                }

                ++animFrame3;
                // fastMode adds one tick per frame to all 11 units of both teams. Both teams must
                // hold 11 non-null units.
                if(fastMode) {
                    for(int i = 0; i < 11; ++i) {
                        GameState.teamA.units[i].ticks += 1L;
                        GameState.teamB.units[i].ticks += 1L;
                    }
                }

                painting = false;
            }
        }
    }

    /**
     * Runs one loading step per frame, indexed by animFrame3 (1 to 37). Unlisted steps only
     * collect garbage and sleep 50 ms. An exception is printed and that step is not retried;
     * loading carries on with the next step.
     */
    private static void loadStep() {
        try {
            switch(animFrame3) {
                case 1:
                    loadText();
                    initTables();
                    break;
                case 2:
                    break;
                case 3:
                    slot4Enabled = Device.hasTouch();
                    slot6Enabled = Device.hasKeyboard();
                    break;
                case 5:
                    GameObject.reset();
                    break;
                case 7:
                    if(gameLoaded) {
                        startPlayer();
                        drawState();
                        renderWorld();
                        GameState.refresh();
                    }

                    System.gc();

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Step 7 repeats by undoing paint's increment, loading one sprite per frame
                    // for levelIndex 0 to 19 (20 frames). After that animFrame3 is set to 27. With
                    // paint's increment the next step is 28, so steps 8 to 26 never run.
                    if(levelIndex < 20) {
                        --animFrame3;
                        initSprite(levelIndex++);
                        return;
                    }

                    linkObjects();
                    levelIndex = 0;
                    animFrame3 = 27;
                    break;
                case 29:
                    byte[] buffer = new byte[900];
                    readResource("/a", buffer);
                    readSection(buffer, 2);
                    readSection(buffer, 3);
                    readSection(buffer, 4);
                    readSection(buffer, 5);
                    readSection(buffer, 6);
                    readSection(buffer, 7);
                    readSection(buffer, 8);
                    // Both maps are 32-entry identity tables, so indices i and i+16 both map to i.
                    // Every maskMap entry is -1. All three are filled before applyColorMaps runs.
                    primaryMap = new byte[32];
                    secondaryMap = new byte[32];
                    maskMap = new byte[12];

                    byte index;
                    for(index = 0; index < 16; ++index) {
                        primaryMap[index + 16] = index;
                        secondaryMap[index + 16] = index;
                        secondaryMap[index] = index;
                        primaryMap[index] = index;
                    }

                    for(index = 0; index < 6; ++index) {
                        maskMap[index + 6] = -1;
                        maskMap[index] = -1;
                    }

                    applyColorMaps();
                    break;
                case 31:
                    if(splashSheet == null) {
                        splashSheet = new SpriteSheet();
                    }

                    splashSheet.packId = 23;
                    splashSheet.load(GameCanvas.getString(549));
                    configureMenu(false);
                    resetBoard();
                    initGameDefaults();
                    configureHud(false);
                    break;
                case 37:
                    // setGameState(5) resets animFrame3 to 0 and paint then increments it, so
                    // unloading starts at step 1 on the next frame.
                    bgImage2 = null;
                    bgImage2 = loadImage("/m8", 0);
                    setGameState(5);
                    menuIndex = 1;
                    return;
                default:
                    System.gc();
                    Thread.sleep(50L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void initGameDefaults() {
        boardIndex = 1;
        hudStyle = 0;
        hudRows = 6;
        effectMode = 0;
        coinCount2 = 2;
        hudCols = 4;
        hudStyle = 1;
        hudOffset = 0;
        bestScore = 0;
        showHud = true;
    }

    /**
     * Runs one step per frame in state 5, indexed by animFrame3, before the title screen is drawn.
     * Unlisted steps collect garbage and sleep 50 ms. An exception ends only the current step.
     */
    private static void unloadStep() {
        try {
            switch(animFrame3) {
                case 1:
                    freeAssets();
                    enemyImage = null;
                    arrowImage3 = null;
                    iconImage = null;
                    if(currentScreen == null) {
                        currentScreen = new SpriteSheet();
                        currentScreen.packId = 24;
                        currentScreen.load(GameCanvas.getString(550));
                    }
                // Step 1 has no break and falls through to this shared break.
                case 9:
                case 13:
                case 15:
                case 19:
                case 21:
                    break;
                case 2:
                    // Without a loaded game, step 2 repeats with coins as its counter. It runs
                    // while coins is 0 to 20, then once more to reset coins to 0: 22 frames, each
                    // with a 50 ms sleep.
                    if(!gameLoaded) {
                        System.gc();
                        Thread.sleep(50L);
                        if(coins <= 20) {
                            --animFrame3;
                            ++coins;
                        } else {
                            coins = 0;
                        }
                    }
                    break;
                case 3:
                    palettes = null;
                    palettes = new int[4][256];
                    layerData = new byte[7][];
                    tileIndex = new int[7][];
                    colorTable = new int[7];
                    cellCounts = new int[7];
                    break;
                case 4:
                    System.gc();
                    Thread.sleep(50L);
                    // Same wait as step 2, but it always runs and counts up to 30, so it takes 32
                    // frames. coins ends at 0.
                    if(coins <= 30) {
                        --animFrame3;
                        ++coins;
                    } else {
                        coins = 0;
                    }
                    break;
                case 5:
                    if(gameLoaded) {
                        GameState.update();
                        (new GameState()).reset();
                    }

                    System.gc();
                    Thread.sleep(50L);
                    break;
                case 7:
                    System.gc();
                    Thread.sleep(50L);
                    loadDataBlock();
                    break;
                case 11:
                    buttonImage = Image.createImage(GameCanvas.getString(539));
                    hudImage = Image.createImage(GameCanvas.getString(546));
                    break;
                case 23:
                    logoImage = loadImage(GameCanvas.getString(542), 0);
                    arrowImage2 = loadImage(GameCanvas.getString(545), 0);
                    break;
                case 25:
                    cursorImage = loadImage(GameCanvas.getString(535), 0);
                    palettes = null;
                    break;
                case 27:
                    byte[] buffer = new byte[900];
                    readResource("/a", buffer);
                    readSection(buffer, 0);
                    readSection(buffer, 1);
                    break;
                case 29:
                    playMode = 0;
                    GameState.stage = 11;
                    GameState.flagW = false;
                    GameState.skipIntro = false;
                    GameState.soundOn = true;
                    GameState.exiting = false;
                    GameState.loaded = false;
                    break;
                case 31:
                    fastMode = false;
                    // With a loaded game this moves to state 11, which leads on to states 9 and 8.
                    // Otherwise every unit of both teams gets hp 0, and state 2 resumes with
                    // defaultColor.
                    if(gameLoaded) {
                        setGameState(11);
                        gameLoaded = false;
                        bgImage = null;
                        if(loaderObject != null) {
                            loaderObject.sprite.release();
                            loaderObject = null;
                        }

                        System.gc();
                    } else {
                        // Runs only when teamA exists and its first unit is set. The loop then
                        // assumes 11 units in both teams.
                        if(GameState.teamA != null && GameState.teamA.units[0] != null) {
                            for(int i = 0; i < 11; ++i) {
                                Unit unit = GameState.teamA.units[i];
                                GameState.teamB.units[i].hp = 0;
                                unit.hp = 0;
                            }
                        }

                        setGameState(2);
                        changeState(defaultColor);
                        difficulty = 0;
                        coins2 = 0;
                        boardPos = 0;
                        menuIndex = 0;
                    }
                    break;
                default:
                    System.gc();
                    Thread.sleep(50L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops level and HUD asset references and releases sheets 1, 3, 11, 12, 14, 15 and 16 if
     * present. The sheet slots still hold the released objects. Exceptions are printed and skip
     * any nulling that remains.
     */
    private static void freeAssets() {
        try {
            // entities, sectionData and sectionCache need at least 2 slots, and compressedLevels
            // at least 8.
            for(int i = 0; i < 2; ++i) {
                entities[i] = null;
                sectionData[i] = null;
                sectionCache[i] = null;
            }

            logoImage = null;
            cursorImage = null;
            layerData = (byte[][])null;
            tileIndex = (int[][])null;
            cellCounts = null;
            colorTable = null;
            if(SpriteSheet.sheets[1] != null) {
                SpriteSheet.sheets[1].release();
            }

            if(SpriteSheet.sheets[3] != null) {
                SpriteSheet.sheets[3].release();
            }

            if(SpriteSheet.sheets[15] != null) {
                SpriteSheet.sheets[15].release();
            }

            if(SpriteSheet.sheets[16] != null) {
                SpriteSheet.sheets[16].release();
            }

            if(SpriteSheet.sheets[12] != null) {
                SpriteSheet.sheets[12].release();
            }

            if(SpriteSheet.sheets[11] != null) {
                SpriteSheet.sheets[11].release();
            }

            if(SpriteSheet.sheets[14] != null) {
                SpriteSheet.sheets[14].release();
            }

            if(overlaySheet != null) {
                overlaySheet.release();
            }

            SpriteSheet.cacheBuffer = null;
            effectImages = null;
            frameData = (byte[][])null;
            iconImage2 = null;
            arrowImage = null;
            buttonImage = null;
            arrowImage2 = null;
            doorImage = null;
            bufferGfx = null;
            hudImage = null;
            backBuffer2 = null;
            backBuffer = null;
            backGraphics = null;
            backBuffer2 = null;
            overlayGraphics = null;
            dataBlock = null;
            charTable = null;
            dialogText = null;
            inputText = null;
            statusText2 = null;

            for(int i = 0; i < 8; ++i) {
                compressedLevels[i] = null;
            }

            System.gc();
            Thread.sleep(50L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
