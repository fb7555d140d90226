/*
 * A TextView that can reveal its text one character at a time on the main thread, whichever thread
 * starts it.
 */
package com.akamai.webvtt.captioner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/** A caption's text view, which can type its text out (paint-on). */
public class CCTextView extends TextView {
    private static final long TYPEWRITER_DELAY_MS = 50;

    /**
     * Bound to the main looper, so every setText from the typing runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CharSequence mTypewriterText;
    private int mTypedLength;

    private final Runnable mTypeNext = new Runnable() {
        @Override
        public void run() {
            // Each tick shows one more character and schedules the next. "Hi" shows "H" at 50 ms
            // and "Hi" at 100 ms, and the tick at 150 ms stops the chain.
            if (mTypedLength < mTypewriterText.length()) {
                setText(mTypewriterText.subSequence(0, ++mTypedLength));
                mHandler.postDelayed(this, TYPEWRITER_DELAY_MS);
            }
        }
    };

    public CCTextView(Context context) {
        super(context);
    }

    /** Types the text out one character at a time on the UI thread; null stops any typing. */
    public void setTypewriterText(CharSequence text) {
        // Removing the pending tick first keeps earlier typing from going on with the new text.
        mHandler.removeCallbacks(mTypeNext);
        mTypewriterText = text;
        mTypedLength = 0;
        // Null stops the typing and leaves whatever text is already shown.
        if (text != null) {
            setText("");
            mHandler.postDelayed(mTypeNext, TYPEWRITER_DELAY_MS);
        }
    }
}
