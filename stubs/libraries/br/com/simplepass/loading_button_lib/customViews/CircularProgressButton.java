// Stand-in for the loading-button library (br.com.simplepass.loading_button_lib), which no
// registry here serves: a plain button with a busy state, a done state and a revert.
package br.com.simplepass.loading_button_lib.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import br.com.simplepass.loading_button_lib.interfaces.OnAnimationEndListener;

public class CircularProgressButton extends AppCompatButton {
    private CharSequence idleText;

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Busy state: the button is disabled and shows an ellipsis until reverted or done. */
    public void startAnimation() {
        if (idleText == null) idleText = getText();
        setEnabled(false);
        setText("…");
    }

    /** Back to the idle button; the listener runs once it is a button again. */
    public void revertAnimation(OnAnimationEndListener listener) {
        if (idleText != null) setText(idleText);
        idleText = null;
        setEnabled(true);
        setCompoundDrawables(null, null, null, null);
        if (listener != null) listener.onAnimationEnd();
    }

    /** Done state: the fill colour and the done image in place of the text. */
    public void doneLoadingAnimation(int fillColor, Bitmap bitmap) {
        setBackgroundColor(fillColor);
        setText("");
        BitmapDrawable done = new BitmapDrawable(getResources(), bitmap);
        done.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        setCompoundDrawables(done, null, null, null);
    }
}
