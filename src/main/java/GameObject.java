import javax.microedition.lcdui.Graphics;

/**
 * An animated object drawn from a SpriteSheet: the ball, the players (Unit), and the named
 * markers, panels and icons of the menus and the match. Also the registry of those objects.
 */
public class GameObject {
    /**
     * add stores at objects[count++] with no bound check, so an 81st registration throws
     * ArrayIndexOutOfBoundsException.
     */
    public static GameObject[] objects = new GameObject[80];
    public static int count;
    public static GameObject[] drawList = new GameObject[81];
    public static int drawCount;
    public static int frameStep;

    public static GameObject ball;
    public static GameObject hud;
    public static GameObject preview;
    public static GameObject anchor;
    public static GameObject controlMarker;
    public static GameObject passMarker;
    public static GameObject backgroundObject;
    public static GameObject bonusObject;
    public static GameObject cursor;
    public static GameObject cursorObject;
    public static GameObject cutsceneObject;
    public static GameObject defaultMarker;
    public static GameObject eventObject;
    public static GameObject highlight;
    public static GameObject horizontalArrows;
    public static GameObject verticalArrows;
    public static GameObject sideArrows;
    public static GameObject idleMarker;
    public static GameObject keyHints;
    public static GameObject mapObj;
    public static GameObject mapObjB;
    public static GameObject marker;
    public static GameObject panelA;
    public static GameObject panelB;
    public static GameObject player;
    public static GameObject popup;
    public static GameObject sceneObjectA;
    public static GameObject sceneObjectB;
    public static GameObject softKeyObject;
    public static GameObject statsObject;
    public static GameObject tutorialObject;
    public static boolean markerHidden;
    public static int markerX;
    public static int markerY;
    public static int shotType;
    public static boolean drawingTrail;
    public static boolean trailEnabled;
    public static int trailLength;
    public static int trailStride;
    public static int[] trailPositions = new int[48];
    public static int groundScreenX;
    public static int groundScreenY;

    public SpriteSheet sprite;
    /** Sheet index; 0 players, 2 the ball. */
    public int type;
    public int animation = -1;
    public int frameIndex;
    public int frame;
    public int timer;
    public boolean finished;
    public boolean visible = true;
    public boolean mirrored;
    public boolean flipV;
    public int renderMode;
    public int worldX;
    public int worldY;
    public int worldZ;
    public int velocityX;
    public int velocityY;
    public int velocityZ;
    public int screenX;
    public int screenY;
    public int targetX;
    public int targetY;
    public int phase;
    public int duration;
    /** Palette the frame is drawn with. */
    public int palette;

    /** 90 ms of advance() make one animation tick; the rest carries over. */
    private static int pendingMs;

    public static GameObject create() {
        GameObject o = new GameObject();
        o.sprite = new SpriteSheet();
        return o;
    }

    /**
     * Builds the registry: the ball, the goals and the other world objects, then the markers,
     * panels and icons of the menus and the HUD, which the world pass never draws (renderMode 3).
     * linkObjects later gives each the sheet of its type.
     */
    public static void resetAll() {
        count = 0;
        ball = add(2, 0, 0);
        cursor = add(3, 1, 0);
        highlight = add(3, 0, 0);
        bonusObject = add(12, 0, 0);
        backgroundObject = add(15, 0, 0);
        sceneObjectA = add(16, 0, 0);
        sceneObjectB = add(16, 1, 0);
        eventObject = add(16, 2, 0);
        player = add(11, 0, 3);
        cutsceneObject = add(11, 0, 3);
        mapObj = add(5, 0, 3);
        mapObjB = add(6, 0, 3);
        panelA = add(7, 0, 3);
        panelB = add(8, 0, 3);
        controlMarker = add(9, 0, 3);
        passMarker = add(10, 0, 3);
        anchor = add(13, 0, 3);
        statsObject = add(14, 0, 3);
        preview = add(0, 64, 3);
        hud = add(4, 0, 3);
        marker = add(4, 20, 3);
        keyHints = add(4, 50, 3);
        idleMarker = add(4, 28, 3);
        defaultMarker = add(4, 48, 3);
        sideArrows = add(4, 27, 3);
        horizontalArrows = add(4, 25, 3);
        verticalArrows = add(4, 25, 3);
        softKeyObject = add(4, 0, 3);
        tutorialObject = add(4, 0, 3);
        cursorObject = add(4, 0, 3);
        popup = add(4, 0, 3);
    }

    /** Registers a new object of the given sheet type, animation and render mode. */
    public static GameObject add(int type, int anim, int renderMode) {
        GameObject o = new GameObject();
        o.type = type;
        o.animation = anim;
        o.renderMode = renderMode;
        objects[count++] = o;
        return o;
    }

    /**
     * Leftover milliseconds carry into the next call. For example, advance(100) gives frameStep 1
     * and keeps 10; a second advance(100) makes 110, so frameStep is 1 and 20 is kept.
     */
    public static void advance(int ms) {
        pendingMs += ms;
        frameStep = pendingMs / 90;
        pendingMs %= 90;
    }

