/*
 * Fetches a process expansion and, for context computation, walks the returned JSON tree to
 * collect the item occurrence paths linked to operations and the distinct capable-resource ids.
 * parseProcessExpandResponse visits the top-level members. It hands each one to getLinkDetails for
 * operation occurrences or to getLinkDetailsFromWorkplan for process occurrences. Both recurse
 * into nested occurrences and append into the same two lists created at the top. The build-up path
 * instead parses through the shared helper via parseProcessData.
 */
package com.lanvebex.delviewerservices.buildup;

import com.lanvebex.delviewerservicesutils.DELWebCommonAPIs;
import com.lanvebex.delviewerservicesutils.DELWebViewerHelper;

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

import matrix.db.Context;

public class DelWebProcess {
	/**
	 * A null array gives an empty list; every element must be a JSON string or getString throws.
	 */
	private static List<String> JsonArrayToList(JsonArray jArray) throws Exception {
		List<String> list = new ArrayList<String>();
		if(jArray != null) {
	        for (int i=0;i<jArray.size();i++){
	            list.add(jArray.getString(i));
	        }
		}
		return list;
	}

	/**
	 * Loops up to totalItems rather than the member array length, so totalItems must not exceed
	 * the array size. Ids keep first-seen order and are skipped when already present, so the
	 * shared list stays free of duplicates across primary and secondary resources of all
	 * operations.
	 */
	private static void getCapableResourceLinks(JsonObject capableResource, List<String> capRscSymbolicIds) throws Exception {
		JsonObject capableResourceMember = null;
		int totalMembers = capableResource.getInt("totalItems");
		JsonArray capableResourceMembers = capableResource.getJsonArray("member");
		String symbolicid = null;

		for(int i=0;i<totalMembers;i++) {
			capableResourceMember = capableResourceMembers.getJsonObject(i);
			symbolicid = capableResourceMember.getString("bo.DELLmiIsPositioning.V_IsPositioning");
			if(capRscSymbolicIds.indexOf(symbolicid) == -1) {
				capRscSymbolicIds.add(symbolicid);
			}
			capableResourceMember = null;
		}
		capableResourceMembers = null;
	}

	/**
	 * For every occurrence under dsprcs:MfgOperationOcc that wraps a dsprcs:MfgOperation, adds one
	 * path per item specification member from its itemOcc array and collects the operation's
	 * primary and secondary capable-resource ids, then recurses into the occurrence.
	 */
	private static void getLinkDetails(JsonObject operationData, List<List<String>> itemPaths, List<String> capRscSymbolicIds) throws Exception {
		try{
			if(operationData.containsKey("dsprcs:MfgOperationOcc")) {
				JsonObject itemSpecOcc = null;
				JsonArray itemSpecOccMembers = null;

				JsonObject operationOcc = null;
				JsonObject operation = null;
				JsonArray workplanOccMembers = null;
				operation = operationData.getJsonObject("dsprcs:MfgOperationOcc");
				workplanOccMembers = operation.getJsonArray("member");
				// The loop bound and member array are read before operation is reassigned inside
				// the loop, so reusing that variable does not disturb the iteration.
				int operationOccLength = operation.getInt("totalItems");
				for(int i=0;i<operationOccLength;i++) {
					operationOcc = workplanOccMembers.getJsonObject(i);
					if(operationOcc.containsKey("dsprcs:MfgOperation")) {
						operation = operationOcc.getJsonObject("dsprcs:MfgOperation");

						// Item specifications are read from the occurrence, while capable
						// resources are read from the wrapped operation.
						if(operationOcc.containsKey("dsprcs:ItemSpecificationOcc")) {
							itemSpecOcc = operationOcc.getJsonObject("dsprcs:ItemSpecificationOcc");
							int itemSpecOccLength = itemSpecOcc.getInt("totalItems");

							itemSpecOccMembers = itemSpecOcc.getJsonArray("member");
							JsonObject itemSpecOccMember = null;
							JsonArray itemOccRef = null;
							for(int j=0;j<itemSpecOccLength;j++) {
								itemSpecOccMember = itemSpecOccMembers.getJsonObject(j);
								itemOccRef = itemSpecOccMember.getJsonArray("itemOcc");
								itemPaths.add(JsonArrayToList(itemOccRef));
								itemSpecOccMember = null;
								itemOccRef = null;
							}
							itemSpecOccMembers = null;
						}

						if(operation.containsKey("dsprcs:PrimaryCapableResource")) {
							getCapableResourceLinks(operation.getJsonObject("dsprcs:PrimaryCapableResource"), capRscSymbolicIds);
						}
						if(operation.containsKey("dsprcs:SecondaryCapableResource")) {
							getCapableResourceLinks(operation.getJsonObject("dsprcs:SecondaryCapableResource"), capRscSymbolicIds);
						}
					}

					// The recursive call descends only when this occurrence has its own
					// dsprcs:MfgOperationOcc, otherwise it returns without change; a failure deep
					// in the tree gains one "Operation data: " prefix per level it passes through.
					getLinkDetails(operationOcc, itemPaths, capRscSymbolicIds);
				}
				workplanOccMembers = null;
				operation = null;
				operationOcc = null;
			}
		}catch(Exception e) {
			throw (new Exception("Operation data: "+ e.getMessage()));
		}
	}

