/*
 * Builds the JSON answers for two service calls on a manufacturing process: an initial build-up
 * payload and a context listing. The build-up payload is a workplan holding operations,
 * manufactured items, resources and links. The context listing holds the item and resource paths
 * that no operation link already covers. Both calls read the process, manufactured-item and
 * optional resource ids plus a filter from the request JSON. They fetch and parse expansions
 * through DelWebProcess, DelWebMfg and DelWebResource, then serialize the result with Jackson. All
 * methods are static and share only the logger.
 */
package com.lanvebex.delviewerservices.buildup;

import com.lanvebex.delviewerservicesutils.DELWebViewerHelper;
import com.lanvebex.delviewerservicesutils.DELWebViewerHelperV2;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpSession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DelWebBuildUp {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger("DelWebBuildUp");

    /**
     * Splits an epoch millisecond count into hour, minute, second and millisecond of the UTC day;
     * for 3,723,045 ms it returns "01:02:03:45", because the millisecond field is printed with %d
     * and not zero-padded.
     */
    private static String getDateformat(long milis) throws Exception {
        long millis  = milis % 1000;
    	long second = (milis / 1000) % 60;
        long minute = (milis / (1000 * 60)) % 60;
        long hour = (milis / (1000 * 60 * 60)) % 24;

        return String.format("%02d:%02d:%02d:%d", hour, minute, second, millis);
    }

	/**
	 * Returns one entry for each candidate path in rirPaths that overlaps no item path; each entry
	 * holds the path under "path" and, for manufacturing context, "category" set to "context".
	 */
	private static List<Map<String, Object>> computeContext(List<List<String>> itemPaths, List<List<String>> rirPaths, JsonArray installPath, Boolean isMfgContext) throws Exception {
		List<Map<String, Object>> contextArray = new ArrayList<Map<String,Object>>();
		List<String> itemPathsCombined = new ArrayList<String>();
		Map<String, Object> contextObj = null;
		int itemLen = itemPaths.size();
		// Each item path is flattened to one ", "-joined string so candidates can be compared
		// against it by substring below.
		for(int i=0;i<itemLen;i++) {
			itemPathsCombined.add(String.join(", ", itemPaths.get(i)));
		}

		int rirLen = rirPaths.size();
		for(int i=0;i<rirLen;i++) {
			List<String> path = rirPaths.get(i);
			List<String> matches = null;
			// With no item paths there is nothing to compare against, so every candidate counts as
			// unmatched and is kept.
			if(0 < itemLen && 0 < rirLen) {
				String finalPath = String.join(", ", path);
				// A match is containment in either direction: item ["A","B"] gives "A, B", which
				// lies inside candidate "A, B, C", so that candidate is dropped; candidate ["A"]
				// lies inside "A, B" and is dropped too.
				matches = itemPathsCombined.stream()
						  .filter(s -> (finalPath.indexOf(s) > -1 || s.indexOf(finalPath) > -1))
						  .collect(Collectors.toList());
			} else {
				matches = new ArrayList<String>();
			}

			if(matches.size() == 0) {
				// An install path of three or more entries is prepended as [installPath[0],
				// installPath[1], ...path], since the second insert at index 0 pushes the first
				// right. The candidate list itself is changed in place. getContext passes an empty
				// array when no install path is given, so nothing is added.
				if(null != installPath && 3<= installPath.size()) {
					String installPathPid = installPath.getString(1);
					path.add(0, installPathPid);
					String isinstanceofAtr = installPath.getString(0);
					path.add(0, isinstanceofAtr);
				}
				contextObj = new HashMap<String, Object>();
				contextObj.put("path", path);
				// isMfgContext is unboxed here, so a null argument throws; the resource caller
				// passes false and its entries get no category.
				if(isMfgContext) {
					contextObj.put("category", "context");
				}
				contextArray.add(contextObj);
			}
			matches = null;
		}

		return contextArray;
	}

	/**
	 * Keeps only resource instances whose "symbolicid" is among the capable-resource ids and turns
	 * each into the path [isaggregatingby, pid, isinstanceof]. resourceDataObj must carry an
	 * "instances" list or size() fails.
	 */
	private static List<List<String>> computeResourcePaths(List<String> capRscSymbolicIds, Map<String, Object> resourceDataObj) throws Exception {
		List<Map<String, String>> instanceData = (List<Map<String, String>>) resourceDataObj.get("instances");
		List<List<String>> paths = new ArrayList<List<String>>();

		List<String> path = null;
		Map<String, String> instanceObj = null;
		int instanceLen = instanceData.size();
		for(int i=0;i<instanceLen;i++) {
			instanceObj = instanceData.get(i);
			if(capRscSymbolicIds.indexOf(instanceObj.get("symbolicid"))>-1) {
				path = new ArrayList<String>();
				path.add(instanceObj.get("isaggregatingby"));
				path.add(instanceObj.get("pid"));
				path.add(instanceObj.get("isinstanceof"));
				paths.add(path);
			}
		}
		return paths;
	}

	/**
	 * Reuses computeContext with the capable-resource paths as the paths to exclude and the
	 * resource's own rirPaths as candidates, with no install path and no category.
	 */
	private static List<Map<String, Object>> computeResourceContext(List<String> capRscSymbolicIds, Map<String, Object> resourceDataObj) throws Exception {
		return computeContext(computeResourcePaths(capRscSymbolicIds, resourceDataObj), (List<List<String>>) resourceDataObj.get("rirPaths"), null, false);
	}

	/**
	 * Assembles {version "1.0", workplan {...}} from the parsed process, item and resource maps;
	 * if the process or item map is empty the result is an empty map. Both must be non-null, while
	 * a null or empty resource map yields empty references and instances lists.
	 */
	public static Map<String, Object> prepareInitBuildUpPayload(Map<String, Object> processData, Map<String, Object> mfgItemData, Map<String, Object> resourceData) throws Exception {
		Map<String, Object> initBuildUpPayload = new HashMap<String, Object>();

		try {
			Map<String, Object> workplanObj = new HashMap<String, Object>();
			Map<String, Object> operations = new HashMap<String, Object>();
			Map<String, Object> mfgItems = new HashMap<String, Object>();
			Map<String, Object> resources = new HashMap<String, Object>();

			if (!processData.isEmpty() && !mfgItemData.isEmpty()) {
				operations.put("references", processData.get("references"));
				operations.put("instances", processData.get("instances"));

				mfgItems.put("references", mfgItemData.get("references"));
				mfgItems.put("instances", mfgItemData.get("instances"));

				if(null != resourceData && !resourceData.isEmpty()) {
					resources.put("references", resourceData.get("references"));
					resources.put("instances", resourceData.get("instances"));
				} else {
					resources.put("references", new ArrayList<Object>());
					resources.put("instances", new ArrayList<Object>());
				}

				// Workplan identity and links come from the process map, with workplanId becoming
				// pid and mfgScopeId becoming scopedItem.
				workplanObj.put("pid", processData.get("workplanId"));
				workplanObj.put("name", processData.get("name"));
				workplanObj.put("scopedItem", processData.get("mfgScopeId"));
				workplanObj.put("manufactureditems", mfgItems);
				workplanObj.put("operations", operations);
				workplanObj.put("resources", resources);
				workplanObj.put("links", processData.get("links"));
				initBuildUpPayload.put("version", "1.0");
				initBuildUpPayload.put("workplan", workplanObj);
			}

			operations = null;
			mfgItems = null;
			workplanObj = null;
			resources = null;
		} catch (Exception e) {
			throw new Exception(e);
		}
		return initBuildUpPayload;
	}

	// InitBuildUp V1 calculation
	private static Map<String, Object> getInitBuildupData(Context context, String sessionId, String requestData) throws Exception {
		// Fetches and parses the process, item and optional resource expansions in that order,
		// because the item fetch needs the implemented paths the process parse yields. Returns
		// processId, mfgId and the payload under initBuildUp.
		long startime = System.currentTimeMillis();
		LOGGER.debug("getInitBuildupData -> Session Id: "+sessionId+" Before InitBuildup computation: " + getDateformat(startime));

		Map<String, Object> response = new HashMap<String, Object>();
		try {
			JsonReader jr = Json.createReader(new StringReader(requestData));
			JsonObject inputJson = jr.readObject();
			jr.close();

			Map<String, Object> compositeExpandResponseMap = new HashMap<String, Object>();
			Map<String, Object> initBuildUpPayload = new HashMap<String, Object>();
			Map<String, Object> resourceProgressiveExpandResponse = new HashMap<String, Object>();
			String processId = null;
			String mfgId = null;
			String resourceId = null;
			JsonObject filterParam = null;

			// Each id is read only when its wrapper object has an "id" key; getString still throws
			// if "id" holds a non-string value.
			processId = (inputJson.containsKey("dsprcs:MfgProcess") && inputJson.getJsonObject("dsprcs:MfgProcess").containsKey("id"))? inputJson.getJsonObject("dsprcs:MfgProcess").getString("id"): null;
			mfgId = (inputJson.containsKey("dsprcs:Mfg") && inputJson.getJsonObject("dsprcs:Mfg").containsKey("id"))? inputJson.getJsonObject("dsprcs:Mfg").getString("id") : null;
			resourceId = (inputJson.containsKey("dsprcs:Resource") && inputJson.getJsonObject("dsprcs:Resource").containsKey("id"))? inputJson.getJsonObject("dsprcs:Resource").getString("id") : null;
			filterParam = (inputJson.containsKey("filter"))? inputJson.getJsonObject("filter") : null;

			// A missing or empty process or item id fails here; the catch below wraps it, so
			// callers receive it as the cause of another Exception.
			if(null == processId || null == mfgId || processId.isEmpty() || mfgId.isEmpty()) {
				throw new Exception("Invalid Input");
			} else {
				// fetchOperationRL is false on this build-up path, while the context path passes
				// true.
				String compositeExpandResponse = DelWebProcess.getProcessData(context, processId, mfgId, filterParam, false, null);
				compositeExpandResponseMap = DelWebProcess.parseProcessData(compositeExpandResponse);
				LOGGER.debug("getInitBuildupData -> Session Id: "+sessionId+" Process expand response : " + compositeExpandResponse);
				compositeExpandResponse = null;

				// The item expansion is driven by the implementedMFGPaths list taken from the
				// parsed process data.
				String mfgExpandResponse = DELWebViewerHelper.getMfgItemsData(context, sessionId, mfgId, (List<List<String>>) compositeExpandResponseMap.get("implementedMFGPaths"));
				Map<String, Object> mfgData = DELWebViewerHelper.parseMfgItemsData(mfgExpandResponse, mfgId);
				mfgExpandResponse = null;

				// Without a resource id the resource map stays empty, which
				// prepareInitBuildUpPayload turns into empty resource lists.
				if(null != resourceId && !resourceId.isEmpty()) {
					String resourceExpandResponse = DelWebResource.getResourceData(context, resourceId, filterParam);
					resourceProgressiveExpandResponse = DelWebResource.parseResourceData(resourceExpandResponse);
					resourceExpandResponse = null;
				}
				initBuildUpPayload = prepareInitBuildUpPayload(compositeExpandResponseMap, mfgData, resourceProgressiveExpandResponse);
				response.put("processId", processId);
				response.put("mfgId", mfgId);
				response.put("initBuildUp", initBuildUpPayload);

				compositeExpandResponseMap = null;
				mfgData =  null;
				resourceProgressiveExpandResponse = null;
				initBuildUpPayload = null;
				filterParam = null;
			}
		} catch (Exception e) {
			throw new Exception(e);
		}

		long endTime = System.currentTimeMillis();
		LOGGER.debug("getInitBuildupData -> Session Id: "+sessionId+" After InitBuildup computation: " + getDateformat(endTime));
		return response;
	}

	/**
	 * Returns JSON with the request echoed under "input" and, under "results", mfgContext plus
	 * resourceContext when a resource id is given. Ids are not checked here;
	 * getMFGAndCapRscLinksInfo and getMfgPaths throw when process or item id is null.
	 */
	public static String getContext(Context context, HttpSession httpSession, String requestPayload) throws Exception {
		Map<String, Object> response = new HashMap<String, Object>();
		try {
			JsonReader jr = Json.createReader(new StringReader(requestPayload));
			JsonObject inputJson = jr.readObject();
			jr.close();

			String processId = null;
			String mfgId = null;
			String resourceId = null;
			JsonArray installPath = null;
			JsonObject filterParam = null;

 			processId = (inputJson.containsKey("dsprcs:MfgProcess") && inputJson.getJsonObject("dsprcs:MfgProcess").containsKey("id"))? inputJson.getJsonObject("dsprcs:MfgProcess").getString("id"): null;
 			mfgId = (inputJson.containsKey("dsprcs:Mfg") && inputJson.getJsonObject("dsprcs:Mfg").containsKey("id"))? inputJson.getJsonObject("dsprcs:Mfg").getString("id") : null;
 			resourceId = (inputJson.containsKey("dsprcs:Resource") && inputJson.getJsonObject("dsprcs:Resource").containsKey("id"))? inputJson.getJsonObject("dsprcs:Resource").getString("id") : null;
 			// A missing install path becomes an empty array, which computeContext treats like none
 			// because it needs at least three entries.
 			installPath = (inputJson.containsKey("dsprcs:Mfg") && inputJson.getJsonObject("dsprcs:Mfg").containsKey("installPath"))? inputJson.getJsonObject("dsprcs:Mfg").getJsonArray("installPath") : Json.createArrayBuilder().build();
 			filterParam = (inputJson.containsKey("filter"))? inputJson.getJsonObject("filter") : null;

			List<Map<String, Object>> mfgContext = null;
			List<Map<String, Object>> resourceContext = new ArrayList<Map<String, Object> >();

			Map<String, Object> result = new HashMap<String, Object>();
			Map<String, Object> compositeExpandResponseMap = DelWebProcess.getMFGAndCapRscLinksInfo(context, httpSession, processId, mfgId, filterParam);
			// Item paths linked to operations are excluded from the manufactured item's rirPaths;
			// the remaining paths, with the install path prepended, form the manufacturing
			// context.
			mfgContext = computeContext((List<List<String>>) compositeExpandResponseMap.get("itemPaths"), DelWebMfg.getMfgPaths(context, httpSession, mfgId, filterParam), installPath, true);
			result.put("mfgContext", mfgContext);

			if(null != resourceId && !resourceId.isEmpty()) {
				// capRscSymbolicIds gathers the capable resources of all operations, so only those
				// resource instances count as already covered.
				List<String> capRscSymbolicIds = (List<String>) compositeExpandResponseMap.get("capRscSymbolicIds");
				String progressiveExpandResponse = DelWebResource.getResourceData(context, resourceId, filterParam);
				// A null expansion leaves resourceContext as the empty list, so the key is still
				// written.
				if(progressiveExpandResponse != null) {
					resourceContext = computeResourceContext(capRscSymbolicIds, DelWebResource.parseResourceData(progressiveExpandResponse));
				}
				result.put("resourceContext", resourceContext);
			}

			// The request text is parsed again with Jackson so it is embedded as a JSON object
			// rather than as an escaped string.
			response.put("input", new ObjectMapper().readValue(requestPayload,HashMap.class));
			response.put("results", result);
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception(e);
		}

		return new ObjectMapper().writeValueAsString(response);
	}

	/**
	 * Only version "V1" uses the local computation; any other value, null included, goes to the V2
	 * helper. Only the initBuildUp entry is serialized, so processId and mfgId do not reach the
	 * caller.
	 */
	public static String getInitBuildup(Context context, HttpSession httpSession, String requestPayload, String version) throws Exception {
		Map<String, Object> initBuildUp = null;
		String initBuildUpResponse = null;
		String sessionID = null;
		// httpSession must be non-null; its id tags every log line of the call.
		sessionID = httpSession.getId();
		long startTime = System.currentTimeMillis();
		LOGGER.debug("getInitBuildup -> Session Id: "+sessionID+" invoked with payload: " + requestPayload);
		LOGGER.debug("getInitBuildup -> Session Id: "+sessionID+" Before init BuildUp computation: " + getDateformat(startTime));
		try {
			if( null!=version && version.equals("V1")) {
				initBuildUp = getInitBuildupData(context, sessionID, requestPayload);
			} else {
				initBuildUp = DELWebViewerHelperV2.getInitBuildupDataV2(context, sessionID, requestPayload, false, null);
			}
			initBuildUpResponse = new ObjectMapper().writeValueAsString(initBuildUp.get("initBuildUp"));
			initBuildUp = null;
		} catch (Exception e) {
			long endTime = System.currentTimeMillis();
			LOGGER.debug("getInitBuildup -> Session Id: "+sessionID+" Error Occurred: " + getDateformat(endTime));
			LOGGER.catching(e);
			// The new exception carries only the original message text; the cause itself is logged
			// by catching just above.
			throw new Exception("Error occurred while getting buildup content due to "+ e.getMessage());
		} finally {
			// Runs on success and failure alike, so a failed call logs both the error time and
			// this end time.
			long endTime = System.currentTimeMillis();
			LOGGER.debug("getInitBuildup -> Session Id: "+sessionID+" After Init Buildup computation: " + getDateformat(endTime));
		}
		return initBuildUpResponse;
	}

}
