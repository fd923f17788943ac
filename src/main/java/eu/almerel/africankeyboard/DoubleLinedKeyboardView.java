/*
 * Draws a custom keyboard view in which each key can show a main label with a smaller line of
 * popup characters above it, and handles long presses on keys. onDraw uses the first key's height
 * as the scale for every text size and offset. It scans all keys once to decide whether labels
 * must sit lower to make room for popup lines, then draws each key's bottom border, label, tinted
 * icon, popup hint and special decorations. Upper-casing and some decorations depend on static
 * state read from AfricanKeyboard (CapsMode, isCommonKeyboard), and the shift colour depends on
 * the view's tag.
 */
package eu.almerel.africankeyboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.util.AttributeSet;

import java.util.List;

public class DoubleLinedKeyboardView extends KeyboardView {
    static final int KEYCODE_LANGUAGE_SWITCH = -101;
    static final int KEYCODE_OPTIONS = -100;

    private int[] codes;

    /**
     * Field initializers run after the KeyboardView super constructor returns, so getContext() is
     * already usable here; both fonts load once per view instance, customFont for labels and
     * popups and emojiFont for emoji glyphs.
     */
    Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/noto.ttf");
    Typeface emojiFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/NotoColorEmoji.ttf");

    public DoubleLinedKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors turn off the key preview bubble, so the view behaves the same
        // whichever constructor inflation uses.
        super.setPreviewEnabled(false);
    }

    public DoubleLinedKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setPreviewEnabled(false);
    }

    // Long-pressing space opens the settings; a single popup character is typed directly
    @Override
    protected boolean onLongPress(Keyboard.Key key){
        // There is no return after opening settings, so a space key still falls through to the
        // popup check and then to the default handling; FLAG_ACTIVITY_NEW_TASK is required when
        // the context is not an Activity.
        if (key.codes[0] == 32)
        {
            Intent intent = new Intent();
            intent.setClass(getContext(), KeyboardSettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }

        // With exactly one popup character, that character is sent as the key code with null key
        // codes, and returning true marks the long press as handled, so no popup keyboard opens.
        if (key.popupCharacters != null && key.popupCharacters.length() == 1)
        {
            getOnKeyboardActionListener().onKey(key.popupCharacters.charAt(0), null);
            return true;
        }

        // Keys with no popup characters or several of them get KeyboardView's default long-press
        // handling.
        return super.onLongPress(key);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The first key is the size reference for the whole layout, so the key list must not be
        // empty.
        List<Keyboard.Key> keys = getKeyboard().getKeys();

        String label;
        boolean containsPopup = false;
        
        boolean lowApi = Build.VERSION.SDK_INT < 21;

        // One key with popup characters is enough to move every label down to the lower baseline.
        for (Keyboard.Key key : keys) {
            if (key.popupCharacters != null && key.popupCharacters != "")
            {
                containsPopup = true;
            }
        }

        // Worked example for a key height of 100 px: label text 40, popup text 24, label baseline
        // 80 (60 when no key has popups), popup baseline 30.
        float lblSize = (float)(keys.get(0).height * 0.4);
        float popupSize = (float)(keys.get(0).height * 0.24);

        int lblVerPos = (int)(keys.get(0).height * 0.8);
        int lblVerPosNoPopup = (int)(keys.get(0).height * 0.6);
        int popupVerPos = (int)(keys.get(0).height * 0.3);

        // labels sit lower only when some key shows popup characters above them
        if (!containsPopup)
        {
            lblVerPos = lblVerPosNoPopup;
        }

        // The paints are rebuilt on every draw, so colour resources changed at runtime are picked
        // up on the next redraw.
        Paint paintLabel = new Paint();
        paintLabel.setTextAlign(Paint.Align.CENTER);
        paintLabel.setTypeface(customFont);
        paintLabel.setTextSize(lblSize);
        paintLabel.setColor(getResources().getColor(R.color.colorText));

        Paint paintPopup = new Paint();
        paintPopup.setTextAlign(Paint.Align.CENTER);
        paintPopup.setTypeface(customFont);
        paintPopup.setTextSize(popupSize);
        paintPopup.setColor(getResources().getColor(R.color.colorAccent));

        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.colorBorderDark));
        paint.setStyle(Paint.Style.STROKE);

        // The border is 3% of the key height, truncated to an int: 100 px gives 3 px, and heights
        // under 34 px give 0, which Android draws as a hairline.
        int lnHeight =(int) (keys.get(0).height * 0.03);
        for (Keyboard.Key key : keys) {
			paint.setStrokeWidth(lnHeight);
            // The line runs along the bottom edge of the key only, which separates the rows.
            canvas.drawLine(key.x, key.y + key.height, key.x + key.width, key.y + key.height, paint);
            
            // A null label is treated as empty, so icon-only keys draw no text.
            if (key.label != null)
            {
                label = key.label.toString();
            }
            else
            {
                label = "";
            }
            
            if (label != "")
            {
                // CapsMode "lock" and "on" both upper-case the label.
                if (AfricanKeyboard.CapsMode.equals("lock") || AfricanKeyboard.CapsMode.equals("on")) {
                    label = label.toUpperCase();
                }

                // The canvas is view-local, so key coordinates alone place the label.
                canvas.drawText(label, (key.x + (key.width / 2)),
                                       (key.y + lblVerPos),
                                       paintLabel);
            }

            Drawable icon = key.icon;
            if (icon != null) {
                // The icon is a square 60% of the key's shorter side, centred: a 120x100 key at
                // (0,0) gives size 60 and bounds left 30, top 20, right 90, bottom 80.
                int newWidth = (int)(Math.min(key.width, key.height)*0.6f);
                int left = key.x + key.width/2 - newWidth/2;
                int right = left + newWidth;
                int top = key.y + key.height/2 - newWidth/2;
                int bottom = top + newWidth;

                Rect bounds = new Rect(left, top, right, bottom);

                // A shift key is tinted with the accent colour only while the view's tag equals
                // "lock", so a tag must be set whenever a shift key has an icon.
                if (key.codes != null && key.codes[0] == Keyboard.KEYCODE_SHIFT && getTag().equals("lock")) {
                    icon.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                } else {
                    // The colour filter stays on the drawable, so both branches set it explicitly;
                    // otherwise an accent tint from a previous draw would persist.
                    icon.setColorFilter(getResources().getColor(R.color.colorText), PorterDuff.Mode.MULTIPLY);
                }

                icon.setBounds(bounds);
                icon.draw(canvas);
            }
            
            if (key.popupCharacters != null && key.popupCharacters.length() > 0)
            {
                // Popup characters follow the same caps rule as the label and are cut to four:
                // "abcdef" shows as "abcd".
                label = key.popupCharacters.toString();
                if (AfricanKeyboard.CapsMode == "lock" || AfricanKeyboard.CapsMode == "on") {
                    label = label.toUpperCase();
                }
                
                if (label.length() > 4)
                {
                    label = label.substring(0, 4);
                }
                
                canvas.drawText(label, key.x + key.width/2, key.y + popupVerPos,
                                       paintPopup);
            }

            if (key.label != null)
            {
                // On the common keyboard the "." key gets a "..." hint, and the comma key gets an
                // emoji hint in the emoji font at 40% of the key height.
                if (key.label.equals(".") && AfricanKeyboard.isCommonKeyboard)
                {
                    canvas.drawText("...", key.x + key.width/2, key.y + popupVerPos,
                            paintPopup);
                }
                else if (key.codes != null && key.codes[0] == ',' && AfricanKeyboard.isCommonKeyboard)
                {
                    int keysHeight = keys.get(0).height;

                    float textSizeEmoji = (float)(keys.get(0).height * 0.35);
                    Paint paintEmoji = new Paint();
                    paintEmoji.setTextAlign(Paint.Align.CENTER);
                    paintEmoji.setTypeface(emojiFont);
                    paintEmoji.setTextSize(textSizeEmoji);
                    paintEmoji.setColor(getResources().getColor(R.color.colorAccent));
                    // Character.toChars builds the surrogate pair needed for a code point above
                    // 65535.
                    canvas.drawText( new String(Character.toChars(128578)), key.x + key.width/2, key.y + (int)(keysHeight*0.4), paintEmoji);
                }
                
            }

            // highlight the space bar and label it with the options hint
            if (key.codes != null && key.codes[0] == 32 && AfricanKeyboard.isCommonKeyboard) 
            {
                // Copying paintPopup keeps its text settings while the colour change stays off the
                // shared popup paint.
                Paint paintSpaceLogo = new Paint(paintPopup);
                paintSpaceLogo.setColor(getResources().getColor(R.color.colorSpaceBard));
                
                // The rounded rectangle covers the middle half of the key vertically: for height
                // 100 at y 0 it spans 25 to 75, and the text baseline below lands at 30 + 25 = 55.
                canvas.drawRoundRect(
                    new RectF(key.x, key.y + key.height*0.25f, key.x + key.width, key.y + key.height - key.height*0.25f),
                    15, 15, paintSpaceLogo
                );

                
                label = getResources().getString(R.string.options);
                Paint paintSpaceLogoText = new Paint(paintPopup);
                canvas.drawText(label, key.x + key.width/2, key.y + popupVerPos + (key.height*0.25f), paintSpaceLogoText);
            }
            else if (key.codes != null && key.codes[0] >= 8496 && key.codes[0] <= 129535) 
            {
                Paint paintEmoji = new Paint();
                paintEmoji.setTextAlign(Paint.Align.CENTER);
                paintEmoji.setTypeface(emojiFont);
                paintEmoji.setTextSize((float)(keys.get(0).height*0.35));
                paintEmoji.setColor(Color.WHITE);
                
                char[] emojiChar = Character.toChars(key.codes[0]);
                
                canvas.drawText(new String(emojiChar), key.x + key.width/2, key.y + lblVerPos, paintEmoji);
            }
            else if (key.codes != null && key.codes[0] >= 768 && key.codes[0] <= 879) 
            {
                Paint paintCombined = new Paint();
                paintCombined.setTextAlign(Paint.Align.CENTER);
                // On API 21 and above no typeface is set, so the paint uses the default.
                if (lowApi) 
                {
                    paintCombined.setTypeface(customFont);
                }
                paintCombined.setTextSize((float)(keys.get(0).height*0.45));
                paintCombined.setColor(getResources().getColor(R.color.colorText));
                
                if (lowApi)
                {
                    String strPrev = "";
                    for (int i = 0; i < key.codes.length; i++)
                    {
                        strPrev += " " + (char)(key.codes[i]);
                    }
                    
                    canvas.drawText(strPrev, key.x + key.width/2, key.y + lblVerPos, paintCombined);
                }
                else
                {
                    String strPrev = "";
                    for (int i = 0; i < key.codes.length; i++)
                    {
                        strPrev += "\u25cc" + (char)(key.codes[i]);
                    }
                    
                    canvas.drawText(strPrev, key.x + key.width/2, key.y + lblVerPos, paintCombined);
                }
            }

        }
    }
}
