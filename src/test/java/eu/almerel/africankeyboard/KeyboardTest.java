/*
 * Drives the AfricanKeyboard input method against a focused EditText under Robolectric, using
 * Start to bind the field's input connection, show the service's window and press keys through the
 * shown view's action listener. Before each test a multi-line text field is opened, and that open
 * is also the keyboard's first start in the test. Tests write the default shared preferences the
 * keyboard reads, then check the field's text, the labels, tag or drawing of the keyboard view,
 * and the activities started on the application.
 */
package eu.almerel.africankeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** The keyboard shown for a text field as the system shows it, keys through its view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingInputMethodManager.class)
public class KeyboardTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Writes made with commit() are stored before the next key press or open() reads them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private EditText field;
    private AfricanKeyboard service;

    @Before
    public void showKeyboardForTextField() {
        open(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }

    /**
     * Each call builds a new activity, field and service, so later calls to type() and shownKeys()
     * act on the newest keyboard only.
     */
    private void open(int inputType) {
        field = Start.field(inputType);
        service = Start.showKeyboard(field);
    }

    /**
     * Codes are pressed in order, with the main looper idled after each in Start.press; negative
     * codes are control keys, such as -1 for shift and -5 for delete as in Keyboard.KEYCODE_SHIFT
     * and KEYCODE_DELETE.
     */
    private void type(int... codes) {
        for (int code : codes) {
            Start.press(service, code);
        }
    }

    /** The labels of the keyboard on screen, in order. */
    private String shownKeys() {
        StringBuilder labels = new StringBuilder();
        for (Keyboard.Key key : Start.shownView(service).getKeyboard().getKeys()) {
            // Keys with an icon and no label add nothing, so startsWith("qwertyuiop") checks only
            // the leading letter keys.
            labels.append(key.label == null ? "" : key.label);
        }
        return labels.toString();
    }

    private Keyboard.Key key(int code) {
        for (Keyboard.Key key : Start.shownView(service).getKeyboard().getKeys()) {
            // Only each key's first code is compared, and the first match wins.
            if (key.codes[0] == code) {
                return key;
            }
        }
        // Failing here names the missing code instead of a null pointer later on.
        throw new AssertionError("no key " + code);
    }

    /** Holds a key down on the view on screen until KeyboardView's long-press timer fires. */
    private void longPress(int code) {
        Keyboard.Key key = key(code);
        DoubleLinedKeyboardView view = Start.shownView(service);
        long now = SystemClock.uptimeMillis();
        float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper a second lets the view's delayed long-press message run while
        // the key is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up event keeps the same down time, closing the gesture the view has been tracking.
        view.onTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The last activity started since the previous call. */
    private Intent lastStarted() {
        Intent last = null;
        // Drains the started-activity queue, so a call also clears every earlier start; it returns
        // null when nothing was started.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    @Test
    public void firstStartStoresDefaultsAndShowsTheirLayout() {
        // Relies on the @Before open, the keyboard's first start, having written these defaults.
        assertEquals("qwerty", prefs.getString("pref_keyboardLayout", null));
        assertEquals("west_african", prefs.getString("pref_keyboardCharset", null));
        assertTrue(shownKeys().startsWith("qwertyuiop"));
        assertTrue(shownKeys().contains("ŋ"));
    }

    @Test
    public void showsTheLayoutChosenInSettings() {
        // Stored before open() so the new keyboard is built from them; azerty with nigerian gives
        // "ẹ".
        prefs.edit().putString("pref_keyboardLayout", "azerty").putString("pref_keyboardCharset", "nigerian").commit();
        open(InputType.TYPE_CLASS_TEXT);
        assertTrue(shownKeys().startsWith("azertyuiop"));
        assertTrue(shownKeys().contains("ẹ"));
    }

    @Test
    public void shiftCyclesOffOnLockOff() {
        // Trace: 'a' stays lower; one -1 makes only 'b' capital and shift falls back off; 'c' is
        // lower; two -1 presses reach lock, so 'd' is capital and the tag reads "lock".
        type('a', -1, 'b', 'c', -1, -1, 'd');
        assertEquals("lock", Start.shownView(service).getTag());
        // In lock 'e' is capital; one more -1 returns to off, so 'f' is lower: "aBcDEf".
        type('e', -1, 'f');
        assertEquals("aBcDEf", field.getText().toString());
        assertEquals("off", Start.shownView(service).getTag());
    }

    @Test
    public void viewDrawsCapitalsAndTheShiftIconInAccentInLock() {
        type(-1, -1);
        DoubleLinedKeyboardView view = Start.shownView(service);
        Canvas canvas = new Canvas();
        view.onDraw(canvas);
        StringBuilder drawn = new StringBuilder();
        // The shadow canvas records every drawText call, joined here by spaces, so the expected
        // start shows the labels drawn as capitals in lock.
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            drawn.append(shadowOf(canvas).getDrawnTextEvent(i).text).append(' ');
        }
        assertTrue(drawn.toString(), drawn.toString().startsWith("Q W E ƐÉÈ R"));
        int accent = app.getResources().getColor(R.color.colorAccent);
        // In lock the shift key's icon is tinted by multiplying with colorAccent.
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.MULTIPLY), key(-1).icon.getColorFilter());
    }

    @Test
    public void endOfSentenceAddsSpaceAndCapital() {
        // Trace: '.', '?' and '!' each add a space and capitalize the next letter ("hi. A", "? C",
        // "! D"), while ',' adds only a space (", b").
        type('h', 'i', '.', 'a', ',', 'b', '?', 'c', '!', 'd');
        assertEquals("hi. A, b? C! D", field.getText().toString());
    }

    @Test
    public void rulesFollowTheirCheckboxesAndSkipTheNumericKeyboard() {
        prefs.edit().putBoolean("pref_beh_space_after_symbols", false).commit();
        // With spaces off, '.' and ',' add none but the capital rule still applies: "a.B,c".
        type('a', '.', 'b', ',', 'c');
        prefs.edit().putBoolean("pref_beh_space_after_symbols", true)
                .putBoolean("pref_beh_uppercase_after_end_of_phrase", false).commit();
        // Spaces back on and capitals off: '.' adds a space but 'd' stays lower, giving "c. d".
        type('.', 'd');
        prefs.edit().putBoolean("pref_beh_uppercase_after_end_of_phrase", true).commit();
        // On the numeric keyboard (-102) neither rule runs, so ".1,2" gets no spaces even with
        // both checkboxes on.
        type(-102, '.', '1', ',', '2');
        assertEquals("a.B,c. d.1,2", field.getText().toString());
    }

    @Test
    public void deleteAndEnter() {
        // A one-element array lets the lambda count; returning false leaves the key to the field.
        int[] enterUps = {0};
        field.setOnKeyListener((v, code, event) -> {
            enterUps[0] += event.getAction() == KeyEvent.ACTION_UP && code == KeyEvent.KEYCODE_ENTER ? 1 : 0;
            return false;
        });
        // Trace: -5 deletes 'b', -4 sends an Enter, then 'c' and '\n' another, giving "a\nc\n" and
        // two ACTION_UP events for KEYCODE_ENTER.
        type('a', 'b', -5, -4, 'c', '\n');
        assertEquals("a\nc\n", field.getText().toString());
        assertEquals("each Enter is a whole press", 2, enterUps[0]);
    }

    @Test
    public void numericKeyboardAndBack() {
        // -102 switches to the numeric keys and -103 back to the letter layout; text from both
        // reaches the same field.
        type('a', -102);
        assertTrue(shownKeys().startsWith("123"));
        type('1', -103, 'b');
        assertTrue(shownKeys().startsWith("qwertyuiop"));
        assertEquals("a1b", field.getText().toString());
    }

    @Test
    public void numberFieldsOpenTheNumericKeyboardAndBackGoesToTheLayout() {
        for (int type : new int[] {InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME}) {
            open(type);
            assertTrue(shownKeys().startsWith("123"));
        }
        // Leaves the last field opened, a datetime one, for the letter layout.
        type(-103);
        assertTrue(shownKeys().startsWith("qwertyuiop"));
    }

    @Test
    public void symbolsKeyboardCommitsEmojiAndMarks() {
        // -777 opens the symbols keyboard, which holds a key with code 0x2764.
        type('e', -777);
        assertNotNull(key(0x2764));
        type(0x2764, 0x1F600, 0x2639, 0x0301, '!');
        // 0x2764 and 0x2639 are each followed by U+FE0F, 0x1F600 becomes a surrogate pair, 0x0301
        // stays as it is, and '!' adds the trailing space.
        assertEquals("e\u2764\uFE0F\uD83D\uDE00\u2639\uFE0F\u0301! ", field.getText().toString());
    }

    @Test
    public void longPresses() {
        // Clears the start screen launched on first start so only the long press's start is read
        // later.
        lastStarted();
        longPress('d');
        assertEquals("ɗ", field.getText().toString());
        // A long press on 'e' commits nothing and opens a popup keyboard, which handleBack closes,
        // reporting true.
        longPress('e');
        assertEquals("ɗ", field.getText().toString());
        assertTrue("popup keyboard open", Start.shownView(service).handleBack());
        // Code 32, the space bar, opens the settings screen on long press.
        longPress(32);
        assertEquals(KeyboardSettingsActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void nextInputMethodAndSettingsKeys() {
        type(-100);
        RecordingInputMethodManager imm = Shadow.extract(service.getSystemService(Context.INPUT_METHOD_SERVICE));
        // The token is the service window's, set in Start.showKeyboard; the not-null check stops
        // two nulls from passing assertSame.
        assertSame(service.getWindow().getWindow().getAttributes().token, imm.switchedWith);
        assertNotNull(imm.switchedWith);
        lastStarted();
        type(-110);
        assertEquals(KeyboardSettingsActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void preferenceChangeRebuildsTheKeyboardOnScreen() {
        // No open() here: changing the preference while shown rebuilds the keyboard in place.
        prefs.edit().putString("pref_keyboardLayout", "azerty").commit();
        assertTrue(shownKeys().startsWith("azertyuiop"));
        type(-1, 'q');
        assertEquals("Q", field.getText().toString());
        assertEquals("off", Start.shownView(service).getTag());
    }

    @Test
    public void startScreenOpensAtWhatIsNewOnFirstUseOnly() {
        // The @Before open was the first start, which launched the start screen at its what's-new
        // part and stored LASTVERSION 50.
        Intent first = lastStarted();
        assertEquals(MainActivity.class.getName(), first.getComponent().getClassName());
        assertTrue(first.getBooleanExtra("whatisnew", false));
        assertEquals(50, app.getSharedPreferences("AFRICANKEYBOARD", Context.MODE_PRIVATE).getInt("LASTVERSION", 0));
        // A second open with LASTVERSION stored starts no activity.
        open(InputType.TYPE_CLASS_TEXT);
        assertNull(lastStarted());
    }
}
