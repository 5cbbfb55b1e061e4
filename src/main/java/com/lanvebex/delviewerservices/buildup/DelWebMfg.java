/*
 * Fetches the progressive expansion of one manufactured item and returns the rirPaths list from
 * its parsed result, which getContext uses as candidate context paths.
 */
package com.lanvebex.delviewerservices.buildup;

import com.lanvebex.delviewerservicesutils.DELWebCommonAPIs;
import com.lanvebex.delviewerservicesutils.DELWebViewerHelper;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class DelWebMfg {
	public static List<List<String>> getMfgPaths(Context context, HttpSession httpSession, String mfgId, JsonObject filterParam) throws Exception {
		String progressiveExpandResponse = null;
		List<List<String>> rirPaths = new ArrayList<List<String>>();
		Map<String, Object> response = null;
		JsonObject webServicePayload = null;

		// A null mfgId fails at once; an empty string still reaches the expand call.
		if(null != mfgId) {
			webServicePayload = DELWebViewerHelper.getWebServicesPayload();
			// The request body comes from the "mfgExpand" template in the shared web-services
			// payload, combined with the item id and filter.
			String mfgExpandPayload = DELWebViewerHelper.getProgressiveExpandPayload(mfgId,webServicePayload.getJsonObject("mfgExpand"), filterParam, null).toString();
			progressiveExpandResponse = DELWebCommonAPIs.getCVExpandV2Data(context, mfgExpandPayload);
			response = DELWebViewerHelper.parseProgressiveExpandData(progressiveExpandResponse);
			rirPaths = (List<List<String>>) response.get("rirPaths");
		} else {
			throw (new Exception("Invalid input, mfgId not available"));
		}

		return rirPaths;
	}
}
