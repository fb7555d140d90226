// Stand-in for the video player SDK that hosts the plug-ins: the stream's media feed, a JSON document.
package com.akamai.media;

import org.json.JSONException;
import org.json.JSONObject;

public class AMPFeed {
    private final JSONObject mFeed;

    public AMPFeed(String json) throws JSONException {
        mFeed = new JSONObject(json);
    }

    public String getClipTitle() {
        return getStringPropertyByPath("media.title");
    }

    /** The value at a dotted path such as "media.x.y", or null when there is none. */
    public String getStringPropertyByPath(String path) {
        Object node = mFeed;
        for (String key : path.split("\\.")) {
            if (!(node instanceof JSONObject)) {
                return null;
            }
            node = ((JSONObject) node).opt(key);
        }
        return node == null || node instanceof JSONObject ? null : node.toString();
    }
}
