/*
 * Draws captions as Android views over a video player view, turning player events into on-screen
 * text. Each player callback is posted to mCommandsHandler. On position updates it looks up the
 * visible WebVTT cues in the Captioner, skips the redraw when the first cue's start time is
 * unchanged, and otherwise rebuilds the views in showVisibleElements: it measures each cue with a
 * StaticLayout, places it from its cue settings, sorts the cues and pushes them apart so they
 * don't overlap, then adds one LinearLayout per cue. A text view's first size change moves
 * bottom-anchored text into place and posts to a second handler, which adds the background
 * rectangle and gives the text its colors. showCaptionText and showAnimatedCaptionText draw text
 * supplied by the caller, and a delayed message can remove it. The drawing methods read the player
 * view's size and location, so setVideoPlayerView must run before them.
 */
package com.akamai.captioning;

import android.content.Context;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.akamai.media.IPlayerEventsListener;
import com.akamai.media.VideoPlayerView;
import com.akamai.media.VideoPlayerViewNativeBasic;
import com.akamai.media.VideoPlayerViewSoftware;
import com.akamai.webvtt.captioner.CCTextView;
import com.akamai.webvtt.captioner.Captioner;
import com.akamai.webvtt.captioner.CueTextElement;
import com.akamai.webvtt.captioner.ExtXSubtitlesMedia;
import com.akamai.webvtt.captioner.VisibleCueElement;
import com.akamai.webvtt.captioner.ui.TextPadding;
import com.akamai.webvtt.captioner.ui.UiUtils;
import com.akamai.webvtt.parser.WebVttCueSettings;
import com.akamai.webvtt.parser.WebVttLinePosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements the player listener so that setVideoPlayerView can register this layout. Captions are
 * child views of this layout, and updateLayoutDimensions stretches it so that its right and bottom
 * edges line up with the video's.
 */
public class CaptionComponent extends RelativeLayout implements IPlayerEventsListener {
    public static final String VERSION = "2.0.0b5";

    /**
     * The show methods send this code with a delay when given a display time. Each new show or
     * clear call cancels any pending one, so only the most recent caption's timer can clear the
     * layout.
     */
    private static final int WEBVTT_EVENT_END_OF_CAPTION = 500;

    public static final int CAPTION_POSITION_LEFT = 1;
    public static final int CAPTION_POSITION_RIGHT = 2;
    public static final int CAPTION_POSITION_TOP = 3;
    public static final int CAPTION_POSITION_BOTTOM = 4;

    public static final int CAPTION_TEXT_NORMAL_STYLE = 1;
    public static final int CAPTIONS_TEXT_DROP_SHADOW_STYLE = 2;
    public static final int CAPTION_TEXT_OUTLINE_STYLE = 3;
    public static final int CAPTION_TEXT_EMBOSS_STYLE = 4;
    public static final int CAPTION_TEXT_BEVEL_STYLE = 5;

    public static final int CAPTION_ANIMATION_POP_ON = 0;
    public static final int CAPTION_ANIMATION_PAINT_ON = 1;

    public static final int CAPTION_FORMAT_AUTO = 0;
    public static final int CAPTION_FORMAT_WEBVTT = 1;
    public static final int CAPTION_FORMAT_CEA608 = 2;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this component, so
     * player callbacks are handled and touch the views on that thread. Codes without a case are
     * ignored.
     */
    private Handler mCommandsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // position update
                    if (mVideoPlayerView != null) {
                        long position = 0;
                        if (!mVideoPlayerView.isLive()) {
                            position = mVideoPlayerView.getTimePositionMS();
                        } else {
                            // For live streams the position comes from the DVR position, scaled by
                            // 1000 to match the millisecond cue start times that setPosition
                            // compares against.
                            position = ((long)mVideoPlayerView.getPositionInDVR()) * 1000;
                        }
                        setPosition(position);
                        if (mVideoPlayerView.isLive()) {
                            // The same position value is applied again 333 ms and 666 ms later.
                            // setPosition returns early while the first visible cue's start equals
                            // the last one drawn, so these repeats redraw only if
                            // getTextForPosition by then returns a different first cue or none.
                            delayedSetPosition(position, 333);
                            delayedSetPosition(position, 666);
                        }
                    } else
                        Log.e("CCPlugin.CaptionComponent", "PLAYER_EVENT_TYPE_POSITION_UPDATE: mVideoPlayerView is null");
                    break;

                // Stops the captioner; with no break, it then also rebuilds the visible elements,
                // as cases 11 and 12 do.
                case 1:
                    if(mCaptioner != null) {
                        mCaptioner.stop();
                    }

                case 11:
                case 12:
                    Log.d("CCPlugin.CaptionComponent", "Size event change received");
                    // Rebuilds the views from the cue list kept by the last setPosition, using the
                    // current layout size and video location.
                    showVisibleElements();
                    break;

                case 8: // loading

                    // A non-empty external VTT URL means loadExternalVTTResource already gave the
                    // captioner its track, so the stream's playlist is not read.
                    if (mExternalVTTResource != null && mExternalVTTResource.length() > 0) {
                        // captions already come from loadExternalVTTResource
                        break;
                    }

                    // The basic native player view is skipped. For any other player view, the
                    // stream URL is parsed in the background by AsyncLoader.
                    if (mVideoPlayerView != null && !(mVideoPlayerView instanceof VideoPlayerViewNativeBasic)) {
                        // use the stream's own playlist unless an external m3u8 was provided
                        if (mExternalUrlResource == null || mExternalUrlResource.length() == 0) {
                            loadUrl(mVideoPlayerView.getStreamUrl());
                        } // else mExternalUrlResource already processed in loadExternalM3u8Resource

                    } else
                        Log.i("CCPlugin.CaptionComponent", "PLAYER_EVENT_TYPE_LOADING: mVideoPlayerView is null OR in Native basic mode");
                    break;

                case 10:
                    if(mVideoPlayerView != null) {
                        // Clearing first resets mLastMilliseconds to -1, so the setPosition call
                        // below redraws even when the same cue is still current. Unlike case 0,
                        // there are no delayed repeats here.
                        clearCaptionText();
                        long position = 0;
                        if (!mVideoPlayerView.isLive()) {
                            position = mVideoPlayerView.getTimePositionMS();
                        } else {
                            position = ((long)mVideoPlayerView.getPositionInDVR()) * 1000;
                        }
                        setPosition(position);
                    }
                    break;

