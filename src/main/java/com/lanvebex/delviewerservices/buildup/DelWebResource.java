/*
 * Fetches a resource's progressive expansion and parses it into the map that both the build-up
 * payload and the resource context read from.
 */
package com.lanvebex.delviewerservices.buildup;

import com.lanvebex.delviewerservicesutils.DELWebCommonAPIs;
import com.lanvebex.delviewerservicesutils.DELWebViewerHelper;

import jakarta.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class DelWebResource {
	public static String getResourceData(Context context, String resourceId, JsonObject filterParam) throws Exception {
		// The request is built from the "resourceExpand" template with an extra argument of 1,
		// outside the try, so only a failure of the expand call gets the prefix.
		String resourceProgressiveExpandPayload = DELWebViewerHelper.getProgressiveExpandPayload(resourceId,DELWebViewerHelper.getWebServicesPayload().getJsonObject("resourceExpand"), filterParam, null, 1).toString();
		String progressiveExpandResponse = null;
		try {
			progressiveExpandResponse = DELWebCommonAPIs.getCVExpandV2Data(context, resourceProgressiveExpandPayload);
		} catch (Exception e) {
			throw (new Exception("Resource Progressive Expand Call: "+ e.getMessage()));
		}

		return progressiveExpandResponse;
	}

	public static Map<String, Object> parseResourceData(String resourceData) throws Exception {
		Map<String, Object> response = new HashMap<String, Object>();
		// A null response gives an empty map.
		if(null != resourceData) {
			response = DELWebViewerHelper.parseProgressiveExpandData(resourceData);
		}
		return response;
	}

}
