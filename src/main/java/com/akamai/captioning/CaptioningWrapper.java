/*
 * Turns video segments into on-screen captions: it pulls CEA-608 caption data out of each
 * segment's bytes with a native extractor and shows the subtitle that matches the playback
 * position. A data event (type 1) runs the extraction task and blocks until the subtitles, tagged
 * with the segment URL, are appended to mSubtitles. Position events (type 2) and seek events (type
 * 10) go through mCommandsHandler. Position events pick a subtitle in getTextForPosition, which
 * drops older entries, and seek events clear the list and mShownSubtitle. setVideoPlayerView must
 * be called before any events arrive.
 */
package com.akamai.captioning;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.akamai.ccextractor.NativeCCExtractor;
import com.akamai.ccextractor.Subtitle;
import com.akamai.media.IPlayerEventsListener;
import com.akamai.media.ISegmentInfoListener;
import com.akamai.media.VideoPlayerView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class CaptioningWrapper implements IPlayerEventsListener, ISegmentInfoListener {
    private CaptionComponent mCaptionComponent = null;
    
    /**
     * A Handler built without a Looper uses the constructing thread's looper, so seek and position
     * commands run there one at a time, in the order they were sent.
     */
    private Handler mCommandsHandler = new Handler() { 
        public void handleMessage(Message msg) 
        {
            switch (msg.what){
              case 10: // seek stopped
                  Log.d(TAG, "Seek was detected. Clearing extractetd data.");
                  clearExtractedSubtitlesData();
                  break;
                  
              case 2:{ // play caption for segment position
                  Bundle bundle = msg.getData();
                  // The -1 default marks a missing offset, so a message whose real offset is -1 is
                  // dropped the same way as one without a URL.
                  if ((null == bundle.getString("url")) || (-1 == bundle.getInt("offset", -1))) {
                      break;
                  }
                  mLatestSegmentUrl = bundle.getString("url");
                  mLatestSegmentOffset = bundle.getInt("offset");
                  extractSubtitleDataForSegmentOffset(mLatestSegmentUrl, mLatestSegmentOffset);
                  break;
              }
              default:
                  break;
            }
        } 
    };
    
    public CaptioningWrapper(CaptionComponent captionComponent) {
        super();
        mCaptionComponent = captionComponent;
        Initialize();
    }
    
    /**
     * Empties only the stored subtitles and leaves mShownSubtitle as it is;
     * clearExtractedSubtitlesData resets both.
     */
    public void ClearData() {
        mSubtitles.clear();
    }
    
    public void onCaptioningExtracted(String text, int msTime) {
        mCaptionComponent.showCaptionText(text, msTime);
    }

    /**
     * The event type becomes the message code; the handler acts only on 10 and 2 and ignores the
     * rest. The result tells whether the message was queued.
     */
    public boolean onPlayerEvent(int iInEventType) {
        return mCommandsHandler.sendEmptyMessage(iInEventType);
    }

    /**
     * arg1 and arg2 are not passed on; only the event type reaches the handler.
     */
    public boolean onPlayerExtendedEvent(int iInEventType, int arg1, int arg2) {
        return mCommandsHandler.sendEmptyMessage(iInEventType);
    }

    public boolean onPlayerExtendedEvent(int iInEventType, String segmentUrl,
                                         byte[] data) {
        // The lock is the same monitor that extractSubtitleDataForSegmentOffset holds, so
        // extraction never overlaps with choosing a caption, and two segments never share the
        // static deserialization cursor at once.
        synchronized (this) {
            boolean bRes = true; // success
            if ((null != data) &&
                (1 == iInEventType)) { // extract data from source
                
                CaptioningExtractorTask extractor = new CaptioningExtractorTask(segmentUrl);
                try {
                    // get() blocks the caller until doInBackground returns, so the new subtitles
                    // are already in the list when this method returns; a failure inside the task
                    // comes back as ExecutionException.
                    extractor.execute(data).get();
                }
                catch (InterruptedException e) {
                    bRes = false;
                    e.printStackTrace();
                }
                catch (ExecutionException e) {
                    bRes = false;
                    e.printStackTrace();
                }
            }
            return bRes;
        }
    }

    public boolean onPlayerExtendedEvent(int iInEventType, String segmentUrl,
                                         int offsetMs) {
        if(mCaptionComponent == null){
            return true;
        }
        
        // Only caption formats AUTO and CEA608 pass on; others are still reported as handled.
        if((mCaptionComponent.getCaptionFormat() != CaptionComponent.CAPTION_FORMAT_AUTO) &&
           (mCaptionComponent.getCaptionFormat() != CaptionComponent.CAPTION_FORMAT_CEA608)){
            return true;
        }
        
        // Position events need the URL and offset, so they travel in a Bundle; any other type,
        // such as seek (10), is sent as an empty message.
        if (2 == iInEventType) {
            Message msg = Message.obtain(null, 2);
            Bundle bundle = new Bundle();
            bundle.putString("url", segmentUrl);
            bundle.putInt("offset", offsetMs);
            msg.setData(bundle);
            return mCommandsHandler.sendMessage(msg);
        }
        return mCommandsHandler.sendEmptyMessage(iInEventType);
    }
    
    /**
     * Registers this object for both plain player events and segment events. A null view is stored
     * but does not unregister from the previous view.
     */
    public void setVideoPlayerView(VideoPlayerView view) {
        mVideoPlayerView = view;
        if (null != mVideoPlayerView) {
            mVideoPlayerView.setEventsListener(this);
            mVideoPlayerView.setSegmentInfoListener(this);
        }
    }
    
    private synchronized void extractSubtitleDataForSegmentOffset(String segmentUrl, int segmentOffset) {
        if (mCaptionComponent == null) {
            return;
        }
        ShowData showData = getTextForPosition(segmentUrl, segmentOffset);
        // A single blank entry from getTextForPosition means keep the current caption. For
        // example, [""] is logged as nothing, stripped to size 0 and shown as nothing, and the
        // method returns without clearing. An empty list skips this block and clears the caption.
        if (showData.text.size() != 0) {
            if(!showData.text.get(0).equals("")){
                Log.d(TAG, showData.text + "         for position segment " + segmentOffset);
            }
            // Removes blank rows in place; stepping i back re-checks the element that shifted into
            // the removed slot.
            for (int i=0; i < showData.text.size(); ++i){
                if (showData.text.get(i).length() == 0) {
                    showData.text.remove(i);
                    --i;
                }
            }
            if (showData.text.size() > 0) {
                // time_ms is -1 here, because getTextForPosition sets it only when it picks a new
                // subtitle.
                mCaptionComponent.showAnimatedCaptionText(showData.text, showData.time_ms, CaptionComponent.CAPTION_ANIMATION_POP_ON);
            }
            return;
        }

        mCaptionComponent.clearCaptionText();
    }
    
    private class ShowData {
        public List<String> text = new ArrayList<String>();
        public int time_ms = 0;
    }
    
    /**
     * Scans from the newest entry back for the latest subtitle of this segment URL whose start
     * time is before the position. A single blank entry keeps what is shown: the result when the
     * match is the subtitle already shown, or when nothing is shown. An empty list clears the
     * caption shown when there is no match or the match has no rows.
     */
    private ShowData getTextForPosition(String segmentUrl, int position) {
        ShowData data = new ShowData();
        // The blank first entry keeps the list from being empty; callers strip blanks before
        // showing anything.
        data.text.add("");
        if (mSubtitles.size() > 0) {
            // Example: the entries are A(u, 1000), B(u, 3000) and C(u, 5000), and the position is
            // 4000. The loop skips C and stops at B (i=1). B is not the shown subtitle, so its
            // rows are returned, B becomes mShownSubtitle, and A is removed. When no entry
            // matches, i ends at -1.
            int i = mSubtitles.size() - 1;
            for (; i >= 0; i--) {
                Subtitle currentSub = mSubtitles.get(i);
                if (currentSub.GetSegmentUrl().equals(segmentUrl)) {
                    if (currentSub.GetStartTimeMS() < position) {
                        break;
                    }
                }
            }
            if (i >= 0 && mSubtitles.get(i) == mShownSubtitle) {
                return data;
            } else if (i >= 0) {
                Subtitle sub = mSubtitles.get(i);
                // A matched subtitle with no rows clears the screen only if something is up;
                // otherwise the blank list is kept.
                if (sub.GetText().size() > 0 || mShownSubtitle != null) {
                    data.text = sub.GetText();
                    data.time_ms = -1;
                }
                mShownSubtitle = sub.GetText().size() > 0 ? sub : null;
                // Drops every older entry, so the shown subtitle moves to index 0.
                while (i-- > 0) {
                    mSubtitles.remove(i);
                }
                return data;
            }
        }
        // Either no entry matched or the list was empty, so clear the caption only if one is up.
        if (mShownSubtitle != null) {
            data.text = new ArrayList<String>();
            mShownSubtitle = null;
        }
        return data;
    }
    
    /**
     * The constructor does not check the result; the extractor object is created either way.
     */
    private boolean Initialize()
    {
        mNativeCCExtractor = new NativeCCExtractor();
        return NativeCCExtractor.CanUseNative();
    }

    class CaptioningExtractorTask extends AsyncTask<byte[], Object, Object> {
        CaptioningExtractorTask(String segmentUrl){
            super();
            mSegmentUrl = segmentUrl;
        }
        
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(byte[]... data) {
            Log.d(TAG, "Start extraction task. Length: " + data[0].length);
            // Copies the segment into a direct buffer for the native CEA-608 parser.
            ByteBuffer buffer = ByteBuffer.allocateDirect(data[0].length);
            buffer.put(data[0]);
            byte[] extractionResult = mNativeCCExtractor.parse608(buffer);

            // deserialize the extracted data into subtitles
            Log.d(TAG, "Extraction data size: " + extractionResult.length);
            // Serialization keeps a static cursor that deserialize advances past each record, and
            // the loop reads its next position from it. The cursor is reset to 0 at the end so the
            // next segment starts from the beginning.
            for (int i = 0; i < extractionResult.length;) {
                Subtitle subs = Serialization.deserialize(extractionResult);
                i = Serialization.currentCursor; //cursor point on the next subtitle
                subs.SetSegmentUrl(mSegmentUrl);
                // Entries are appended in extraction order, and getTextForPosition relies on the
                // newest being last when it scans backwards.
                mSubtitles.add(subs);
                if (i >= extractionResult.length) {
                    Serialization.currentCursor = 0;
                    break;
                }
            }
            Log.d(TAG, "Subtitles #: " + mSubtitles.size());
            return null;
        }

        protected void onPostExecute(Object obj) {
        }
        
        /**
         * The URL of the segment being parsed; each subtitle from this task is tagged with it.
         */
        private String mSegmentUrl = "";
    }
    
    private void clearExtractedSubtitlesData(){
        mSubtitles.clear();
        mShownSubtitle = null;
    }

    private NativeCCExtractor mNativeCCExtractor = null;
    /**
     * The list is wrapped for thread safety because the extraction task adds entries on a
     * background thread while the handler thread reads and removes them.
     */
    private List<Subtitle> mSubtitles = Collections.synchronizedList(new ArrayList<Subtitle>());
    /** The subtitle whose rows were shown last, or null when none of them is up. */
    private Subtitle mShownSubtitle = null;
    private VideoPlayerView mVideoPlayerView = null;
    
    private String mLatestSegmentUrl = "";
    private int mLatestSegmentOffset = -1;

    private final String TAG = "CCPlugin.CaptioningWrapper";
}