                case WEBVTT_EVENT_END_OF_CAPTION:
                    // Fired by the delayed message from a show call. It removes every child view,
                    // including caption layouts and background rectangles.
                    removeAllViews();
                    break;

                default:
            }
        }
    };

    /**
     * Start time, in milliseconds, of the first visible cue that was last drawn, or -1 when
     * nothing is drawn. setPosition compares against it to decide whether to rebuild.
     */
    private long mLastMilliseconds = -1;

    /**
     * Parses a playlist off the UI thread: processMainList runs in doInBackground. Language
     * selection waits for onPostExecute, which runs on the UI thread after the parse, so
     * selectDefaultLanguage sees the parsed tracks. The returned 0 carries no meaning.
     */
    private class AsyncLoader extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            String url = params[0];
            boolean result = mCaptioner.processMainList(url);
            if(!result) {
                Log.d("CCPlugin.CaptionComponent", "No captions found in: " + url);
            }
            return 0;
        }
        @Override
        protected void onPostExecute(Integer res) {
            if(mCaptioner != null) {
                mCaptioner.selectDefaultLanguage();
            }
            super.onPostExecute(res);
        }
    }

    /**
     * Pixel gap used throughout the layout math. It is subtracted from the viewport width, added
     * between the text and the video edges, and split in half around each background rectangle.
     */
    final int MARGIN = 10;

    /**
     * Runs after a WebVTT text view gets its size. It adds a mTextWindowColor rectangle behind the
     * text, in place of the one added at an earlier size, then gives the text its real colors.
     */
    public Handler mCommandsHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            FrameLayout windowRectangle;
            CCTextView textView = (CCTextView) msg.obj;
            RelativeLayout.LayoutParams layoutParams;
            // The top of the LinearLayout that holds the text, as onSizeChanged has left it.
            int textTop = ((RelativeLayout.LayoutParams) ((View) textView.getParent()).getLayoutParams()).topMargin;

            // The tag holds the rectangle added at this view's previous size. Removing it before
            // adding the new one keeps one rectangle per text view even when onSizeChanged fires
            // several times.
            removeView((View) textView.getTag());
            windowRectangle = new FrameLayout(getContext());
            textView.setTag(windowRectangle);
            layoutParams = new RelativeLayout.LayoutParams(CaptionComponent.this.getLayoutParams());
            // The rectangle is MARGIN taller than the text and starts MARGIN/2 above it. A
            // 40-pixel text therefore gets a 50-pixel rectangle with 5 pixels above and 5 below.
            layoutParams.height = textView.getHeight() + MARGIN;
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;

            if (CAPTION_POSITION_TOP==mPosition) {
                // With the text at 110, this gives 110 - 5 = 105.
                layoutParams.topMargin = textTop - MARGIN/2;
                layoutParams.leftMargin = MARGIN/2;
                layoutParams.rightMargin = MARGIN/2;
            } else {
                // With the text at 590, ending MARGIN above a video bottom of 640, the top is
                // 590 - 5 = 585.
                layoutParams.topMargin = textTop - MARGIN/2;
                layoutParams.leftMargin = MARGIN/2;
                layoutParams.rightMargin = MARGIN/2;
            }

            // Any exception from the parent casts or from addView is swallowed, so the colors
            // below are still applied.
            try {
                windowRectangle.setLayoutParams(layoutParams);
                windowRectangle.setBackgroundColor(mTextWindowColor);
                CaptionComponent captionComponent = (CaptionComponent) textView.getParent().getParent();
                captionComponent.addView(windowRectangle);
                LinearLayout textLayout = (LinearLayout) textView.getParent();
                // The rectangle was added after the text's LinearLayout, so the LinearLayout is
                // brought to the front to stay above it.
                textLayout.bringToFront();
            }catch (Exception ex) { }

            // createTextView made the text and its background transparent. They take their real
            // colors only here, after sizing and repositioning, so the text stays invisible at its
            // first, unplaced spot.
            textView.setTextColor(mTextColor);
            textView.setBackgroundColor(mTextBackgroundColor);
        }
    };

    /**
     * Adds a background rectangle for the 608 line views built by showAnimatedCaptionText; their
     * onSizeChanged posts each view here. The rectangle's top comes from the view's own top inside
     * its LinearLayout rather than from the layout's margin.
     */
    public Handler mCommandsHandler608 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            FrameLayout windowRectangle;
            CCTextView textView = (CCTextView) msg.obj;
            RelativeLayout.LayoutParams layoutParams;

            // getTop is the view's offset inside its parent LinearLayout, which comes from the
            // margins showAnimatedCaptionText gave that line.
            int topPos = textView.getTop();

            windowRectangle = new FrameLayout(CaptionComponent.this.getContext());
            layoutParams = new RelativeLayout.LayoutParams(CaptionComponent.this.getLayoutParams());
            layoutParams.height = textView.getHeight() + MARGIN;
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;

            if (CAPTION_POSITION_TOP==mPosition) {
                layoutParams.topMargin = topPos - MARGIN/2;
                layoutParams.leftMargin = MARGIN/2;
                layoutParams.rightMargin = MARGIN/2;
            } else {
                layoutParams.topMargin = topPos - MARGIN/2;
                layoutParams.leftMargin = MARGIN/2;
                layoutParams.rightMargin = MARGIN/2;
            }

            try {
                windowRectangle.setLayoutParams(layoutParams);
                windowRectangle.setBackgroundColor(mTextWindowColor);
                CaptionComponent captionComponent = (CaptionComponent) textView.getParent().getParent();
                captionComponent.addView(windowRectangle);
                LinearLayout textLayout = (LinearLayout) textView.getParent();
                textLayout.bringToFront();
            }catch (Exception ex) {}

            textView.setTextColor(mTextColor);
            textView.setBackgroundColor(mTextBackgroundColor);
        }
    };

    /**
     * A non-empty value in either field makes the loading event skip the stream's own playlist,
     * because the external source was already handed to the captioner.
     */
    private String mExternalUrlResource = "";
    private String mExternalVTTResource = "";

    private VideoPlayerView mVideoPlayerView;

    /**
     * Holds the parsed caption tracks and maps a playback position to the cues visible at that
     * time.
     */
    private Captioner mCaptioner = new Captioner();
    private boolean mAutomaticLineBreak = false;

    /**
     * Style fields read whenever views are built. setTextColor, setTypeface and setTextSize also
     * push their value onto existing views; the other setters only store the value.
     */
    private float mTextSize = 14;
    private int mTextColor = Color.WHITE;
    private Typeface mTypeface = Typeface.SERIF;
    private int mTextBackgroundColor = Color.BLACK;
    /**
     * Color.alpha(0) evaluates to 0, a fully transparent color, so by default the window
     * rectangles are invisible.
     */
    private int mTextWindowColor = Color.alpha(0);
    private boolean mIsEnabled = true;

    /**
     * Cue list from the last lookup in setPosition. showVisibleElements reuses it whenever size,
     * screen position, style or animation mode changes.
     */
    private ArrayList<VisibleCueElement> mVisibleCueElements = null;
    private int mPosition = CAPTION_POSITION_BOTTOM;
    private int mTextStyle = CAPTION_TEXT_NORMAL_STYLE;
    private int mAnimationMode = CAPTION_ANIMATION_POP_ON;
    private TextPadding mTextPadding = null;
    /**
     * setPosition looks up cues only for AUTO and WEBVTT. With CEA608, position updates draw
     * nothing and captions come only through the show methods.
     */
    private int mCaptionFormat = CAPTION_FORMAT_AUTO;

    private final String TAG = "CCPlugin.CaptionComponent";

    public CaptionComponent(Context context) {
        this(context, null);
    }

    public CaptionComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This and the next three accessors forward to the captioner. The fallbacks (an empty list,
     * null or -1) apply only when no captioner exists.
     */
    public ArrayList<String> getAvailableLanguages() {
        if(mCaptioner != null) {
            return mCaptioner.getLanguages();
        } else {
            return new ArrayList<>();
        }
    }

    public void switchToLanguage(String language) {
        if(mCaptioner != null) {
            mCaptioner.selectLanguage(language);
            Log.d("CCPlugin.CaptionComponent", "Switching to " + language);
        }
    }

    public String getCurrentLanguage() {
        String res = null;
        if(mCaptioner != null) {
            res = mCaptioner.getCurrentLanguage();
        }
        return res;
    }

    public int getIndexByLanguage(String languageId) {
        int res = -1;
        if(mCaptioner != null) {
            res = mCaptioner.getIndexByLanguage(languageId);
        }
        return res;
    }

    /**
     * Only toggles visibility: GONE hides the layout and every caption in it, while setPosition
     * still looks up and rebuilds cues.
     */
    public void enableCaptioning(boolean enable) {
        mIsEnabled = enable;
        if (!mIsEnabled) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }



    public int getCaptionFormat() {
        return mCaptionFormat;
    }

    public void setCaptionFormat(int format) {
        mCaptionFormat = format;
    }

    public void setTextColor(int color) {
        mTextColor = color;
        // Each caption child is expected to be a LinearLayout whose first child is a CCTextView.
        // Background rectangles are FrameLayouts, so casting them throws a ClassCastException,
        // which is logged and skipped. In a 608 layout only the first line's view is updated.
        for (int i=0; i<this.getChildCount(); i++) {
            try {
                CCTextView view = (CCTextView)((LinearLayout)this.getChildAt(i)).getChildAt(0);
                view.setTextColor(mTextColor);
            } catch (ClassCastException ex) {
                Log.e(TAG, ex.getMessage());
            } catch (IndexOutOfBoundsException ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
    }

    public void setTypeface(Typeface tf) {
        mTypeface = tf;
        // Same child walk as setTextColor, applying the typeface.
        for (int i=0; i<this.getChildCount(); i++) {
            try {
                CCTextView view = (CCTextView)((LinearLayout)this.getChildAt(i)).getChildAt(0);
                view.setTypeface(tf);
            } catch (ClassCastException ex) {
                Log.e(TAG, ex.getMessage());
            } catch (IndexOutOfBoundsException ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
    }

    public void setTextSize(float size) {
        mTextSize = size;
        // Same child walk as setTextColor. The size is also read by createTextView, so it reaches
        // later cues too.
        for (int i=0; i<this.getChildCount(); i++) {
            try {
                CCTextView view = (CCTextView)((LinearLayout)this.getChildAt(i)).getChildAt(0);
                view.setTextSize(mTextSize);
            } catch (ClassCastException ex) {
                Log.e(TAG, ex.getMessage());
            } catch (IndexOutOfBoundsException ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Read by createTextView: when false, WebVTT views scroll horizontally instead of wrapping.
     * measure still wraps at the width it is given.
     */
    public void setAutomaticLineBreak(boolean value) {
        mAutomaticLineBreak = value;
    }

    /**
     * Rebuilds the WebVTT cue views right away. Text drawn by the show methods keeps its place
     * until it is shown again.
     */
    public void setScreenPosition(int captionPosition) {
        mPosition = captionPosition;
        showVisibleElements();
    }

    public void setTextBackgroundColor(int color) {
        // Stored only; the size-change handlers apply it the next time a text view is sized.
        mTextBackgroundColor = color;
    }

    public void setTextWindowColor(int color) {
        mTextWindowColor = color;
    }

    public void setCaptionTextStyle(int style)
    {
        // Rebuilding the cue views makes ApplyTextStyle run again with the new style.
        mTextStyle = style;
        showVisibleElements();
    }

    public void setCaptionAnimationMode(int mode) {
        // Read by createTextView, so the rebuild switches the WebVTT cues between typewriter and
        // whole-text display.
        mAnimationMode = mode;
        showVisibleElements();
    }

    public int getCaptionAnimationMode() {
        return mAnimationMode;
    }

    public void setVideoPlayerView(VideoPlayerView videoPlayerView) {
        // Sizing the layout needs the player's on-screen location. Registering this object as the
        // listener routes every later player event through onPlayerEvent.
        mVideoPlayerView = videoPlayerView;
        if(mVideoPlayerView != null) {
            updateLayoutDimensions();
            mVideoPlayerView.setEventsListener(this);
        }
    }

    public boolean onPlayerEvent(int iInEventType) {
        // Only posts the event code; all the work runs in mCommandsHandler on the handler's
        // thread.
        mCommandsHandler.sendEmptyMessage(iInEventType);
        return true;
    }

    /**
     * Sleeps for the given delay on an AsyncTask background thread, then calls setPosition from
     * onPostExecute on the UI thread. If interrupted, the sleep ends early but the position is
     * still applied.
     */
    private void delayedSetPosition(long position, long delay) {
        new AsyncTask<Long, Void, Long>() {
            @Override
            protected Long doInBackground(Long... params) {
                try {
                    Thread.sleep(params[1]);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return params[0];
            }

            @Override
            protected void onPostExecute(Long result) {
                setPosition(result);
            }
        }.execute(position, delay);
    }
    public boolean onPlayerExtendedEvent(int iInEventType, int iArg1, int iArg2) {
        // The two integer arguments are dropped; the event is handled exactly as in onPlayerEvent.
        mCommandsHandler.sendEmptyMessage(iInEventType);
        return true;
    }

    /**
     * Sizes this layout so that it ends exactly at the video's right and bottom edges. For
     * example, with the video at screen x 100, this layout at x 40 and a video 800 wide, the width
     * is 100 - 40 + 800 = 860. Any exception, such as missing layout params, is logged and leaves
     * the size as it was.
     */
    private void updateLayoutDimensions() {
        try {
            ViewGroup.LayoutParams lp = getLayoutParams();
            int[] iVideoViewLocation = mVideoPlayerView.getLocationOnScreen();
            int[] iCurrentLayoutLocation = new int[2];
            getLocationOnScreen(iCurrentLayoutLocation);
            lp.width = iVideoViewLocation[0] - iCurrentLayoutLocation[0] + ((View)mVideoPlayerView).getWidth();
            lp.height = iVideoViewLocation[1] - iCurrentLayoutLocation[1] + ((View)mVideoPlayerView).getHeight();
            setLayoutParams(lp);
        } catch (Exception ex) {
            Log.e(TAG,"updateLayoutDimensions exception: " + ex.getMessage());
        }
    }

    public void loadExternalM3u8Resource(String url) {
        // The URL is stored first so that a later loading event does not replace this list with
        // the stream's own playlist.
        mExternalUrlResource = url;
        loadUrl(url);
    }

    public void loadExternalVTTResource(String languageName, String languageIdentifier, String url) {
        // Builds a single subtitle entry from the given name, language and URL and hands it to the
        // captioner. Storing the URL turns the loading event into a no-op.
        mExternalVTTResource = url;
        ExtXSubtitlesMedia captionItem = new ExtXSubtitlesMedia();
        captionItem.setName(languageName);
        captionItem.setLanguage(languageIdentifier);
        captionItem.setUri(mExternalVTTResource);
        mCaptioner.loadVTTUrl(captionItem);
    }

    private void loadUrl(String url) {
        new AsyncLoader().execute(url);
    }

    private void setPosition(long position) {
        // Cues are looked up only for the WebVTT formats. The early returns below avoid rebuilding
        // views on every position tick.
        if (mCaptionFormat == CAPTION_FORMAT_AUTO || mCaptionFormat == CAPTION_FORMAT_WEBVTT) {
            mVisibleCueElements = mCaptioner.getTextForPosition(position);
            if (mVisibleCueElements != null && mVisibleCueElements.size() > 0 ) {
                // If the first visible cue starts at the millisecond already drawn (for example,
                // 5000 and 5000), nothing is rebuilt. Repeated updates inside one cue then cost
                // only the lookup.
                if (mLastMilliseconds == mVisibleCueElements.get(0).getCue().getCueTimings().getStartTime().getMilliseconds()) {
                    return;
                } else {
                    Log.d(TAG, "Setting: " + mVisibleCueElements.get(0).getCue().getCueTimings().getStartTime().getMilliseconds());
                    mLastMilliseconds = mVisibleCueElements.get(0).getCue().getCueTimings().getStartTime().getMilliseconds();
                }
            } else {
                // With no visible cues, the method returns if nothing is drawn. Otherwise it
                // resets to -1 and removes the views; showVisibleElements then stops at its
                // empty-list check, so nothing new is drawn.
                if (mLastMilliseconds == -1) {
                    return;
                } else {
                    mLastMilliseconds = -1;
                    removeAllViews();
                }
            }

            showVisibleElements();
        }
    }

    public void clearCaptionText() {
        // Cancelling the pending end-of-caption message keeps an old timer from wiping later
        // captions. The reset to -1 makes the next position update redraw.
        mCommandsHandler.removeMessages(WEBVTT_EVENT_END_OF_CAPTION);
        updateLayoutDimensions();

        removeAllViews();
        mLastMilliseconds = -1;
    }

    public void showAnimatedCaptionText(List<String> sLinesToShow, int time_ms, int animationMode) {
        // Draws a list of lines, one CCTextView each, inside a single LinearLayout; in paint-on
        // mode only the last line is typed out. If any line measures to zero lines, the method
        // returns before adding the layout or starting a timer.
        mCommandsHandler.removeMessages(WEBVTT_EVENT_END_OF_CAPTION);
        updateLayoutDimensions();

        removeAllViews();

        int iViewPortWidth = ((View)mVideoPlayerView).getWidth() - MARGIN;
        int iViewPortHeight = getViewPortHeight() - MARGIN;

        int[] iVideoViewLocation = getLocationVideoOnScreen();

        // Each line is measured up front so that its top margin can add up the heights of the
        // lines before it.
        ArrayList<Integer> linesHeight = calculateLinesHeight(sLinesToShow, iViewPortWidth);
        int count;

        LinearLayout ll = new LinearLayout(getContext());
        List<Integer> savedLinesWidth = new ArrayList<Integer>(sLinesToShow.size());

        for (count =0; count < sLinesToShow.size(); count++) {
            String lineToShow = sLinesToShow.get(count);
            CCTextView view = createTextViewFor608(lineToShow);

            if (animationMode == CAPTION_ANIMATION_PAINT_ON) {
                if (count == sLinesToShow.size() - 1) {
                    // type out the last line
                    view.setTypewriterText(lineToShow);
                }
            }

            StaticLayout layout = measure(view.getPaint(), lineToShow, iViewPortWidth);

            int lineCount = layout.getLineCount();

            if (0 != lineCount) {
                int width = 0;
                for (int i = 0; i < lineCount; i++) {
                    int w = (int) layout.getLineWidth(i);
                    if (w > width) {
                        width = w;
                    }
                }
                // The widest wrapped line plus MARGIN, for example 300 + 10 = 310. It is saved so
                // later lines can refer to it, and centering gives xPos = (790 - 310) / 2 = 240.
                width += MARGIN;
                savedLinesWidth.add(width);
                int xPos = (iViewPortWidth - width) / 2;

                ApplyTextStyle(view);
                int[] iCurrentLayoutLocation = new int[2];
                getLocationOnScreen(iCurrentLayoutLocation);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (CAPTION_POSITION_TOP==mPosition) {
                    lp.topMargin = iVideoViewLocation[1] - iCurrentLayoutLocation[1] + MARGIN;
                    // Adds linesHeight entries 1 through count. With three 30-pixel lines and the
                    // video at offset 0, the line at index 2 in TOP gets 10 + 30 + 30 = 70.
                    for (int i = 1; i <= count; ++i) {
                        lp.topMargin += linesHeight.get(i);
                    }
                    if (count == 0) {
                        lp.leftMargin = xPos + iVideoViewLocation[0] - iCurrentLayoutLocation[0];
                    } else {
                        lp.leftMargin -= savedLinesWidth.get(count - 1);
                    }
                } else if (CAPTION_POSITION_LEFT == mPosition) {
                    lp.topMargin = iViewPortHeight + iVideoViewLocation[1] - iCurrentLayoutLocation[1] - MARGIN - (linesHeight.get(0) * linesHeight.size() - 1);
                    for (int i = 1; i <= count; ++i) {
                        lp.topMargin += linesHeight.get(i);
                    }
                    if (count == 0) {
                        lp.leftMargin = MARGIN;
                    } else {
                        lp.leftMargin -= savedLinesWidth.get(count - 1);
                    }
                } else if (CAPTION_POSITION_RIGHT == mPosition) {
                    lp.topMargin = iViewPortHeight + iVideoViewLocation[1] - iCurrentLayoutLocation[1] - MARGIN - (linesHeight.get(0) * linesHeight.size() - 1);
                    for (int i = 1; i <= count; ++i) {
                        lp.topMargin += linesHeight.get(i);
                    }
                    if (count == 0) {
                        lp.leftMargin = iViewPortWidth - width - MARGIN;
                    } else {
                        lp.leftMargin -= width;
                    }
                } else // CAPTION_POSITION_BOTTOM
                {
                    lp.topMargin = iViewPortHeight + iVideoViewLocation[1] - iCurrentLayoutLocation[1] - MARGIN - (linesHeight.get(0) * linesHeight.size() - 1);
                    for (int i = 1; i <= count; ++i) {
                        lp.topMargin += linesHeight.get(i);
                    }
                    if (count == 0) {
                        lp.leftMargin = iViewPortWidth / 4;
                    } else {
                        lp.leftMargin -= savedLinesWidth.get(count - 1);
                    }
                }

                ll.addView(view, lp);
            } else {
                Log.w(TAG, "Lines count is zero");
                return;
            }
        }

        addView(ll);

        if (time_ms > 0)
        {
            // With a positive time, all views are removed once it elapses, unless another show or
            // clear call cancels the message first.
            mCommandsHandler.sendEmptyMessageDelayed(WEBVTT_EVENT_END_OF_CAPTION, time_ms);
        }
    }
    private ArrayList<Integer> calculateLinesHeight(List<String> sLinesToShow, int iViewPortWidth) {
        // Measures each line at the viewport width with a throwaway 608 view's paint. A line with
        // no layout lines gets height 0, and the list keeps the order of the input lines.
        ArrayList<Integer> linesHeight = new ArrayList<Integer>(sLinesToShow.size());
        int count;
        for (count =0; count < sLinesToShow.size(); count++) {
            String lineToShow = sLinesToShow.get(count);
            CCTextView view = createTextViewFor608(lineToShow);
            StaticLayout layout = measure(view.getPaint(), lineToShow, iViewPortWidth);
            int lineCount = layout.getLineCount();
            if (0 == lineCount) {
                linesHeight.add(0);
            } else {
                linesHeight.add(layout.getHeight());
            }
        }

        return linesHeight;
    }

    public void showCaptionText(String sTextToShow) {
        // -1 starts no timer, so the caption stays until it is cleared or replaced.
        showCaptionText(sTextToShow, -1);
    }

    public void showCaptionText(String sTextToShow, int time_ms) {
        // Draws one HTML caption in a single view, sized to its widest measured line. The method
        // returns without drawing if the text measures to zero lines.
        mCommandsHandler.removeMessages(WEBVTT_EVENT_END_OF_CAPTION);
        updateLayoutDimensions();

        removeAllViews();

        int iViewPortWidth = ((View)mVideoPlayerView).getWidth() - MARGIN;
        int iViewPortHeight = getViewPortHeight() - MARGIN;

        Spanned finalText = Html.fromHtml(sTextToShow);
        CCTextView view = createTextView(finalText);

        // The plain string is measured, so span styling such as bold does not change the measured
        // width.
        StaticLayout layout = measure(view.getPaint(), finalText.toString(), iViewPortWidth);

        int width = 0;
        int lineCount = layout.getLineCount();

        if (0 != lineCount) {
            for (int i = 0; i < lineCount; i++) {
                int w = (int) layout.getLineWidth(i);
                if (w > width) {
                    width = w;
                }
            }
        } else {
            Log.w(TAG, "Lines count is zero");
            return;
        }
        int height = layout.getHeight();
        int xPos = (iViewPortWidth - width) / 2;
        int yPos = (iViewPortHeight - height) / 2;

        int[] iVideoViewLocation = mVideoPlayerView.getLocationOnScreen();
        int[] iCurrentLayoutLocation = new int[2];
        getLocationOnScreen(iCurrentLayoutLocation);

        LinearLayout ll = new LinearLayout(getContext());

        ApplyTextStyle(view);
        ll.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);


        int controlsBarHeight = 0;
        if (mVideoPlayerView instanceof VideoPlayerViewSoftware) {
            controlsBarHeight = UiUtils.getStatusBarHeight(getContext());
        }

        // TOP places the text MARGIN below the video's top, centered. The other positions start at
        // the video's top minus MARGIN; createTextView's onSizeChanged then adds the video height
        // minus the text height. For example, with offset 0, a 640-pixel video and 40-pixel text:
        // -10 + 640 - 40 = 590, so the text ends at 630.
        if (CAPTION_POSITION_TOP==mPosition) {
            lp.topMargin = iVideoViewLocation[1] - iCurrentLayoutLocation[1] + MARGIN;
            lp.leftMargin = xPos + iVideoViewLocation[0] - iCurrentLayoutLocation[0];
        } else if (CAPTION_POSITION_LEFT == mPosition) {
            lp.topMargin = iVideoViewLocation[1] - iCurrentLayoutLocation[1] - MARGIN;
            lp.leftMargin = iVideoViewLocation[0] - iCurrentLayoutLocation[0] + MARGIN;
        } else if (CAPTION_POSITION_RIGHT == mPosition) {
            lp.topMargin = iVideoViewLocation[1] - iCurrentLayoutLocation[1] - MARGIN;
            lp.leftMargin = iViewPortWidth - width - MARGIN;
        } else // CAPTION_POSITION_BOTTOM
        {
            lp.topMargin = iVideoViewLocation[1] - iCurrentLayoutLocation[1] - MARGIN;
            lp.leftMargin = xPos + iVideoViewLocation[0] - iCurrentLayoutLocation[0];
        }

        addView(ll, lp);

        if (time_ms > 0)
        {
            mCommandsHandler.sendEmptyMessageDelayed(WEBVTT_EVENT_END_OF_CAPTION, time_ms);
        }
    }
    private CCTextView createTextView(Spanned text)
    {
        final CCTextView view = new CCTextView(getContext()) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // TOP is excluded because its topMargin from the caller is already final. Every
                // other position is pushed down by the video's height less the text's at the first
                // size, and by the change in height at a later one, so the text's bottom stays where
                // the first size put it.
                if (CAPTION_POSITION_BOTTOM==mPosition || CAPTION_POSITION_LEFT==mPosition ||  CAPTION_POSITION_RIGHT==mPosition) {
                    LinearLayout linear = (LinearLayout) getParent();
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) linear.getLayoutParams();
                    // At the first size oldh is 0, so the top moves by 640 - 40 = 600. If the text
                    // later grows from 40 to 60, it moves by 40 - 60 = -20: the top rises 20 and
                    // the bottom stays put.
                    lp.topMargin += (oldh == 0 ? mVideoPlayerView.getHeight() : oldh) - getHeight();
                }
                Message message = new Message();
                message.obj = this;
                // Posting defers the rectangle work until the layout pass has finished, and the
                // handler then reads the margin just set here.
                mCommandsHandler2.sendMessage(message);
            }
        };
        view.setTextColor(Color.alpha(0));
        view.setBackgroundColor(Color.alpha(0));
        view.setTextSize(mTextSize);
        view.setTypeface(mTypeface);

        if (!mAutomaticLineBreak) {
            view.setHorizontallyScrolling(true);
        }

        if (mTextPadding != null) {
            view.setPadding(mTextPadding.left, mTextPadding.top, mTextPadding.right, mTextPadding.bottom);
        }

        if (mAnimationMode == CAPTION_ANIMATION_PAINT_ON) {
            // Paint-on passes the text to the typewriter. Otherwise the typewriter is cleared and
            // the whole text is set at once.
            view.setTypewriterText(text);
        } else {
            view.setTypewriterText(null);
            view.setText(text);
        }
        return view;
    }

    private CCTextView createTextViewFor608(String text)
    {
        final CCTextView view = new CCTextView(getContext()) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                Message message = new Message();
                message.obj = this;
                mCommandsHandler608.sendMessage(message);
            }
        };
        view.setTextColor(mTextColor);
        view.setBackgroundColor(mTextBackgroundColor);
        view.setTextSize(mTextSize);
        view.setTypeface(mTypeface);

        view.setHorizontallyScrolling(true);

        if (mTextPadding != null) {
            view.setPadding(mTextPadding.left, mTextPadding.top, mTextPadding.right, mTextPadding.bottom);
        }

        view.setText(text);
        return view;
    }

    private void showVisibleElements() {
        // Rebuilds all WebVTT cue views in two passes: first it measures and sets each element's
        // size and x/y, then it resolves the vertical order and places the views.
        updateLayoutDimensions();

        // The method returns before removing any views, so an empty list leaves the current views
        // in place; setPosition removes them itself.
        if (mVisibleCueElements == null || mVisibleCueElements.size() == 0)
            return;

        removeAllViews();

        int iViewPortWidth = ((View)mVideoPlayerView).getWidth() - MARGIN;
        int iViewPortHeight = getViewPortHeight();

        int[] iVideoViewLocation = getLocationVideoOnScreen();
        int[] iCurrentLayoutLocation = new int[2];
        getLocationOnScreen(iCurrentLayoutLocation);

        // calculate width/height for each element
        for (VisibleCueElement elem : mVisibleCueElements) {

            for (CueTextElement textElem : elem.getTextElements()) {
                Log.d(TAG, "[" + textElem.getText() + "]");
            }

            WebVttCueSettings cueSettings = elem.getCue().getCueSettings();

            String text = getFormattedText(elem, "");
            Spanned finalText = Html.fromHtml(text);

            CCTextView view = createTextView(finalText);

            // The wrap width is the cue's size as a percentage of the viewport width: size 50 of
            // 790 gives 395.
            StaticLayout layout = measure(view.getPaint(), finalText.toString(), (iViewPortWidth * cueSettings.getSize()) / 100);

            int width = 0;
            int lineCount = layout.getLineCount();

            if (0 != lineCount) {
                for (int i = 0; i < lineCount; i++) {
                    int w = (int) layout.getLineWidth(i);
                    if (w > width) {
                        width = w;
                    }
                }
            } else {
                Log.w(TAG, "Lines count is zero");
                // Returns with the views already removed, so this rebuild draws nothing.
                return;
            }

            // The height of the first line is the step used for snap-to-line positions.
            int firstPositionHeight = layout.getLineBottom(0) - layout.getLineTop(0);
            elem.setHeight(layout.getHeight());

            elem.setWidth(width);
            // For example, viewport 790, width 300 and text position 50 give (790 - 300) * 50 /
            // 100 = 245.
            elem.setXPos((iViewPortWidth - elem.getWidth()) * cueSettings.getTextPosition() / 100);

            WebVttLinePosition linePosition = elem.getCue().getCueSettings().getLinePosition();
            if (!linePosition.isAuto()) {
                if (linePosition.isSnapToLine()) {
                    if (linePosition.getPosition() >= 0) {
                        elem.setYPos(firstPositionHeight * linePosition.getPosition());
                    } else {
                        elem.setYPos(iViewPortHeight - 1 - firstPositionHeight * (-1 - linePosition.getPosition()));
                    }
                } else {
                    // A percentage line position: (640 - 60) * 90 / 100 = 522.
                    elem.setYPos((iViewPortHeight - elem.getHeight()) * linePosition.getPosition() / 100);
                }
            } else {
                elem.setYPos((iViewPortHeight - elem.getHeight()) * cueSettings.getLinePosition().getPosition() / 100);
            }

            switch (cueSettings.getAlignment()) {
                case START:
                    view.setGravity(Gravity.LEFT);
                    break;

                case MIDDLE:
                    view.setGravity(Gravity.CENTER_HORIZONTAL);
                    break;

                case END:
                    view.setGravity(Gravity.RIGHT);
                    break;

                default:
                    break;
            }
            elem.setTextView(view);
        }

        // Runs only after every yPos is set, because overlaps are resolved against neighboring
        // cues.
        sortElements(mVisibleCueElements, iViewPortHeight);

        for(VisibleCueElement elem : mVisibleCueElements) {

            LinearLayout ll = new LinearLayout(CaptionComponent.this.getContext());

            CCTextView windowView = elem.getTextView();
            windowView.setGravity(Gravity.BOTTOM);
            ApplyTextStyle(windowView);

            ll.addView(elem.getTextView(),
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(elem.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
            // calculateTopLeftPosition places every cue at the video's top; for BOTTOM, LEFT and
            // RIGHT the text view's onSizeChanged later moves it down to the bottom. Each cue is
            // then moved by its yPos: at the TOP, down by its distance below the first cue;
            // elsewhere, up by the distance from its bottom to the lowest place, height - 20, so a
            // cue there stays where a single cue is drawn.
            calculateTopLeftPosition(lp,iVideoViewLocation,iCurrentLayoutLocation,elem,iViewPortWidth);
            // With a viewport height of 640, a cue at yPos 580 and height 40 moves by 580 + 40 -
            // 620 = 0. A cue at 540 moves by -40, ending 40 pixels higher.
            lp.topMargin += (CAPTION_POSITION_TOP == mPosition) ? elem.getYPos() - mVisibleCueElements.get(0).getYPos()
                    : elem.getYPos() + elem.getHeight() - (iViewPortHeight - 20);

            addView(ll, lp);
        }
    }

    private int getViewPortHeight() {
        // For a software player view taller than it is wide, the viewport is the video height
        // scaled to the player's width. For example, a player right edge of 720 and a 1280x720
        // video give a scale of 0.5625 and a height of 405.
        int iViewPortHeight = ((View)mVideoPlayerView).getHeight();

        if (mVideoPlayerView instanceof VideoPlayerViewSoftware) {
            int playerRight = ((VideoPlayerViewSoftware)mVideoPlayerView).getRight();
            int playerBottom = ((View)mVideoPlayerView).getBottom();
            if (playerRight < playerBottom) {

                int iVideoHeight = mVideoPlayerView.getVideoHeight();
                int iVideoWidth = mVideoPlayerView.getVideoWidth();
                float fScaleFactor = (float) playerRight / iVideoWidth;

                iViewPortHeight = (int) (iVideoHeight * fScaleFactor);
            }
        }

        return iViewPortHeight;
    }

    private void calculateTopLeftPosition(RelativeLayout.LayoutParams lp,
                          int[] iVideoViewLocation, int[] iCurrentLayoutLocation,
                          VisibleCueElement elem, int iViewPortWidth ) {
        // Sets the top-left margin for each screen position. Only TOP and BOTTOM use the cue's
        // xPos; LEFT sits MARGIN from the video's left, and RIGHT ends at the viewport width
        // without the video's x offset.
        if (CAPTION_POSITION_TOP==mPosition) {
            lp.topMargin = iVideoViewLocation[1] - iCurrentLayoutLocation[1] + MARGIN;
            lp.leftMargin = elem.getXPos() + iVideoViewLocation[0] - iCurrentLayoutLocation[0];
        } else if (CAPTION_POSITION_LEFT == mPosition) {
            lp.topMargin = iVideoViewLocation[1] - iCurrentLayoutLocation[1] - MARGIN;
            lp.leftMargin = iVideoViewLocation[0] - iCurrentLayoutLocation[0] + MARGIN;
        } else if (CAPTION_POSITION_RIGHT == mPosition) {
            lp.topMargin = iVideoViewLocation[1] - iCurrentLayoutLocation[1] - MARGIN;
            lp.leftMargin = iViewPortWidth - elem.getWidth();
        } else // CAPTION_POSITION_BOTTOM
        {
            lp.topMargin = iVideoViewLocation[1] - iCurrentLayoutLocation[1] - MARGIN;
            lp.leftMargin = elem.getXPos() + iVideoViewLocation[0] - iCurrentLayoutLocation[0];
        }
    }

    private int[] getLocationVideoOnScreen() {
        // In the same tall software-player case as getViewPortHeight, the y value becomes the top
        // of the scaled video centered in the player, plus the status bar height. For example, a
        // bottom of 1280 and a video height of 405 give 437 plus the bar.
        int[] iVideoViewLocation = mVideoPlayerView.getLocationOnScreen();

        if (mVideoPlayerView instanceof VideoPlayerViewSoftware) {
            int playerRight = ((VideoPlayerViewSoftware)mVideoPlayerView).getRight();
            int playerBottom = ((View) mVideoPlayerView).getBottom();
            if (playerRight < playerBottom) {
                int controlsBarHeight = UiUtils.getStatusBarHeight(getContext());

                int iVideoHeight = mVideoPlayerView.getVideoHeight();
                int iVideoWidth = mVideoPlayerView.getVideoWidth();
                float fScaleFactor = (float) playerRight / iVideoWidth;
                float fVideoHeight = iVideoHeight * fScaleFactor;

                iVideoViewLocation[1] = (int) ((playerBottom - fVideoHeight) / 2) + controlsBarHeight;
            }
        }
        return iVideoViewLocation;
    }

    private void ApplyTextStyle(CCTextView windowView) {
        // Resets the shadow and mask filter first, so that switching styles, say from emboss to
        // drop shadow, does not keep the old effect.
        windowView.setShadowLayer(0, 0, 0, Color.WHITE);
        windowView.getPaint().setMaskFilter(new MaskFilter());

        if (CAPTIONS_TEXT_DROP_SHADOW_STYLE == mTextStyle)
        {
            windowView.setShadowLayer(3, 1, 1, Color.BLACK);
        }
        else if (CAPTION_TEXT_EMBOSS_STYLE == mTextStyle)
        {
            windowView.setShadowLayer(0, 0, 0, Color.WHITE);
            windowView.getPaint().setMaskFilter(new MaskFilter());
            MaskFilter filter = new EmbossMaskFilter(new float[] {0, -1, 0.7f}, 0.7f, 7.6f, 3.7f);
            windowView.getPaint().setMaskFilter(filter);
        }
        else if (CAPTION_TEXT_BEVEL_STYLE == mTextStyle)
        {
            windowView.setShadowLayer(0, 0, 0, Color.WHITE);
            windowView.getPaint().setMaskFilter(new MaskFilter());
            MaskFilter filter = new EmbossMaskFilter(new float[] {0, -1, 0.5f}, 0.8f, 15, 1);
            windowView.getPaint().setMaskFilter(filter);
        }
        else if (CAPTION_TEXT_OUTLINE_STYLE == mTextStyle)
        {
            windowView.setShadowLayer(6, 0, 0, Color.BLACK);
        }
        else // CAPTION_TEXT_NORMAL_STYLE
        {
            windowView.setShadowLayer(0, 0, 0, Color.WHITE);
            windowView.getPaint().setMaskFilter(new MaskFilter());
        }
    }

    private String getFormattedText(VisibleCueElement elem, String text) {
        // Appends each text element's HTML to the given prefix, in element order;
        // showVisibleElements passes an empty prefix.
        for (CueTextElement textElem : elem.getTextElements()) {
            text = text.concat(textElem.toHtml());
        }
        return text;
    }

    private void sortElements(ArrayList<VisibleCueElement> visibleCueElements, final int iViewPortHeight) {
        // Sorts the cues top to bottom by yPos, clamps each into [0, height - 20], then walks
        // upward from the lowest cue, moving any cue that would overlap the one below it.
        Collections.sort(visibleCueElements, new Comparator<VisibleCueElement>() {
        public int compare(VisibleCueElement lhs, VisibleCueElement rhs) {
            return Integer.signum(lhs.getYPos() - rhs.getYPos());
        }
        });

        final int VERT_MARGIN = 20;
        // clamp each element into the visible range
        for(VisibleCueElement elem : visibleCueElements) {
            if (elem.getYPos() < 0) {
                elem.setYPos(0);
            } else if (elem.getYPos() > iViewPortHeight - VERT_MARGIN) {
                elem.setYPos(iViewPortHeight - VERT_MARGIN);
            }
        }

        // For example, with height 640 the lowest allowed bottom is 620. Cues at 560 and 580, each
        // 40 high: the 580 cue fits (620 is not above 620), and the 560 cue's bottom of 600
        // exceeds 580, so it moves to 540. A cue that would go above 0 is held at 0.
        int previousTop = iViewPortHeight - VERT_MARGIN;

        // check that adjacent elements are not overlapping
        // start from the end. If assuming new top will be overlapping just shift it up
        for (int index = visibleCueElements.size() - 1; index >= 0; --index)
        {
            VisibleCueElement elem = visibleCueElements.get(index);
            int yPos = elem.getYPos();
            if (yPos + elem.getHeight() > previousTop) {
                yPos = previousTop - elem.getHeight();
            }

            if (yPos < 0)
                yPos = 0;

            elem.setYPos(yPos);
            previousTop = yPos;
        }
    }

    @SuppressWarnings("deprecation")
    private StaticLayout measure(TextPaint textPaint, String text, Integer wrapWidth) {

        final Layout.Alignment DEFAULT_ALIGNMENT = Layout.Alignment.ALIGN_NORMAL;
        final float DEFAULT_SPACING_MULTI = 1.0f;
        final float DEFAULT_SPACING_ADD = 0.0f;
        final boolean DEFAULT_INCLUDE_PAD = false;

        if (wrapWidth == null || wrapWidth <= 0) {
            wrapWidth = Integer.MAX_VALUE;
        }

        return new StaticLayout(text, textPaint,
                wrapWidth, DEFAULT_ALIGNMENT, DEFAULT_SPACING_MULTI, DEFAULT_SPACING_ADD,
                DEFAULT_INCLUDE_PAD);
    }

    // Unsupported events
    public boolean onPlayerExtendedEvent(int iEventType, String url, byte[] data) {
        // Returns false and posts nothing, so these callbacks never reach mCommandsHandler.
        return false;
    }
    public boolean onPlayerExtendedEvent(int iEventType, String url, int lengthInBytes) {
        return false;
    }
}