	/**
	 * Walks process occurrences the same way: each wrapped dsprcs:MfgProcess holding operation
	 * occurrences goes to getLinkDetails, and each occurrence is then recursed into so
	 * sub-processes at any depth are reached.
	 */
	private static void getLinkDetailsFromWorkplan(JsonObject workplanData, List<List<String>> itemPaths, List<String> capRscSymbolicIds) throws Exception {
		try {
			if(workplanData.containsKey("dsprcs:MfgProcessOcc")) {

				JsonObject process = null;
				JsonArray processOccMembers = null;

				JsonObject processOcc = null;

				process = workplanData.getJsonObject("dsprcs:MfgProcessOcc");
				processOccMembers = process.getJsonArray("member");
				int processOccLength = process.getInt("totalItems");
				for(int i=0;i<processOccLength;i++) {
					processOcc = processOccMembers.getJsonObject(i);
					if(processOcc.containsKey("dsprcs:MfgProcess")) {
						process = processOcc.getJsonObject("dsprcs:MfgProcess");
						if(process.containsKey("dsprcs:MfgOperationOcc")) {
							getLinkDetails(process, itemPaths, capRscSymbolicIds);
						}
					}
					getLinkDetailsFromWorkplan(processOcc, itemPaths, capRscSymbolicIds);
				}
				process = null;
				processOccMembers = null;
				processOcc = null;
			}
		}catch(Exception e) {
			throw (new Exception("Operation data: "+ e.getMessage()));
		}
	}

	/**
	 * The text is parsed before the try, so malformed JSON surfaces without the "Process Payload:
	 * " prefix; a member holding both keys is handled by both walkers.
	 */
	private static Map<String, Object> parseProcessExpandResponse(String responseData) throws Exception {
		JsonReader jr = Json.createReader(new StringReader(responseData));
		JsonObject compositeExpandResponse = jr.readObject();
		jr.close();

		List<List<String>> itemPaths = new ArrayList<List<String>>();
		List<String> capRscSymbolicIds = new ArrayList<String>();
		Map<String, Object> response = new HashMap<String, Object>();

		try {
			JsonArray compositeExpandResponseMembers = compositeExpandResponse.getJsonArray("member");
			JsonObject compositeExpandResponseMember = null;

			int totalMembers = compositeExpandResponse.getInt("totalItems");
			for(int i=0;i<totalMembers;i++) {
				compositeExpandResponseMember = compositeExpandResponseMembers.getJsonObject(i);
				if(compositeExpandResponseMember.containsKey("dsprcs:MfgOperationOcc")) {
					getLinkDetails(compositeExpandResponseMember, itemPaths, capRscSymbolicIds);
				}
				if(compositeExpandResponseMember.containsKey("dsprcs:MfgProcessOcc")) {
					getLinkDetailsFromWorkplan(compositeExpandResponseMember, itemPaths, capRscSymbolicIds);
				}
			}
			response.put("itemPaths", itemPaths);
			response.put("capRscSymbolicIds", capRscSymbolicIds);

		}catch(Exception e) {
			throw (new Exception("Process Payload: "+ e.getMessage()));
		}

		return response;
	}

	/**
	 * Only processId is checked and mfgId is forwarded as given; true is passed for
	 * fetchOperationRL, unlike the build-up path.
	 */
	public static Map<String, Object> getMFGAndCapRscLinksInfo(Context context, HttpSession httpSession, String processId, String mfgId, JsonObject filterParam) throws Exception {
		String compositeExpandResponse = null;
		Map<String, Object> response = null;
		if(null != processId) {
			compositeExpandResponse = getProcessData(context, processId, mfgId, filterParam, true, null);
			response = parseProcessExpandResponse(compositeExpandResponse);
		} else {
			throw (new Exception("Invalid input, Process Id not available"));
		}
		return response;
	}

	/**
	 * Failures are rethrown with a "Process Expand Call: " prefix, keeping only the message text
	 * and not the cause.
	 */
	public static String getProcessData(Context context, String processId, String mfgId, JsonObject filterParam, Boolean fetchOperationRL, String groupId) throws Exception {
		String compositeExpandResponse = null;
		try {
			compositeExpandResponse = DELWebCommonAPIs.getProcessExpandData(context, processId, mfgId, filterParam, fetchOperationRL, groupId);
		} catch (Exception e) {
			throw (new Exception("Process Expand Call: "+ e.getMessage()));
		}

		return compositeExpandResponse;
	}

	/**
	 * A null response yields an empty map, which makes prepareInitBuildUpPayload return an empty
	 * payload.
	 */
	public static Map<String, Object> parseProcessData(String processData) throws Exception {
		Map<String, Object> response = new HashMap<String, Object>();
		if(null != processData) {
			response = DELWebViewerHelper.parseProcessExpandResponse(processData);
		}
		return response;
	}

}
