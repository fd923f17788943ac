/*
 * Shadows InputMethodManager so tests, through Shadow.extract, can read the token given to
 * switchToNextInputMethod and whether the picker was shown.
 */
package eu.almerel.africankeyboard;

import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/** Records what the app asks of the system's input-method switcher, which Robolectric leaves out. */
@Implements(InputMethodManager.class)
public class RecordingInputMethodManager extends ShadowInputMethodManager {
    IBinder switchedWith;
    boolean pickerShown;

    @Implementation
    protected boolean switchToNextInputMethod(IBinder imeToken, boolean onlyCurrentIme) {
        switchedWith = imeToken;
        // Reports the switch as done to the caller.
        return true;
    }

    @Implementation
    protected void showInputMethodPicker() {
        pickerShown = true;
    }
}
