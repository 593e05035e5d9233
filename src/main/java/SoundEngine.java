/*
 * Plays MIDI tracks on a background thread that polls a shared request code about 30 times a
 * second. Callers post a play, stop or load request through the static methods. run carries the
 * request out between markBusy and processPending, which hold state 3, so any request posted
 * meanwhile is parked in pendingState and applied when the action ends. Track bytes come from the
 * /s resource plus an extra track in slot 10. Each play builds a fresh MMAPI Player from those
 * bytes, throttled by minInterval and skipped when a related track is already running.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundEngine extends Thread {

  public static String[] mimeTypes;

  public static byte[][] midiData;

  /**
   * Slot 10 is filled into a fixed 15000-byte buffer; if the /s table held fewer than 11 entries,
   * the array store throws and the error is only logged.
   */
  private static void loadExtraTrack() {
    try {
      midiData[10] = new byte[15000];
      GameCanvas.readResource("/m5", midiData[10]);
      mimeTypes[10] = "audio/midi";
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static Player player;
  /**
   * Holds -1 once closePlayer has run; startPlayer compares it against the requested index for its
   * same-family rule.
   */
  public static int playingIndex = -1;
  /**
   * Codes: 0 idle, 1 play, 2 stop, 3 busy, 4 load; run switches on this value on each pass.
   */
  public static int requestedState = 0; // idle
  private static int pendingState = -1; // -1 = none
  public static long lastStartTime = 0;
  /**
   * Arguments of the latest play call, read by startPlayer only when the worker reaches the
   * request.
   */
  private static int soundIndex = -1;
  private static int loopCount = 1;
  private static String mimeType = null;

  /**
   * Drops the reference only; stopping and closing a player is done by closePlayer.
   */
  public static void clearPlayer() {
    player = null;
  }

  private static void loadResources() {
    markBusy();
    // With a player already made there is nothing to load; a request made meanwhile still runs.
    if (player != null) {
      processPending();
      return;
    }

    try {
      DataInputStream in = new DataInputStream(SoundEngine.class.getResourceAsStream("/s"));

      byte[] countBytes = new byte[4];
      // read the first 4 bytes
      in.readFully(countBytes);

      // number of offsets; there is one track fewer
      int count = GameCanvas.readInt(countBytes, 0);

      byte[] header = new byte[count * 4];
      in.readFully(header, 0, count * 4); 

      midiData = new byte[count][];
      mimeTypes = new String[count];

      // Track i spans offset[i] up to offset[i+1]. With offsets 0, 120 and 300, tracks 0 and 1 get
      // 120 and 180 bytes, and slot 2 stays null.
      for (int it = 0; it < count - 1; it++) {
        int nextOffset = GameCanvas.readInt(header, (it + 1) * 4);
        int offset = GameCanvas.readInt(header, it * 4);
        int trackLength = nextOffset - offset;

        midiData[it] = new byte[trackLength];

        in.readFully(midiData[it], 0, trackLength);

        try {
          mimeTypes[it] = "audio/midi";
        } catch (Exception ex0) {
        }
      }

      in.close();

    } catch (Exception ex) {
      ex.printStackTrace();
    }

    try {
      loadExtraTrack();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // clear the wait
    processPending();

  }

  // =========================================================
  // while the state is 3, only 0 is accepted
  // =========================================================

  private static void setState(int state) {
    // While state 3 is set, only a reset to 0 gets through; a play, stop or load asked for
    // meanwhile waits in pendingState, and processPending applies it when the action ends.
    if (isBusy() && state != 0) {
      pendingState = state;
      return;
    }

    requestedState = state;
    pendingState = -1;
  }

  private static boolean isBusy() {
    return requestedState == 3;
  }

  private static void markBusy() {
    tickCount++;
    // Marks busy so requests arriving while this action runs wait until processPending resets
    // to 0.
    setState(3); // busy
  }

  private static void processPending() {
    cycleCount++;

    // Read before setState(0) because that call clears pendingState; a parked 3 is dropped, and
    // any other code is re-posted for a later pass.
    int next = pendingState;
    setState(0);

    if (next != -1 && next != 3) {
      setState(next);
    }
  }

  // =========================================================
  // public API
  // =========================================================

  public static void play(int index, int loops, String mime) {
    // These fields are set even while busy, so a parked play uses the newest arguments and a
    // second play before the worker runs wins.
    soundIndex = index;
    loopCount = loops;
    mimeType = mime;
    setState(1); // PLAY
  }

  public static void requestStop() {
    setState(2); // STOP
  }

  public static void load(int index, int loops) {
    setState(4); // LOAD
  }

  // =========================================================
  // core logic
  // =========================================================

  private static void startPlayer() {
    try {
      int index = soundIndex;
      if (index < 0) return;

      // anti-spam
      if (System.currentTimeMillis() - lastStartTime < minInterval) {
        // With the last start at 1000 ms, a request at 1300 ms is dropped, not delayed, because
        // processPending then returns the state to 0.
        return;
      }

      // if the same track/family is already playing, leave it alone
      if (
        playingIndex == index
          || ((index == 3 || index == 3) && playingIndex == 10)
          || ((index == 1 || index == 0 || index == 2) && (playingIndex == 10
          || playingIndex == 11 || playingIndex == 9 || playingIndex == 4 || playingIndex == 5))
          || ((index == 10 || index == 11) && (playingIndex == 4 || playingIndex == 6 || playingIndex == 5))) {

        // 400 is Player.STARTED. A related track that has stopped or ended is replaced; asking for
        // 1 while 4 is started leaves 4 running.
        if (player != null && player.getState() == 400) {
          return;
        }
      }

      closePlayer();

      ByteArrayInputStream bis = new ByteArrayInputStream(midiData[index]);
      player = Manager.createPlayer(bis, mimeType);

      bis.close();

      player.realize();
      player.prefetch();

      // MMAPI reads -1 as endless looping; this clamp makes 0 or -1 play once.
      if (loopCount < 1) loopCount = 1;
      player.setLoopCount(loopCount);

      player.start();
      playingIndex = index;
      lastStartTime = System.currentTimeMillis();
    } catch (Exception e) {
      // errors are ignored
    }
  }

  private static void stopPlayback() {
    if (player == null) return;

    closePlayer();
    GameCanvas.clearMidiTrack();
  }

  private static void closePlayer() {
    if (player == null) return;

    try {
      player.stop();
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      player.close();
      // player is nulled only when close succeeds, but playingIndex is reset either way.
      player = null;
    } catch (Exception e) {
      e.printStackTrace();
    }

    playingIndex = -1;

    System.currentTimeMillis();
  }

  // =========================================================
  // worker
  // =========================================================

  private volatile boolean running = true;

  public final void stopThread() {
    this.running = false;
    System.out.println("set sound Engine stop");
  }

  public final void run() {
    while (running) {
      try {
        // pause
        if (GameCanvas.paused) {
          // While paused, any player is closed on each pass and requestedState is left untouched,
          // so a request posted during the pause runs after it.
          closePlayer();
          Thread.sleep(33);
          continue;
        }

        switch (requestedState) {
          case 0: // idle
            break;

          case 1: // play
            markBusy();
            startPlayer();
            processPending();
            break;

          case 2: // stop
            markBusy();
            stopPlayback();
            processPending();
            break;

          case 3: // busy: reset
            // Seeing 3 here means an action ended without processPending; the state returns to
            // idle and any parked request is discarded.
            requestedState = 0;
            pendingState = -1;
            break;

          case 4: // load
            // loadResources marks busy and calls processPending itself.
            loadResources();
            break;
        }

        Thread.sleep(33); // ~30 times a second

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  // =========================================================
  // interval and counters
  // =========================================================

  public static int minInterval = 500;

  /**
   * tickCount counts markBusy calls and cycleCount counts processPending calls.
   */
  public static int tickCount = 0;
  public static int cycleCount = 0;
}
