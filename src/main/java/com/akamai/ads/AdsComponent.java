/*
 * Overlays pre-roll ads on a video player using the IMA SDK. When the player reports event type 13
 * and an ad tag URL is available, it requests ads instead of letting content start; otherwise it
 * shows the content view. The loader hands back an AdsManager, which is initialised and then
 * started on LOADED while the content view is hidden. Ad events update mIsAdStarted and
 * mIsAdPlaying and are forwarded to an IAdsComponentListener. Errors, a failed ad video,
 * CONTENT_RESUME_REQUESTED or a 10-second timeout lead to resumeContentVideo, which destroys the
 * manager and brings content back. attachToVideoPlayerContainer must run before setVideoPlayerView
 * with a non-null view, because hiding that view lays out the container.
 */
package com.akamai.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.akamai.ads.ImaSDK.AdsPlayerHolder;
import com.akamai.ads.ImaSDK.TrackingVideoView;
import com.akamai.media.AMPFeed;
import com.akamai.media.IPlayerEventsListener;
import com.akamai.media.VideoPlayerContainer;
import com.akamai.media.VideoPlayerView;
import com.akamai.model.ConfigModel;
import com.akamai.plugins.VideoBasedPlugin;
import com.akamai.utils.Utils;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the player's event listener, the IMA loader and manager listener, the ad video's
 * completion callback and a video plugin whose active and playing state mirror the ad flags.
 */
