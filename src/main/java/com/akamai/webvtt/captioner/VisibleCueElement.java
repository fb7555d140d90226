/*
 * Pairs a cue with its parsed text and with layout values and a view that are set after
 * construction. Position and size start at 0 and the view at null until their setters run.
 */
package com.akamai.webvtt.captioner;

import com.akamai.webvtt.parser.WebVttCue;

import java.util.Collections;
import java.util.List;

/** A cue on screen: its text, its place and size in the viewport, and the view that shows it. */
public class VisibleCueElement {
    private final WebVttCue mCue;
    private final List<CueTextElement> mTextElements;
    private int mXPos;
    private int mYPos;
    private int mWidth;
    private int mHeight;
    /**
     * Null until setTextView is called.
     */
    private CCTextView mTextView;

    public VisibleCueElement(WebVttCue cue) {
        mCue = cue;
        // The whole payload becomes one text element in a fixed one-element list that can't be
        // changed.
        mTextElements = Collections.singletonList(new CueTextElement(cue.getText()));
    }

    public WebVttCue getCue() {
        return mCue;
    }

    public List<CueTextElement> getTextElements() {
        return mTextElements;
    }

    public int getXPos() {
        return mXPos;
    }

    public void setXPos(int xPos) {
        mXPos = xPos;
    }

    public int getYPos() {
        return mYPos;
    }

    public void setYPos(int yPos) {
        mYPos = yPos;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public CCTextView getTextView() {
        return mTextView;
    }

    public void setTextView(CCTextView textView) {
        mTextView = textView;
    }
}
