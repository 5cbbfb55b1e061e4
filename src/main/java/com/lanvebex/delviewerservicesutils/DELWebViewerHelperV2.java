/*
 * Reads the process, item and resource ids and the optional filter from the request JSON, and
 * rejects it unless both process and item ids are present and non-empty. It then runs the process
 * expand, the item expand along the process's implemented item paths, and the resource expand when
 * a resource id is given. The three parsed results are combined by
 * DelWebBuildUp.prepareInitBuildUpPayload.
 */
package com.lanvebex.delviewerservicesutils;

import com.lanvebex.delviewerservices.buildup.DelWebBuildUp;
import com.lanvebex.delviewerservices.buildup.DelWebProcess;
import com.lanvebex.delviewerservices.buildup.DelWebResource;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Init build-up for every version but V1, with the process expand's fetchOperationRL and groupId set by the caller.
 */
public class DELWebViewerHelperV2 {

	private static String getInputId(JsonObject inputJson, String key) {
		// An id counts only when the key holds an object with an id field, so {"dsprcs:Mfg":{}}
		// gives null.
		return (inputJson.containsKey(key) && inputJson.getJsonObject(key).containsKey("id")) ? inputJson.getJsonObject(key).getString("id") : null;
	}

	/**
	 * Returns the process and item ids and, under "initBuildUp", the build-up of the payload's process, item and optional resource.
	 */
	public static Map<String, Object> getInitBuildupDataV2(Context context, String sessionId, String requestData, boolean fetchOperationRL, String groupId) throws Exception {
		JsonObject inputJson = null;
		try (JsonReader jr = Json.createReader(new StringReader(requestData))) {
			inputJson = jr.readObject();
		}
		String processId = getInputId(inputJson, "dsprcs:MfgProcess");
		String mfgId = getInputId(inputJson, "dsprcs:Mfg");
		String resourceId = getInputId(inputJson, "dsprcs:Resource");
		// The filter goes to the process and resource expands, but the item expand gets none.
		JsonObject filterParam = inputJson.containsKey("filter") ? inputJson.getJsonObject("filter") : null;
		// Empty ids are rejected like missing ones, for example a process id of "". The resource
		// id is optional.
		if(null == processId || null == mfgId || processId.isEmpty() || mfgId.isEmpty()) {
			throw new Exception("Invalid Input");
		}

		Map<String, Object> processData = DelWebProcess.parseProcessData(DelWebProcess.getProcessData(context, processId, mfgId, filterParam, fetchOperationRL, groupId));
		// The process data must be parsed first, because its implementedMFGPaths limit which item
		// branches are expanded.
		String mfgExpandResponse = DELWebViewerHelper.getMfgItemsData(context, sessionId, mfgId, (List<List<String>>) processData.get("implementedMFGPaths"));
		Map<String, Object> mfgData = DELWebViewerHelper.parseMfgItemsData(mfgExpandResponse, mfgId);
		// Without a resource id the build-up still receives a map, just an empty one.
		Map<String, Object> resourceData = new HashMap<String, Object>();
		if(null != resourceId && !resourceId.isEmpty()) {
			resourceData = DelWebResource.parseResourceData(DelWebResource.getResourceData(context, resourceId, filterParam));
		}

		Map<String, Object> response = new HashMap<String, Object>();
		response.put("processId", processId);
		response.put("mfgId", mfgId);
		response.put("initBuildUp", DelWebBuildUp.prepareInitBuildUpPayload(processData, mfgData, resourceData));
		return response;
	}
}
