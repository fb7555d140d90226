/*
 * Callbacks an app registers on the ad component to follow ad loading, playback, pause and resume
 * requests for content, and errors. The four constants are the values passed to
 * onAdsTrackProgress.
 */
package com.akamai.ads;

public interface IAdsComponentListener {
	
	public final static int ADS_PROGRESS_FIRST_QUARTILE = 0;
	public final static int ADS_PROGRESS_MIDPOINT = 1;
	public final static int ADS_PROGRESS_THIRD_QUARTILE = 2;
	public final static int ADS_PROGRESS_COMPLETED = 3;
	
	public void onAdsError(String errorMessage);
	public void onPauseContentRequested();
	public void onResumeContentRequested();
	public void onAdsLoaded();
	public void onAdsStarted();
	public void onAdsPaused();
	public void onAdsResumed();
	public void onAdsTrackProgress(int progress);


}
