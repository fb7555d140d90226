/*
 * Four public, mutable insets, each 0 when created.
 */
package com.akamai.webvtt.captioner.ui;

/** Padding around a caption's text, in pixels. */
public class TextPadding {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