public class AdsComponent extends FrameLayout implements IPlayerEventsListener, 
												  		 AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener,
												  		 AdEvent.AdEventListener, TrackingVideoView.TrackingVideoCallback,
												  		 VideoBasedPlugin {

	// Ads constants
	private final int ADS_TIMEOUT = 10000;

	// Video player
	private VideoPlayerContainer mVideoPlayerContainer;
	/**
	 * Set by setVideoPlayerView. onPlayerEvent and evaluateExpression use it without a null check,
	 * so it must be set before ads are requested.
	 */
	private VideoPlayerView mVideoPlayerView;
	
	//IMA SDK variables
	private ImaSdkFactory mImaSdkFactory = null;
	/**
	 * Created lazily by getImaSdkSettings.
	 */
	private ImaSdkSettings mImaSdkSettings = null;
	/**
	 * Created once in initialize and reused for every request; it reports both loaded managers and
	 * loader errors back to this object.
	 */
	private AdsLoader mAdsLoader = null;
	/**
	 * Non-null from onAdsManagerLoaded until completion, an error, resumeContentVideo or
	 * onDestroy; each of these destroys and clears it.
	 */
	private AdsManager mAdsManager = null;
	private String mAdsUrl;	
	/**
	 * Child view of this layout; it is also the player and UI container handed to IMA.
	 */
	private AdsPlayerHolder mAdsPlayerHolder = null;
	/**
	 * Cleared when a request is sent or playback is restored, and set by any accepted ad event or
	 * by the ad video being prepared. The timeout aborts only while this is still false.
	 */
	private boolean mAdsLoaded = false;
	/**
	 * Set when the timeout fires. After that, onAdEvent drops every event until requestAd or
	 * onResume clears it.
	 */
	private boolean mAdsInterrupted = false;	
	/**
	 * True from STARTED or onVideoPrepared until the ad completes, and it stays true while the ad
	 * is paused.
	 */
	private boolean mIsAdStarted = false;
	/**
	 * Follows PAUSED and RESUMED within a started ad, so pauseAd and resumeAd skip calls that
	 * would change nothing.
	 */
	private boolean mIsAdPlaying = false;
	/**
	 * When false, event 13 never triggers a request and the content view is shown at once.
	 */
	private boolean mAdsEnabled = true;
	/**
	 * When false, resumeContentVideo hides the ad layer but leaves content hidden and not resumed.
	 */
	private boolean mResumeVideoAutomatically = true;

	// Callback into the client app
	private IAdsComponentListener mListener = null;
	private ContentProgressProvider mContentProgressProvider;
	
	/**
	 * Built on the first request and reused afterwards, bound to the ad player holder and its UI
	 * container.
	 */
	private AdDisplayContainer mAdsContainer = null;
	
	/**
	 * Fires ADS_TIMEOUT ms after requestAd or onResume. Ad events and errors remove message 0
	 * before it fires.
	 */
	private Handler timeOutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// If an ad event or a prepared ad video came first, the flag is true and the timeout
			// does nothing.
			if (!mAdsLoaded) {
				Log.d("Url Options", "AdEvent - Timeout - Starting video playback");
				
				// Set before stopAd so that events still arriving afterwards are ignored by
				// onAdEvent.
				mAdsInterrupted = true;
				
				// Nuke Ads playback and Resume main video player
				mAdsPlayerHolder.stopAd();
						
				resumeContentVideo();
			}

			super.handleMessage(msg);
		}
	};
	
	public AdsComponent(Context context) {
		super(context);
		
		initialize();
	}
	
	public AdsComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize();
	}

	/**
	 * Adds the ad player holder, takes the preroll URL from the config when it is loaded and
	 * preroll is enabled, and then builds the loader and the progress provider. The URL can also
	 * be set later or picked up in onPlayerEvent.
	 */
	private void initialize() {
		
		mAdsPlayerHolder = new AdsPlayerHolder(getContext());
		mAdsPlayerHolder.setCompletionCallback(this);
		
		this.addView(mAdsPlayerHolder);
		
		// Preroll configuration
		if (ConfigModel.getInstance().isConfigLoaded() && ConfigModel.getInstance().getEnablePreroll()) {
			setAdsUrl(ConfigModel.getInstance().getAdsUrl());
		}		
		
		//IMA Ads component		
		// Create an AdsLoader.
		mImaSdkFactory = ImaSdkFactory.getInstance();

		// Depends on mImaSdkFactory being assigned on the line above.
		createAdsLoader();
		
		mContentProgressProvider = new ContentProgressProvider() {
	        @Override
	        public VideoProgressUpdate getContentProgress() {
	        	
	            // IMA receives VIDEO_TIME_NOT_READY while an ad has started, when no content view
	            // is set, or while the duration is zero or negative.
	            if (mIsAdStarted ||
            		mVideoPlayerView == null || 
            		mVideoPlayerView.getDuration() <= 0) {
	                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
	            }
	            
	            // Only the duration is multiplied by 1000; the position is passed as is. For
	            // example, a duration of 120 becomes 120000 against a position such as 30000.
	            return new VideoProgressUpdate(mVideoPlayerView.getTimePositionMS(), mVideoPlayerView.getDuration()*1000);
	        }
	    };
	}
	
	public ContentProgressProvider getContentProgressProvider() {
        return mContentProgressProvider;
    }

	
	/**
	 * Uses the single cached settings object and registers this object for both load success and
	 * loader errors.
	 */
	protected void createAdsLoader() {

		mAdsLoader = mImaSdkFactory.createAdsLoader(getContext(), getImaSdkSettings());
		mAdsLoader.addAdErrorListener(this);
		mAdsLoader.addAdsLoadedListener(this);
	}

	/**
	 * The settings are created on the first call, and the same object is returned on later calls.
	 */
	protected ImaSdkSettings getImaSdkSettings() {
		
		if (mImaSdkSettings == null) 
			mImaSdkSettings = mImaSdkFactory.createImaSdkSettings();
			
		return mImaSdkSettings;
	}

	/**
	 * Resets both flags before sending, so the timeout and the event filter apply only to this
	 * request.
	 */
	private void requestAd() {

		mAdsLoaded = false;
		mAdsInterrupted = false;
		
		mAdsLoader.requestAds(buildAdsRequest());
		
		timeOutHandler.sendEmptyMessageDelayed(0, ADS_TIMEOUT);
	}


	private AdsRequest buildAdsRequest() {
		
		if (mAdsContainer == null) {
			mAdsContainer = mImaSdkFactory.createAdDisplayContainer();
			mAdsContainer.setPlayer(mAdsPlayerHolder);
			mAdsContainer.setAdContainer(mAdsPlayerHolder.getUiContainer());
		}

		final AdsRequest request = mImaSdkFactory.createAdsRequest();
		String sAdsUrl = mAdsUrl;
		// With a null or empty URL, the request carries no ad tag.
		if (sAdsUrl != null && sAdsUrl.length() > 0) {
			String sDecodedAdsUrl = evaluateUrl(sAdsUrl);

			// Encode spaces to '%20'
			sDecodedAdsUrl = sDecodedAdsUrl.replace(" ", "%20");
			
			Log.d("Url Options", "Ads Url: " + sDecodedAdsUrl);

			request.setAdTagUrl(sDecodedAdsUrl);
		}
		request.setAdDisplayContainer(mAdsContainer);
		request.setContentProgressProvider(mContentProgressProvider);

		return request;
	}
	
	/**
	 * Replaces each #{expr} whose body holds only letters, digits, underscores, dots and
	 * parentheses with evaluateExpression's result, keeping all other text. For example,
	 * "t=#{now}" becomes "t=" followed by the current epoch milliseconds.
	 */
	private String evaluateUrl(String sUrl) {
		// Expression evaluation: #{...} format
		Pattern p = Pattern.compile("(\\#\\{)([a-zA-Z0-9_()\\.]+)(\\})");
		Matcher m = p.matcher(sUrl);
		StringBuffer result = new StringBuffer();
		
	    while (m.find()) {    		
	    	String param = evaluateExpression(m.group(2));
	    	// appendReplacement treats $ and backslash specially; both are already percent-encoded
	    	// by evaluateExpression.
	    	m.appendReplacement(result, param);
	    }
	    m.appendTail(result);
	    return result.toString();
	}
	
	/**
	 * An expression other than "now", "media.*", "player.mode", "player.version" or "app.name" yields
	 * an empty value, and so do all but "now" with no feed. A null property value falls back to the
	 * expression text, and an empty property value becomes "-".
	 */
	private String evaluateExpression(String sExpr) {
		
		String sRes = "";
		String tempExpr = sExpr;
		
		boolean bEncoded = false;
		
		// Removes the wrapper and every ')'. For example, encodeURIComponent(media.title) is
		// looked up as media.title and encoded twice at the end.
		if (tempExpr.indexOf("encodeURIComponent(") >= 0) {
			tempExpr = tempExpr.replace("encodeURIComponent(", "");
			tempExpr = tempExpr.replace(")", "");
			bEncoded = true;
		}
		
		if (tempExpr.equals("now")) {
			
			sRes = String.valueOf(new Date().getTime());
		}
		else if (tempExpr.startsWith("media.") || tempExpr.startsWith("player.mode")
				|| tempExpr.startsWith("player.version") || tempExpr.startsWith("app.name")) {

			// mVideoPlayerView must be set before any of these placeholders is evaluated. With no
			// feed the value stays empty.
			AMPFeed feed = mVideoPlayerView.getFeed();

			if (feed != null) {
				// Prefixes are tested in order, so any media.title... key, such as media.titleX,
				// also yields the clip title.
				if (tempExpr.startsWith("media.title")) {
					
					sRes = feed.getClipTitle();
				}
				else if (tempExpr.startsWith("player.mode")) {
					
					sRes = "Android SDK";	
				}
				else if (tempExpr.startsWith("player.version")) {
					
					sRes = "Akamai Android SDK 5.26.19608 player";	
				}			
				else if (tempExpr.startsWith("app.name")) {
					
					sRes = Utils.getApplicationName(getContext());	
				}			
				else {
					// Any other media.* key is looked up in the feed by its full path.
					sRes = feed.getStringPropertyByPath(tempExpr);
					if (sRes != null && sRes.length() == 0)
						sRes = "-";
				}
			}
		}
		
		if (sRes == null)
			sRes = tempExpr;
		
		// Each result is percent-encoded once, so "a b" becomes "a%20b".
		sRes = Uri.encode(sRes);

		// Continuing the example, "a%20b" becomes "a%2520b".
		if (bEncoded) {
			// Replace again '%' char to preserve encoding
			sRes = sRes.replace("%", "%25");
		}
		
		return sRes;		
	}
	
	public void setEventsListener(IAdsComponentListener listener) {
		mListener = listener;
	}
	
	public void setAdsUrl(String adsUrl) {
		mAdsUrl = adsUrl;
	}
	
	/**
	 * Inserts this view at index 0 of the container, below its other children, filling it and
	 * centred.
	 */
	public void attachToVideoPlayerContainer(VideoPlayerContainer container) {
		mVideoPlayerContainer = container;

		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lParams.gravity = Gravity.CENTER;
		mVideoPlayerContainer.addView(this, 0, lParams);
		mVideoPlayerContainer.requestLayout();
		mVideoPlayerContainer.forceLayout();
	}

	/**
	 * Registers for the view's player events and hides the view at once so that the ad layer is on
	 * top.
	 */
	public void setVideoPlayerView(VideoPlayerView videoPlayerView) {
		mVideoPlayerView = videoPlayerView;
		if (mVideoPlayerView != null)	
			mVideoPlayerView.setEventsListener(this);
		
		hideVideoPlayerLayer();
	}
	
	public void setResumeVideoAutomatically(boolean value) {
		mResumeVideoAutomatically = value;
	}

	/**
	 * Only event type 13 does anything. With ads enabled and no resume after an activity resume, a
	 * URL from setAdsUrl or else from the config triggers a request and returns false; otherwise
	 * the content view is shown and true is returned.
	 */
	@Override
	public boolean onPlayerEvent(int iInEventType) {
				
		if (mAdsEnabled) {
			if (13 == iInEventType) {
				if (!mVideoPlayerView.isResumingAfterActivityResume()) {
					if (mAdsUrl == null || mAdsUrl.length() == 0) {
						// A URL taken from the config is stored, so later events reuse it.
						mAdsUrl = ConfigModel.getInstance().getAdsUrl();
					}
	
					if (mAdsUrl != null && mAdsUrl.length() > 0) {
						requestAd();
						return false;
					}
				}				
			}
		}

		if (13 == iInEventType) {
			showVideoPlayerLayer();
		}
		
		return true;
	}
	
	/**
	 * Shows this overlay and takes the content view out of layout with GONE.
	 */
	private void hideVideoPlayerLayer() {
		setVisibility(View.VISIBLE);
		if (mVideoPlayerView != null) {
			((View)mVideoPlayerView).setVisibility(View.GONE);
			mVideoPlayerContainer.requestLayout();
			((View)mVideoPlayerView).requestLayout();
			mVideoPlayerContainer.forceLayout();
		}
	}

	private void showVideoPlayerLayer() {
		setVisibility(View.GONE);
		if (mVideoPlayerView != null) {
			((View)mVideoPlayerView).setVisibility(View.VISIBLE);
			// Re-applies the view's current full-screen mode once it is visible again.
			mVideoPlayerView.setFullScreenMode(mVideoPlayerView.getFullScreenMode());
			mVideoPlayerContainer.requestLayout();
			((View)mVideoPlayerView).requestLayout();
			mVideoPlayerContainer.forceLayout();
		}
	}

	@Override
	public boolean onPlayerExtendedEvent(int iInEventType, int extra1, int extra2) {
		return true;
	}

	/**
	 * Invoked through the ad player holder's completion callback and forwarded to the loader's
	 * contentComplete.
	 */
	@Override
	public void onComplete() {
		Log.d("Url Options", "AdEvent On Complete");
		mAdsLoader.contentComplete();
	}

	/**
	 * Marks the ad as started and loaded, which also turns a pending timeout into a no-op.
	 */
	@Override
	public void onVideoPrepared() {
		mIsAdStarted = true;
		mIsAdPlaying = true;
		mAdsLoaded = true;

		showProgressBar(false);
	}

	/**
	 * A failing ad video returns straight to content.
	 */
	@Override
	public void onVideoError() {
		resumeContentVideo();
	}
	
	/**
	 * Does nothing unless both the content view and its progress bar exist.
	 */
	private void showProgressBar(boolean show) {
		if (mVideoPlayerView != null) {
			View progressBar = mVideoPlayerView.getProgressBarControl(); 
			if (progressBar != null) {
				if (show)
					progressBar.setVisibility(View.VISIBLE);
				else
					progressBar.setVisibility(View.GONE);
			}
		}		
	}

	@Override
	public void onAdEvent(AdEvent event) {
		Log.d("Url Options", "AdEvent: " + event.toString() + ", Ads Interrupted: " + mAdsInterrupted);

		if (mAdsInterrupted)
			return;
		
		// Any accepted event cancels the timeout and counts as the ad being loaded.
		timeOutHandler.removeMessages(0);
		
		mAdsLoaded = true;
		
		// AdEventType is ALL_ADS_COMPLETED when all ads are finished playing.
		switch (event.getType()) {
		// Destroys the manager and reports completion, but does not resume content by itself.
		case ALL_ADS_COMPLETED:
		case COMPLETED:
			mIsAdStarted = false;
			mIsAdPlaying = false;

			if (mAdsManager != null) {
				mAdsManager.destroy();
				mAdsManager = null;
			}
			if (mListener != null) {
				mListener.onAdsTrackProgress(IAdsComponentListener.ADS_PROGRESS_COMPLETED);
			}
			break;
			
		case CONTENT_PAUSE_REQUESTED:
			if (mListener != null) 
				mListener.onPauseContentRequested();
			break;

		case CONTENT_RESUME_REQUESTED:
			if (mListener != null) 
				mListener.onResumeContentRequested();
			
			resumeContentVideo();			
			break;

		case FIRST_QUARTILE:
			if (mListener != null) 
				mListener.onAdsTrackProgress(IAdsComponentListener.ADS_PROGRESS_FIRST_QUARTILE);
			break;
			
		case MIDPOINT:
			if (mListener != null) 
				mListener.onAdsTrackProgress(IAdsComponentListener.ADS_PROGRESS_MIDPOINT);
			break;
			
		case PAUSED:
			mIsAdPlaying = false;
			if (mListener != null) 
				mListener.onAdsPaused();
			break;
			
		case RESUMED:
			mIsAdPlaying = true;
			if (mListener != null) 
				mListener.onAdsResumed();
			break;
			
		case STARTED:
			mIsAdStarted = true;
			mIsAdPlaying = true;
			
			//Fix the Ad player size
			mAdsPlayerHolder.resizeVideo();
			
			if (mListener != null) 
				mListener.onAdsStarted();
			
			showProgressBar(false);
			break;
			
		case THIRD_QUARTILE:
			if (mListener != null) 
				mListener.onAdsTrackProgress(IAdsComponentListener.ADS_PROGRESS_THIRD_QUARTILE);
			break;
			
		// AdEvents reach this class only through the manager's listener, registered in
		// onAdsManagerLoaded. The overlay is shown and content hidden before the manager starts.
		case LOADED:
			mAdsPlayerHolder.showVideoAdsLayer();
			hideVideoPlayerLayer();
			mAdsManager.start();
			if (mListener != null) 
				mListener.onAdsLoaded();
			break;

		default:
			break;
		}
	}

	/**
	 * Always hides the ad layer and destroys the manager; content is shown and resumed only with
	 * automatic resume on and a view set.
	 */
	private void resumeContentVideo() {
		mAdsPlayerHolder.hideVideoAdsLayer();
		mAdsPlayerHolder.setVisibility(View.GONE);
		
		if (mAdsManager != null) {
			mAdsManager.destroy();
			mAdsManager = null;
		}
		if (mResumeVideoAutomatically && mVideoPlayerView != null) {
			showProgressBar(true);
			showVideoPlayerLayer();
			mVideoPlayerView.resume();		
		}
	}

	public boolean isAdPlaying() {
		return mIsAdPlaying;
	}
	
	public boolean isAdStarted() {
		return mIsAdStarted;
	}
	
	public void setAdsEnabled(boolean value){
		mAdsEnabled = value;
	}	

	/**
	 * Acts only on a started ad with a manager that is currently playing; the resulting PAUSED
	 * event clears mIsAdPlaying.
	 */
	public void pauseAd() {
		Log.d("Player", "pauseResumeAd");
		if (mIsAdStarted && mAdsManager != null) {
			if (mIsAdPlaying) {
				mAdsManager.pause();
			}
		}
	}

	/**
	 * The mirror of pauseAd: it resumes only a started, paused ad, and the RESUMED event sets
	 * mIsAdPlaying.
	 */
	public void resumeAd() {
		Log.d("Player", "pauseResumeAd");
		if (mIsAdStarted && mAdsManager != null) {
			if (!mIsAdPlaying) {
				mAdsManager.resume();
			}
		}		
	}

	/**
	 * Restores a started ad through the holder and re-arms the 10-second timeout, with the flags
	 * cleared so that a stalled restore falls back to content.
	 */
	public void onResume() {
		//Restore playback from last known position
		if (mAdsPlayerHolder != null && mIsAdStarted) {
			Log.d("Player-Ads", "Restoring playback from last position");		
			
			showProgressBar(true);
			
			mAdsInterrupted = false;
			mAdsLoaded = false;
			mAdsPlayerHolder.resumeContent();
			
			timeOutHandler.removeMessages(0);
			timeOutHandler.sendEmptyMessageDelayed(0, ADS_TIMEOUT);
		}
	}

	/**
	 * Saves the position only for a started ad; onResume restores playback from it.
	 */
	public void onPause() {
		if (mAdsPlayerHolder != null && mIsAdStarted) {
			Log.d("Player-Ads", "onPause. Saving position");		
			mAdsPlayerHolder.savePosition();
		}
	}
	
	/**
	 * Cancels a pending timeout and destroys any manager; the loader is kept.
	 */
	public void onDestroy() {
		timeOutHandler.removeMessages(0);
		if (mAdsManager != null) {
			mAdsManager.destroy();
			mAdsManager = null;
		}
	}
	
	/**
	 * Listeners are attached before init, and playback starts later, on LOADED.
	 */
	@Override
	public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {

		// Ads were successfully loaded, so get the AdsManager instance. AdsManager has
		// events for ad playback and errors.
		mAdsManager = event.getAdsManager();
		// Attach event and error event listeners.
		mAdsManager.addAdErrorListener(this);
		mAdsManager.addAdEventListener(this);
	
		mAdsManager.init();
	}

	/**
	 * Errors from both the loader and the manager end the ad and return to content, and cancel
	 * the timeout.
	 */
	@Override
	public void onAdError(AdErrorEvent errorEvent) {
		Log.e("Player", "AdEvent-Error: " + errorEvent.getError());
		
		timeOutHandler.removeMessages(0);
		
		if (mListener != null) {
			mListener.onAdsError(errorEvent.getError().toString());
		}
		
		resumeContentVideo();
	}

	/**
	 * Mirrors mIsAdStarted, so the plugin counts as active for the whole ad, paused or not.
	 */
	@Override
	public boolean isPluginActive() {
		return mIsAdStarted;
	}

	@Override
	public boolean isPluginPlaying() {
		return mIsAdPlaying;
	}

	@Override
	public void pausePluginContent() {
		pauseAd();
	}

	@Override
	public void resumePluginContent() {
		resumeAd();		
	}
}
