// Stand-in for the video player SDK that hosts the plug-ins: the player's configuration, which the
// host loads from a JSON document such as {"enablePreroll": true, "adsUrl": "..."}.
package com.akamai.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigModel {
    private static final ConfigModel sInstance = new ConfigModel();
    private JSONObject mConfig;

    public static ConfigModel getInstance() {
        return sInstance;
    }

    public void load(String json) throws JSONException {
        mConfig = new JSONObject(json);
    }

    public boolean isConfigLoaded() {
        return mConfig != null;
    }

    public boolean getEnablePreroll() {
        return mConfig != null && mConfig.optBoolean("enablePreroll");
    }

    public String getAdsUrl() {
        return mConfig == null ? null : mConfig.optString("adsUrl", null);
    }
}
