package eu.almerel.africankeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start. Robolectric plays Android: it opens MainActivity, then shows the AfricanKeyboard for
 * a text field the way the system does, presses the keys given in -Dkeys (characters, or codes
 * such as -1, -5, -777, 32, separated by spaces), prints the field's text and writes what the
 * keyboard view draws to target/keyboard.png. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** A text field of the given input type, focused in a window of its own. */
    static EditText field(int inputType) {
        EditText field = new EditText(Robolectric.setupActivity(Activity.class));
        field.setInputType(inputType);
        ((Activity) field.getContext()).setContentView(field);
        field.requestFocus();
        return field;
    }

    /** The system's part: binds the field's InputConnection to the service, then shows its view. */
    static AfricanKeyboard showKeyboard(EditText field) {
        AfricanKeyboard service = Robolectric.setupService(AfricanKeyboard.class);
        EditorInfo info = new EditorInfo();
        InputConnection connection = field.onCreateInputConnection(info);
        InputMethod method = service.onCreateInputMethodInterface();
        // The system gives the keyboard's window its token (attachToken needs a display area that
        // Robolectric lacks).
        ReflectionHelpers.callInstanceMethod(service.getWindow(), "setToken",
                ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
        method.bindInput(new InputBinding(connection, null, 0, 0));
        method.startInput(connection, info);
        service.setInputView(service.onCreateInputView());
        service.onStartInputView(info, false);
        service.getWindow().show();
        shadowOf(Looper.getMainLooper()).idle();
        // The keyboard's window leaves the focus with the field's window, as on a device.
        ((ShadowViewRootImpl) Shadow.extract(field.getViewRootImpl())).callWindowFocusChanged(true);
        return service;
    }

    /** The keyboard view that the service's window holds now. */
    static DoubleLinedKeyboardView shownView(AfricanKeyboard service) {
        return find(service.getWindow().getWindow().getDecorView());
    }

    private static DoubleLinedKeyboardView find(View view) {
        if (view instanceof DoubleLinedKeyboardView) {
            return (DoubleLinedKeyboardView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            DoubleLinedKeyboardView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses a key through the view's listener, as KeyboardView hands it on. */
    static void press(AfricanKeyboard service, int code) {
        KeyboardView.OnKeyboardActionListener listener =
                ReflectionHelpers.callInstanceMethod(shownView(service), "getOnKeyboardActionListener");
        listener.onPress(code);
        listener.onKey(code, new int[] {code});
        listener.onRelease(code);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        System.out.println("Start screen: " + shadowOf(main.webView).getLastLoadedUrl());

        EditText field = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        AfricanKeyboard service = showKeyboard(field);
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (!key.isEmpty()) {
                press(service, key.matches("-?\\d\\d+|-\\d") ? Integer.parseInt(key) : key.codePointAt(0));
            }
        }
        System.out.println("Field: " + field.getText());

        DoubleLinedKeyboardView view = shownView(service);
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getResources().getDisplayMetrics().widthPixels,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/keyboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Keyboard drawn to target/keyboard.png");
    }
}
