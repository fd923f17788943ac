/*
 * Exposes methods that the help page's JavaScript calls through the "Android" bridge object; only
 * methods annotated with @JavascriptInterface are reachable from the page. The methods launch
 * mail, the website, the app settings and the system keyboard screens, and report the UI language,
 * the SDK level and the keyboard setup state. getStep returns a JSON string, so the page can parse
 * it to decide which setup step to show.
 */
package eu.almerel.africankeyboard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import java.util.List;

public class WebViewInterface{

    /**
     * The context is used for every intent, resource and system service in this bridge.
     */
    Context mContext;

    WebViewInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void FABMail() {
        // Opens a mail composer with a prefilled subject and an empty body.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
            "mailto","feedback@keyboard.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "AfricanKeyboard feedback v50");
        intent.putExtra(Intent.EXTRA_TEXT, "");

        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void FABWeb() {
        // The query parameter is appended directly, so the visit URL resource must not already
        // contain a query string.
        Uri uri = Uri.parse(mContext.getString(R.string.pref_web_page_visitURL) + "?african_keyboard_ver=50");
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public String getLang3() {
        // Returns a string resource, so the value follows the device locale's resource selection.
        return mContext.getResources().getString(R.string.uilang3);
    }

    @JavascriptInterface
    public int getSDKVer() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public String getStep() {
        String expectedPackageName = mContext.getPackageName();
        boolean inputEnabled = false;

        InputMethodManager imeManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // inputEnabled becomes true if any enabled input method belongs to this app's package.
        List<InputMethodInfo> enabledImes = imeManager.getEnabledInputMethodList();
        for (InputMethodInfo imeInfo : enabledImes) {
            if (imeInfo.getPackageName().equals(expectedPackageName)) {
                inputEnabled = true;
            }
        }

        // The default input method setting is parsed back into a component; an unparsable or
        // missing value yields null, which compares unequal, so isDef is false.
        ComponentName imeProvider = ComponentName.unflattenFromString(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));
        boolean isDef = new ComponentName(mContext, AfricanKeyboard.class).equals(imeProvider);

        // Layout
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String layoutName = prefs.getString("pref_keyboardLayout", "");

        // Example result: { "inputEnabled": true, "inputSetDefault": false } while the keyboard is
        // enabled but not yet the default.
        return    "{ \"inputEnabled\": " + (inputEnabled ? "true" : "false")
                + ", \"inputSetDefault\": " + (isDef ? "true" : "false")
                + " }";
    }

    @JavascriptInterface
    public void openSettings() {
        Intent intent = new Intent(mContext, KeyboardSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void openManageKeyboards() {
        // Opens the system screen where input methods are enabled or disabled.
        Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void openKeyboardSelector() {
        InputMethodManager imeManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the system dialog for choosing the active input method.
        imeManager.showInputMethodPicker();
    }


}
