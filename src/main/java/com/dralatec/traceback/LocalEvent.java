package com.dralatec.traceback;

import org.json.JSONObject;

public interface LocalEvent {
	void onEvent(JSONObject extraData, Object... networkParam);
}
