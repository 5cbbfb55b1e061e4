package com.lanvebex.delviewerservicesutils;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import matrix.db.Context;

/**
 * Calls the platform's expand services at the context's address and returns the answer's body.
 */
public class DELWebCommonAPIs {

	/**
	 * Progressive expand of the payload built by DELWebViewerHelper.getProgressiveExpandPayload.
	 */
	public static String getCVExpandV2Data(Context context, String payload) throws Exception {
		return callService(context, "/cvExpand", payload);
	}

	/**
	 * Composite expand of the process; the item id, filter and group id are sent only when given.
	 */
	public static String getProcessExpandData(Context context, String processId, String mfgId, JsonObject filterParam, Boolean fetchOperationRL, String groupId) throws Exception {
		// processId and fetchOperationRL are always sent. A null processId makes add throw
		// NullPointerException, and so does a null Boolean, when it is unboxed.
		JsonObjectBuilder payload = Json.createObjectBuilder().add("processId", processId).add("fetchOperationRL", fetchOperationRL);
		if(null != mfgId) {
			payload.add("mfgId", mfgId);
		}
		if(null != filterParam) {
			payload.add("filter", filterParam);
		}
		if(null != groupId) {
			payload.add("groupId", groupId);
		}
		return callService(context, "/processExpand", payload.build().toString());
	}

	/**
	 * A new HttpClient is made per call. Any status but 200, including other 2xx, throws with the
	 * service name, status and body in the message.
	 */
	private static String callService(Context context, String service, String payload) throws Exception {
		// The service path is appended to the context's address as is, so the address should not
		// end in "/".
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(context.getServerUrl() + service))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(payload)).build(), HttpResponse.BodyHandlers.ofString());
		if(response.statusCode() != 200) {
			throw new Exception(service + " failed with status " + response.statusCode() + ": " + response.body());
		}
		return response.body();
	}
}