    /** Places the ball, still, at x, y. */
    public static void placeBall(int x, int y) {
        ball.worldX = x;
        ball.worldY = y;
        ball.worldZ = 0;
        ball.velocityX = ball.velocityY = ball.velocityZ = 0;
    }

    /** The ball is drawn over the player who has it unless it is behind his feet. */
    public static boolean isBallInFront() {
        // groundScreenY is set only when the ball's screen position is updated. With no selected
        // player the ball is always drawn in front.
        return Unit.selected == null || groundScreenY >= Unit.selected.screenY;
    }

    /** Starts anim from its first frame when restart is set or it is not the one playing. */
    public void setAnimation(int anim, boolean restart) {
        // With restart false, calling this every frame leaves a running animation alone instead of
        // holding it on its first frame.
        if (restart || anim != animation) {
            animation = anim;
            frameIndex = 0;
            timer = 0;
            finished = false;
            // frameAt gives -1 for an animation the sheet lacks, and paint draws nothing for -1.
            frame = sprite == null ? 0 : sprite.frameAt(anim, 0);
        }
    }

    public void resetAnimation() {
        animation = -1;
    }

    /** Steps the animation by the ticks of this frame, one aframe a tick, wrapping at its end. */
    public void update() {
        if (sprite == null || animation < 0) {
            return;
        }
        int n = sprite.frameCount(animation);
        frameIndex += frameStep;
        // finished becomes true at the first wrap and stays true until setAnimation. The modulo
        // keeps frameIndex in range even when frameStep is larger than n.
        if (frameIndex >= n) {
            finished = true;
            frameIndex = n > 0 ? frameIndex % n : 0;
        }
        frame = sprite.frameAt(animation, frameIndex);
    }

    /** Draws the current frame at the screen position less the camera, recording it for the replay. */
    public void draw(Graphics g, int cameraX, int cameraY) {
        if (sprite == null) {
            return;
        }
        sprite.drawFlipped(g, screenX - cameraX, screenY - cameraY, mirrored, flipV, frame, palette);
        // The command is recorded with the same position, flips, frame and palette that were
        // drawn.
        GameCanvas.recordCommand(sprite.type, screenX - cameraX, screenY - cameraY, mirrored, flipV, frame, palette);
    }

    /** Draws this marker under the player the user controls (back) or the pass's target (front). */
    public void draw(Graphics g, int cameraX, int cameraY, Object layer) {
        // Any object other than controlMarker follows passTarget. update() here advances this
        // marker's animation while it is drawn.
        GameObject at = this == controlMarker ? Unit.controlledPlayer : Unit.passTarget;
        if (at != null && sprite != null) {
            update();
            sprite.drawFlipped(g, at.screenX - cameraX, at.screenY - cameraY, false, false, frame, palette);
        }
    }

    /** Projects the world position onto the map; visible while near the camera's window. */
    public void updateScreenPosition(int cameraX, int cameraY) {
        // worldToScreen returns its result in the projectedX/projectedY statics, so they must be
        // read straight after each call.
        GameCanvas.worldToScreen(worldX, worldY, worldZ);
        screenX = GameCanvas.projectedX;
        screenY = GameCanvas.projectedY;
        if (this == ball) {
            // The ball is projected a second time at z = 0 to get its ground point, which
            // isBallInFront compares with the selected player's feet.
            GameCanvas.worldToScreen(worldX, worldY, 0);
            groundScreenX = GameCanvas.projectedX;
            groundScreenY = GameCanvas.projectedY;
        }
        // The window reaches 40 px past the left and top edges, up to cameraX + 280 and cameraY +
        // 360. Units with a slot above 10 are never visible.
        visible = screenX > cameraX - 40 && screenX < cameraX + 280 && screenY > cameraY - 40 && screenY < cameraY + 360
                && !(this instanceof Unit && ((Unit) this).slot > 10);
    }

    public void updateBehavior() {
    }

    /** The ball's flight and roll: gravity and bounces in the air, friction on the ground. */
    public void updateMotion() {
        worldX += velocityX;
        worldY += velocityY;
        if (worldZ > 0 || velocityZ != 0) {
            worldZ += velocityZ;
            // Gravity takes 60 from velocityZ each frame. On landing, a downward speed faster than
            // 240 bounces back at half: -300 becomes 150. Anything slower stops.
            velocityZ -= 60;
            if (worldZ <= 0) {
                worldZ = 0;
                velocityZ = velocityZ < -240 ? -velocityZ / 2 : 0;
            }
        }
        if (worldZ == 0) {
            // Friction takes 1/20 per frame on the ground only. Integer division leaves speeds
            // from -19 to 19 unchanged.
            velocityX -= velocityX / 20;
            velocityY -= velocityY / 20;
        }
    }
}
