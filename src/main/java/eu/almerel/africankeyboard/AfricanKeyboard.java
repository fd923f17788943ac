package eu.almerel.africankeyboard;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class AfricanKeyboard extends InputMethodService
        implements KeyboardView.OnKeyboardActionListener {

    public static boolean isCommonKeyboard = true; // Son clavier est-il le clavier de base ? (sinon, numeric...)
    private StringBuilder mComposing = new StringBuilder();
    public static String CapsMode = ""; // type de majuscule : off, on, lock

    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private InputMethodManager mInputMethodManager;

    private String caps = "off";

    private DoubleLinedKeyboardView doubleLinedKV;

    private Keyboard keyboard;
    private Keyboard keyboardOldState;

    SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();

        // charge les préférences par défaut que si la première fois que l'on utilise ce service
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Gestionnaire de méthode pour afficher le sélecteur de méthode d'entrée.
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Gérer la redéfinition de la disposition du clavier lorsque les préférences sont modifiées
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly. A local listener could be collected and stop firing.
        this.listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Log.println(Log.ERROR, "XX", "XX-KB loaded by preference listener");
                // Any preference change rebuilds the keyboard, not just layout or charset changes.
                ReloadKeyboardFromSettings(true);
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(this.listener);
    }

    private void showInfoIfUpdated(){
        // Vérifiez la version de l'application
        try {
            SharedPreferences settings = getSharedPreferences("AFRICANKEYBOARD", MODE_PRIVATE);
            int lastversion = settings.getInt("LASTVERSION", -1);
            // A missing key reads as -1, which is also below 50. Storing 50 afterwards means the
            // screen opens only while the stored value is below 50.
            if(lastversion == -1 || lastversion < 50) {
                // try Show update/new install screen
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                // NEW_TASK is required to start an activity from a service context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle b = new Bundle();
                b.putBoolean("whatisnew", true);
                i.putExtras(b);
                startActivity(i);
            }
            // Persist last version of app installed
            try {
                settings.edit().putInt("LASTVERSION", 50).apply();
            } catch (Exception ex) {
                Log.println(Log.INFO, "XX", "XX-" + ex.getMessage());
            }
        } catch (Exception e) {
            Log.println(Log.INFO, "XX", "XX-" + e.getMessage());
        }
    }

    @Override
    public View onCreateInputView() {
        // Créer une nouvelle instance du clavier, basée sur les paramètres de l'utilisateur
        ReloadKeyboard();
        super.onCreateInputView();
        return doubleLinedKV;
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        // s'exécute lorsque ce clavier est affiché

        // affiche un écran d'information si c'est la première utilisation du clavier ou si une nouvelle version
        try {
            showInfoIfUpdated();
        } catch (Exception e) {
            Log.println(Log.ERROR, "XX", "XX-" + e.getMessage());
        }

        Log.println(Log.INFO, "XX", "XX-Input type switch " + attribute.inputType);

        // quel est le type de clavier à afficher ? Basique alphabétique ou clavier num
        switch(attribute.inputType & EditorInfo.TYPE_MASK_CLASS) {
            case EditorInfo.TYPE_CLASS_NUMBER:
            case EditorInfo.TYPE_CLASS_DATETIME:
            case EditorInfo.TYPE_CLASS_PHONE:
                // clavier numérique
                Log.println(Log.INFO, "XX", "XX-Input type switch to numeric");
                isCommonKeyboard = false;
                this.keyboard = new Keyboard(this, R.xml.numeric_keyboard);
                // keyboard is non-null here, so ReloadKeyboard keeps the numeric layout and does
                // not read the settings.
                ReloadKeyboard();
                break;
            default:
                // clavier de base
                caps = "off";
                // This branch expects keyboard and doubleLinedKV to be non-null already, as set by
                // an earlier onCreateInputView.
                keyboard.setShifted(false);
                CapsMode = caps;
                doubleLinedKV.setTag(CapsMode);
                doubleLinedKV.invalidateAllKeys();
                isCommonKeyboard = true;

                // recharge les paramètres, de par ex. la langue
                ReloadKeyboardFromSettings(true);
                break;
        }

        super.onStartInputView(attribute, restarting);
        // This inflates the view once more, with the keyboard chosen above, and installs it.
        setInputView(onCreateInputView());
    }

    private void ReloadKeyboard() {
        // charge le clavier DoubleLinedKeyboardView défini dans input_doublelined

        try {
            // A new view is inflated on every call and installed below, so doubleLinedKV always
            // points to the view on screen.
            this.doubleLinedKV =
                    (DoubleLinedKeyboardView)getLayoutInflater().inflate(R.layout.input_doublelined, null);
            if(this.keyboard == null) {
                // si c'est la première fois que l'on charge le clavier (keyboard == null), charge les préférences
                ReloadKeyboardFromSettings(false); // evite de raffraichir puisque l'on va le faire plus loin
            }
            // l'assigner au clavier défini par id keyboard
            doubleLinedKV.setKeyboard(this.keyboard);
            // définir que ce sera notre classe qui recevra les commandes touche du clavier
            doubleLinedKV.setOnKeyboardActionListener(this);
            CapsMode = caps; // copie l'état caps sur CapseMode global pour d'autres classes l'utilisent !
            doubleLinedKV.setTag(CapsMode);
            doubleLinedKV.invalidateAllKeys();
            setInputView(doubleLinedKV);
        } catch (Exception ex) {
            Log.println(Log.INFO, "XX", "XX-" + ex.getMessage());
        }
    }

    private void ReloadKeyboardFromSettings(boolean refresh) {
        // charge le bon clavier en fonction des préférences
        try {
            SharedPreferences sharedPref= PreferenceManager.getDefaultSharedPreferences(this);

            // chargement des paramètres par défaut
            String keyboardLayout =
                    getResources().getString(R.string.pref_keyboardLayoutDefaultValue);
            String keyboardCharset =
                    getResources().getString(R.string.pref_keyboardCharsetDefaultValue);
            // lit les préférences enregistrées ; en cas d'erreur, garde les valeurs par défaut
            try {
                // These reads replace the resource defaults even when the key is missing, because
                // "" is the fallback. The defaults survive only if getString throws, such as when
                // a non-string value is stored under the key.
                keyboardLayout = sharedPref.getString("pref_keyboardLayout", "");
                keyboardCharset = sharedPref.getString("pref_keyboardCharset", "");
            } catch (Exception ex) {
                Log.println(Log.INFO, "XX", "XX-" + ex.getMessage());
            }

            isCommonKeyboard = true;
            int infoId = getResources().getIdentifier(
                    "keyb_" + keyboardLayout + "_" + keyboardCharset, "xml", this.getPackageName());
            // getIdentifier returns 0 when no resource has this name, e.g. empty preferences give
            // "keyb__". The Keyboard constructor then throws, the catch below logs it, and
            // this.keyboard keeps its previous value.
            this.keyboard = new Keyboard(this, infoId);
            if(refresh) {
                ReloadKeyboard();
            }
        } catch (Exception e) {
            Log.println(Log.INFO, "XX", "XX-" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The IME dialog's window token is needed by InputMethodManager to switch methods. It is null
     * while the dialog or its window does not exist.
     */
    private IBinder getToken() {
        final Dialog dialog = getWindow();
        if (dialog == null) {
            return null;
        }
        final Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }
        return window.getAttributes().token;
    }

    public boolean isWordSeparator(int character) {
        String seperators = getResources().getString(R.string.word_separators);
        return seperators.contains(String.valueOf((char)character));
    }

    private void commitTyped(InputConnection inputConnection) {
        // An empty buffer commits nothing. After committing, the cursor goes after the text and
        // the buffer is cleared for the next word.
        if (mComposing.length() > 0) {
            inputConnection.commitText(mComposing, mComposing.length());
            mComposing.setLength(0);
        }
    }

    private void keyDownUp(int keyEventCode) {
        Log.println(Log.ASSERT, "XX", "XX-EKC " + keyEventCode);
        // Both down and up are sent so the receiving view sees a complete key press.
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }

    private void sendKey(int keyCode) {
        // convertit un chiffre en keyEventCode, sinon insère le caractère
        switch (keyCode) {
            // Digits are sent as key events so that fields reacting to key codes receive them.
            // Everything else is committed as text.
            case '0':
                keyDownUp(KeyEvent.KEYCODE_0);
                break;
            case '1':
                keyDownUp(KeyEvent.KEYCODE_1);
                break;
            case '2':
                keyDownUp(KeyEvent.KEYCODE_2);
                break;
            case '3':
                keyDownUp(KeyEvent.KEYCODE_3);
                break;
            case '4':
                keyDownUp(KeyEvent.KEYCODE_4);
                break;
            case '5':
                keyDownUp(KeyEvent.KEYCODE_5);
                break;
            case '6':
                keyDownUp(KeyEvent.KEYCODE_6);
                break;
            case '7':
                keyDownUp(KeyEvent.KEYCODE_7);
                break;
            case '8':
                keyDownUp(KeyEvent.KEYCODE_8);
                break;
            case '9':
                keyDownUp(KeyEvent.KEYCODE_9);
                break;
            default:
                getCurrentInputConnection().commitText(
                        String.valueOf((char) keyCode),
                        1
                );
                break;
        }
    }

    @Override public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection ic = getCurrentInputConnection();
        // Preferences are read on every key, so changes apply without restarting the service.
        SharedPreferences sharedPref= PreferenceManager.getDefaultSharedPreferences(this);

        // défini quelques préférences qui impacte la saisie de texte
        boolean prefSpaceAfterSym =
                sharedPref.getBoolean("pref_beh_space_after_symbols", true);
        boolean prefUppercaseAfterPhrase =
                sharedPref.getBoolean("pref_beh_uppercase_after_end_of_phrase", true);

        // has keyCodes
        // utilise les emojis si le premier keycode est dans la plage 0x2130 - 0x1F9FF
        if(keyCodes != null && keyCodes.length > 0 && keyCodes[0] > 0x2130 && keyCodes[0] < 0x1F9FF) {
            String emojiString =
                    new String(Character.toChars(keyCodes[0]));
            getCurrentInputConnection()
                    .commitText(emojiString, 1);
            // ajouter un vs16 si nécessaire
            if (keyCodes[0] == 0x2764 || keyCodes[0] == 0x2639) { // U+2764 U+2639
                emojiString =
                        new String(Character.toChars(0xFE0F));
                getCurrentInputConnection()
                        .commitText(emojiString, 1);
            }
            return;
        }

        switch (primaryCode) {
            // affiche le gestionnaire de langues
            case -100:
                // false lets the switch move to another input method, not just among this one's
                // subtypes. getToken may return null before the window exists.
                mInputMethodManager.switchToNextInputMethod(getToken(), false);
                break;
            // affiche les paramètres
            case -110:
                Log.println(Log.INFO, "XX", "XX-Show settings");
                Intent i = new Intent(this, KeyboardSettingsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                break;
            // affiche le clavier symbols
            case -777:
                this.keyboard    = new Keyboard(this, R.xml.subkeyb_symbols);
                ReloadKeyboard();
                break;
            // Supprimer
            case Keyboard.KEYCODE_DELETE:
                // A surrogate pair, or an emoji with its variation selector (U+FE00-FE0F), goes as one.
                CharSequence before = ic.getTextBeforeCursor(3, 0);
                int n = before == null ? 0 : before.length();
                int count = n > 0 && before.charAt(n - 1) >= '\uFE00' && before.charAt(n - 1) <= '\uFE0F' ? 2 : 1;
                if (n > count && Character.isSurrogatePair(before.charAt(n - count - 1), before.charAt(n - count))) {
                    count++;
                }
                ic.deleteSurroundingText(count, 0);
                break;
            // touche entrée : envoie un appui sur ENTER
            case Keyboard.KEYCODE_DONE:
                keyDownUp(KeyEvent.KEYCODE_ENTER);
                break;
            // retour à la ligne
            case '\n':
                keyDownUp(KeyEvent.KEYCODE_ENTER);
                break;
            // shift
            case Keyboard.KEYCODE_SHIFT:
                // Shift cycles off → on → lock → off. "on" lasts for one letter, while "lock"
                // stays until shift is pressed again.
                switch (caps) {
                    case "off":
                        caps = "on";
                        break;
                    case "on":
                        caps = "lock";
                        break;
                    case "lock":
                        caps = "off";
                        break;
                }
                if(caps.equals("on") ||
                        caps.equals("lock")) {
                    keyboard.setShifted(true);
                } else { // "off"
                    keyboard.setShifted(false);
                }
                CapsMode = caps; // copie l'état caps dans une variable static globale pour autres classes
                // The tag carries the caps mode to the view for drawing. invalidateAllKeys then
                // forces the redraw.
                doubleLinedKV.setTag(CapsMode); // déclenche la mise à jour d'affichage
                doubleLinedKV.invalidateAllKeys();
                break;
            // clavier numérique temp : cliquer sur mode normal
            case -103:
                Log.println(Log.INFO, "XX", "XX-Show back normal keyboard");
                isCommonKeyboard = true;
                Log.println(Log.INFO, "XX", "XX-Show numercic keyboard from normal");
                // If nothing was saved, the settings layout is loaded with refresh false, and the
                // existing view gets it on the next line.
                if(this.keyboardOldState != null) { // restaure le précédent
                    this.keyboard = this.keyboardOldState;
                } else { // à défaut, recharge le clavier principal selon pref
                    ReloadKeyboardFromSettings(false); // charge mais ne l'affiche pas
                }
                doubleLinedKV.setKeyboard(this.keyboard);
                break;
            // affiche le clavier numérique
            case -102:
                isCommonKeyboard = false;
                // The current layout is saved so that -103 can return to it rather than reloading
                // from settings.
                this.keyboardOldState = this.keyboard;
                this.keyboard = new Keyboard(this, R.xml.numeric_keyboard);
                doubleLinedKV.setKeyboard(this.keyboard);
                break;
            // après insertion d'un point final, d'une interrogation ou d'une excl. ajoute un espace et passe en maj.
            case '.':
            case '!':
            case '?':
                ic.commitText(Character.toString((char) primaryCode), 1); // Insert Character
                // isCommonKeyboard stops the automatic space and capital on the numeric and other
                // non-base layouts.
                if(prefSpaceAfterSym && isCommonKeyboard) {
                    ic.commitText(" ", 1); // Insert space
                }
                if(prefUppercaseAfterPhrase && isCommonKeyboard) { // passe en majuscule
                    caps = "on";
                    keyboard.setShifted(true);
                    CapsMode = caps;
                    doubleLinedKV.setTag(CapsMode); // trigger visual update
                    doubleLinedKV.invalidateAllKeys();
                }
                break;
            // après insertion d'une virgule, ajoute un espace
            case ',':
                ic.commitText(Character.toString((char) primaryCode), 1); // Insert Character
                if(prefSpaceAfterSym && isCommonKeyboard) {
                    ic.commitText(" ", 1); // Insert space
                }
                break;
            default:
                char code = (char)primaryCode;
                try {
                    if (Character.isLetter(code) && (this.caps == "on" || this.caps == "lock")) {
                        code = Character.toUpperCase(code);
                    }
                    ic.commitText(String.valueOf(code), 1);
                    // les prochaines lettres sont minuscules
                    if(this.caps == "on" && primaryCode != Keyboard.KEYCODE_SHIFT) {
                        this.caps = "off";
                        this.keyboard.setShifted(false);
                        CapsMode = caps; // copie l'état caps dans une variable static globale pour autres classes
                        doubleLinedKV.setTag(CapsMode); // trigger visual update
                        doubleLinedKV.invalidateAllKeys();
                    }
                } catch (Exception ex) {
                    Log.println(Log.INFO, "XX", "XX-Exception during default commitText upperCase");
                }
                break;
        } // switch
    }

    /**
     * The result length is the sum of the inputs, e.g. {a,b} and {c} give {a,b,c}. No arguments
     * give an empty array.
     */
    private char[] charArraysConcat(char[]... arrays) {
        // fusionne un échantillon d'array de chars
        int maximumLength = 0;
        for(char[] array : arrays) {
            maximumLength += array.length;
        }
        char[] newArray = new char[maximumLength];
        int current = 0;
        for(char[] array: arrays) {
            System.arraycopy(array, 0, newArray, current, array.length);
            current += array.length;
        }
        return newArray;
    }

    @Override public void swipeDown() { }

    @Override public void onText(CharSequence text) { }

    @Override public void swipeLeft() { }

    @Override public void swipeRight() { }

    @Override
    public void swipeUp() { }

    @Override public void onPress(int primaryCode) {
        // Preview is turned off on every press and release, so key popups never appear even if the
        // layout enables them.
        doubleLinedKV.setPreviewEnabled(false);
        doubleLinedKV.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    @Override public void onRelease(int primaryCode) {
        doubleLinedKV.setPreviewEnabled(false);
    }

    private Boolean isSentenceSeparator(char code) {
        // '.', '?' et '!' sont des séparateurs de phrase
        return ".?!".indexOf(code) > -1;
    }
}
