package tw.torrevex.winsrv;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-connection session: the state the server keeps about one connected client.
 */
final class ClientSession {

  /** A recorded key event awaiting its matching key event. */
  static final class KeyStroke {

    /** A stroke older than this is not returned by {@code getFirstKeyStroke}. */
    private static final long EXPIRED_MS = 2000;
    /** Strokes older than this are swept by {@code dropFirstKeyStroke}. */
    private static final long STROKE_TIMEOUT_MS = 5000;

    final int keyCode;
    long time;
    boolean eaten;

    KeyStroke(int keyCode, long time, boolean eaten) {
      this.keyCode = keyCode;
      this.time = time;
      this.eaten = eaten;
    }
  }

  final String cid;

  /** Executable name of the connected client. */
  String exeName = "";
  boolean activated;

  /** Modifier state, refreshed by {@link #applyModifiers}. */
  boolean shiftDown;
  boolean leftShiftDown;
  boolean rightShiftDown;
  boolean controlDown;
  boolean altDown;
  boolean capsLockOn;

  /** True while the soft keyboard is shown. */
  boolean softKeyboardVisible;

  /** Whether the key tested on key-down was eaten. */
  boolean keyIsEatenOnTestKeyDown;

  /** Whether the key tested on key-up was eaten. */
  boolean keyIsEatenOnTestKeyUp;

  /** Key code of the last key tested on key-down; {@code 0} when none. */
  int lastKeyCodeOnTestKeyDown;

  boolean lastEatenOnTestKeyDown;

  /** Time of the last Esc press, in wall-clock millis. */
  long lastEscTime;

  /** True while the language-switch key waits for its key-up. */
  boolean switchingKeyIsWatchingItsUp;

  /** Recorded key strokes awaiting their matching key event. */
  final List<KeyStroke> keyStrokes = new ArrayList<>();

  /** The last view snapshot sent to the client. */
  ViewSnapshot view = ViewSnapshot.EMPTY;

  ClientSession(String cid) {
    this.cid = cid;
  }

  /**
   * Updates the modifier flags from a bit mask (1 shift, 2 control, 4 alt, 8 left shift, 0x10 right
   * shift) and the Caps Lock state.
   */
  final void applyModifiers(int modifiers, boolean capsLockOn) {
    // Shift and left/right shift come from separate bits and are not derived from each other; e.g.
    // 0x09 sets shiftDown and leftShiftDown.
    shiftDown = (modifiers & KeyHandler.MOD_SHIFT) != 0;
    controlDown = (modifiers & KeyHandler.MOD_CONTROL) != 0;
    altDown = (modifiers & KeyHandler.MOD_ALT) != 0;
    leftShiftDown = (modifiers & KeyHandler.MOD_LSHIFT) != 0;
    rightShiftDown = (modifiers & KeyHandler.MOD_RSHIFT) != 0;
    this.capsLockOn = capsLockOn;
  }

  /**
   * Finds the first stroke of {@code keyCode} recorded within the last 2 seconds and renews its
   * {@code time}; returns null if there is none.
   */
  final KeyStroke getFirstKeyStroke(int keyCode) {
    long now = System.currentTimeMillis();
    for (KeyStroke stroke : keyStrokes) {
      // Only the first stroke of a key code is considered; when it has expired, later strokes of
      // that code are still searched.
      if (stroke.keyCode == keyCode && now - stroke.time < KeyStroke.EXPIRED_MS) {
        // Renewing the time means a stroke that keeps being looked up never expires here or gets
        // swept.
        stroke.time = now;
        return stroke;
      }
    }
    return null;
  }

  /**
   * Removes and returns the first stroke of {@code keyCode}, and in the same pass removes every other
   * stroke older than 5 seconds.
   */
  final KeyStroke dropFirstKeyStroke(int keyCode) {
    long now = System.currentTimeMillis();
    KeyStroke dropped = null;
    java.util.List expired = null;
    for (KeyStroke stroke : keyStrokes) {
      // The first matching stroke is taken whatever its age, and is excluded from the timeout
      // check.
      if (dropped == null && stroke.keyCode == keyCode) {
        dropped = stroke;
        continue;
      }
      // Expired strokes are gathered and removed after the loop, because removing during a
      // for-each would throw ConcurrentModificationException.
      if (now - stroke.time > KeyStroke.STROKE_TIMEOUT_MS) {
        if (expired == null) {
          expired = new java.util.ArrayList<>();
        }
        expired.add(stroke);
      }
    }
    if (dropped != null) {
      // remove(Object) drops the first equal entry; KeyStroke keeps Object identity, so this is
      // exactly the stroke found.
      keyStrokes.remove(dropped);
    }
    if (expired != null) {
      keyStrokes.removeAll(expired);
    }
    return dropped;
  }

  /** Clears the key tracking state and the recorded key strokes. */
  final void resetKeyState() {
    keyIsEatenOnTestKeyDown = false;
    keyIsEatenOnTestKeyUp = false;
    lastKeyCodeOnTestKeyDown = 0;
    switchingKeyIsWatchingItsUp = false;
    // Modifier flags, exeName and view are left as they are.
    keyStrokes.clear();
  }
}
