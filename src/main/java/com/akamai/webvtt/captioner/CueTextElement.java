/*
 * Splits a WebVTT cue payload into plain text and HTML in one pass. Text between tags is
 * unescaped, then appended to the text and HTML-escaped into the HTML. Each tag is reduced to its
 * name and kept only when it is b, i or u.
 */
package com.akamai.webvtt.captioner;

import android.text.TextUtils;

/**
 * A cue's text. Of its tags only b, i and u are kept, as HTML; voice, class and other spans keep
 * their text only.
 */
public class CueTextElement {
    /** WebVTT escapes and their characters; &amp; comes last so that "&amp;lt;" reads "&lt;". */
    private static final String[] ESCAPES = {"&lt;", "<", "&gt;", ">", "&nbsp;", "\u00A0", "&lrm;", "\u200E",
            "&rlm;", "\u200F", "&amp;", "&"};

    private final StringBuilder mText = new StringBuilder();
    private final StringBuilder mHtml = new StringBuilder();

    public CueTextElement(String cuePayload) {
        int i = 0;
        while (i < cuePayload.length()) {
            int tagStart = cuePayload.indexOf('<', i);
            // A '<' with no later '>' ends the scan, and the rest, '<' included, is plain text:
            // "a<b" reads "a<b".
            int tagEnd = tagStart < 0 ? -1 : cuePayload.indexOf('>', tagStart);
            appendText(cuePayload.substring(i, tagEnd < 0 ? cuePayload.length() : tagStart));
            if (tagEnd < 0) {
                break;
            }
            // The name runs to the first dot or whitespace: "<c.yellow>" gives c, which is
            // dropped, and "<b.loud>" gives b, kept as "<b>". Timestamp tags are dropped the same
            // way.
            String tagName = cuePayload.substring(tagStart + 1, tagEnd).split("[.\\s]", 2)[0];
            // The slash is kept, so closing tags come out as "</b>", "</i>" and "</u>".
            if (tagName.matches("/?[biu]")) {
                mHtml.append('<').append(tagName).append('>');
            }
            i = tagEnd + 1;
        }
    }

    private void appendText(String escapedText) {
        String text = escapedText;
        for (int e = 0; e < ESCAPES.length; e += 2) {
            text = text.replace(ESCAPES[e], ESCAPES[e + 1]);
        }
        mText.append(text);
        // Text is unescaped first and escaped again here, so "&lt;" in the payload is "<" in the
        // text and "&lt;" in the HTML.
        mHtml.append(TextUtils.htmlEncode(text).replace("\n", "<br>"));
    }

    public String getText() {
        return mText.toString();
    }

    /** The text for Html.fromHtml: escaped, with b, i and u kept and line breaks as br. */
    public String toHtml() {
        return mHtml.toString();
    }
}
