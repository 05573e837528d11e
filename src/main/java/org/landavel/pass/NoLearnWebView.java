/*
 * A Capacitor web view whose input connections ask the keyboard not to learn from typed text,
 * adding the no-personalized-learning flag after the superclass fills in the editor options.
 */
package org.landavel.pass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.getcapacitor.CapacitorWebView;

public class NoLearnWebView extends CapacitorWebView {
    public NoLearnWebView(Context context, AttributeSet attrs) { super(context, attrs); }
    @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        return ic;
    }
}
