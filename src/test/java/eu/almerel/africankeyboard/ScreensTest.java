/*
 * Builds the settings screen and the start screen under Robolectric and checks what they show, the
 * guide's link handling in its WebViewClient and the JavaScript bridge registered as "Android".
 * Settings summaries follow the stored preferences while the activity is resumed; the start screen
 * loads the guide from the app's assets and records the version. Links either reload the web view
 * or start activities, read back with nextStarted, and the bridge's getStep answers in JSON built
 * from the enabled input methods and the default input method setting.
 */
package eu.almerel.africankeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** The settings screen, the start screen, its guide's links and its Android bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingInputMethodManager.class)
public class ScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private Intent nextStarted() {
        // Each call takes one queued start and returns null when none is left, so a call before an
        // action discards older starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void settingsShowTheStoredLayoutAndCharset() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Only the charset is stored; the layout summary still shows QWERTY, the default.
        prefs.edit().putString("pref_keyboardCharset", "west_african").commit();
        ActivityController<KeyboardSettingsActivity> controller =
                Robolectric.buildActivity(KeyboardSettingsActivity.class).setup();
        KeyboardSettingsActivity settings = controller.get();
        assertEquals("QWERTY", settings.findPreference("pref_keyboardLayout").getSummary());
        assertEquals("WEST AFRICAN", settings.findPreference("pref_keyboardCharset").getSummary());
        // Reads 0.50 for the version number 50 that the start screen stores as LASTVERSION.
        assertEquals("0.50", settings.findPreference("pref_version").getSummary());

        // While resumed, each commit updates the summaries, and an unrelated boolean in the same
        // commit leaves them intact.
        prefs.edit().putString("pref_keyboardLayout", "azerty").putBoolean("pref_beh_space_after_symbols", false).commit();
        prefs.edit().putString("pref_keyboardCharset", "nigerian").commit();
        assertEquals("AZERTY", settings.findPreference("pref_keyboardLayout").getSummary());
        assertEquals("NIGERIAN", settings.findPreference("pref_keyboardCharset").getSummary());

        // After pause the summary no longer follows the store, so it keeps AZERTY.
        controller.pause();
        prefs.edit().putString("pref_keyboardLayout", "qwerty").commit();
        assertEquals("AZERTY", settings.findPreference("pref_keyboardLayout").getSummary());
    }

    @Test
    public void startScreenShowsTheGuide() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(main.findViewById(R.id.adView) instanceof AdView);
        // The guide's index page is loaded from the app's assets.
        assertEquals("file:///android_asset/html/index.html", shadowOf(main.webView).getLastLoadedUrl());
        assertEquals(50, app.getSharedPreferences("AFRICANKEYBOARD", Context.MODE_PRIVATE).getInt("LASTVERSION", 0));
        // The client is called by hand, as no page finishes loading here; the activity title then
        // takes the page title.
        shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, main.webView.getUrl());
        assertEquals(main.webView.getTitle(), main.getTitle());

        // The whatisnew extra makes the guide open at its whatisnew anchor.
        Intent whatIsNew = new Intent(app, MainActivity.class).putExtra("whatisnew", true);
        main = Robolectric.buildActivity(MainActivity.class, whatIsNew).setup().get();
        assertEquals("file:///android_asset/html/index.html#whatisnew", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void guideLinks() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        WebViewClient client = shadowOf(main.webView).getWebViewClient();

        // Links to the guide's own asset pages load in the web view, and the client reports them
        // handled.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, "file:///android_asset/html/index.html#setup"));
        assertEquals("file:///android_asset/html/index.html#setup", shadowOf(main.webView).getLastLoadedUrl());

        // A mailto link starts an ACTION_SENDTO activity.
        client.shouldOverrideUrlLoading(main.webView, "mailto:someone@keyboard.example");
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
        // Web links open outside with ACTION_VIEW and the same address, while the web view stays
        // on the setup page.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, "https://keyboard.example/page"));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://keyboard.example/page", view.getDataString());
        assertEquals("file:///android_asset/html/index.html#setup", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void guideButtonsThroughAndroid() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        WebViewInterface android = (WebViewInterface) shadowOf(main.webView).getJavascriptInterface("Android");
        // Another input method is default and none is enabled, so both steps report false.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example/.Other");
        assertEquals("{ \"inputEnabled\": false, \"inputSetDefault\": false }", android.getStep());

        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        RecordingInputMethodManager shadowImm = Shadow.extract(imm);
        // Listing this app's AfricanKeyboard as enabled and making its flattened component name
        // the default turns both steps true.
        shadowImm.setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(
                app.getPackageName(), AfricanKeyboard.class.getName(), "African Keyboard", null)));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                new ComponentName(app, AfricanKeyboard.class).flattenToString());
        assertEquals("{ \"inputEnabled\": true, \"inputSetDefault\": true }", android.getStep());

        // Drops earlier starts so each check reads the start its own call made.
        nextStarted();
        android.openManageKeyboards();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, nextStarted().getAction());
        android.openSettings();
        assertEquals(KeyboardSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        android.FABMail();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        android.FABWeb();
        // FABWeb adds the version, 50, to the web address as a query parameter.
        assertEquals("https://keyboard.example/?african_keyboard_ver=50", nextStarted().getDataString());
        android.openKeyboardSelector();
        // The picker request is seen only through the shadow's flag.
        assertTrue(shadowImm.pickerShown);
    }
}
