/*
 * Builds progressive expand request bodies from templates loaded from a classpath resource, and
 * turns the platform's JSON answers into maps of plain lists and maps for the build-up. The
 * process expand answer is walked recursively from the workplan. The walk collects operations and
 * sub-processes with their parent ids, plus links to item paths and capable resources. The item
 * paths it gathers are what getMfgItemsData takes to limit the manufactured item expand, so the
 * process answer must be parsed first. The item expand's answer is then sorted by result kind.
 */
package com.lanvebex.delviewerservicesutils;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;

/**
 * Builds the expand payloads and parses the expand answers into plain maps and lists of strings.
 */
public class DELWebViewerHelper {
	/**
	 * Each pair is an occurrence key and the key of the reference inside each occurrence.
	 * Operations are read before sub-processes at every level. For example, a workplan with
	 * operation OP-1 and sub-process SP-1, whose reference holds OP-2, gives references OP-1,
	 * SP-1, OP-2.
	 */
	private static final String[][] OCCURRENCE_KINDS = { { "dsprcs:MfgOperationOcc", "dsprcs:MfgOperation" }, { "dsprcs:MfgProcessOcc", "dsprcs:MfgProcess" } };
	/**
	 * In a link, the category is the key without its "dsprcs:" prefix, for example
	 * PrimaryCapableResource.
	 */
	private static final String[] CAPABLE_RESOURCES = { "dsprcs:PrimaryCapableResource", "dsprcs:SecondaryCapableResource" };

	/**
	 * Null until the first getWebServicesPayload call; later calls return the same object.
	 */
	private static JsonObject webServicesPayload = null;

	/**
	 * The expand request templates, "mfgExpand" and "resourceExpand", read once from the resource file.
	 */
	public static JsonObject getWebServicesPayload() throws Exception {
		if(null == webServicesPayload) {
			try (JsonReader jr = Json.createReader(DELWebViewerHelper.class.getResourceAsStream("/webServicesPayload.json"))) {
				webServicesPayload = jr.readObject();
			}
		}
		return webServicesPayload;
	}

	public static JsonObject getProgressiveExpandPayload(String rootId, JsonObject template, JsonObject filterParam, List<List<String>> paths) throws Exception {
		// The depth comes from the template's expandDepth, and getInt throws when the template has
		// no such key.
		return getProgressiveExpandPayload(rootId, template, filterParam, paths, template.getInt("expandDepth"));
	}

	/**
	 * The template with the root, depth, and the filter and paths when given; without paths the whole tree is expanded.
	 */
	public static JsonObject getProgressiveExpandPayload(String rootId, JsonObject template, JsonObject filterParam, List<List<String>> paths, int depth) throws Exception {
		// The builder starts from a copy of the template's entries, and add replaces root and
		// expandDepth if the template already has them. The template itself is left unchanged.
		JsonObjectBuilder payload = Json.createObjectBuilder(template).add("root", rootId).add("expandDepth", depth);
		if(null != filterParam) {
			payload.add("filter", filterParam);
		}
		if(null != paths) {
			// Each inner list becomes a JSON array of id strings, keeping its order.
			payload.add("paths", Json.createArrayBuilder(paths));
		}
		return payload.build();
	}

	/**
	 * Sorts the expand results into "references", "instances" and "rirPaths".
	 */
	public static Map<String, Object> parseProgressiveExpandData(String responseData) throws Exception {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("references", new ArrayList<Object>());
		response.put("instances", new ArrayList<Object>());
		response.put("rirPaths", new ArrayList<Object>());
		// The answer must hold a results array of objects; each one is sorted by its kind field.
		List<Map<String, Object>> results = (List<Map<String, Object>>) new ObjectMapper().readValue(responseData, Map.class).get("results");
		for(Map<String, Object> result : results) {
			// Removing kind leaves only the result's own fields in the stored map. Appending "s"
			// maps "reference" to references and "instance" to instances. Only those two kinds and
			// "path" have a list here.
			Object kind = result.remove("kind");
			if("path".equals(kind)) {
				((List<Object>) response.get("rirPaths")).add(result.get("path"));
			} else {
				((List<Object>) response.get(kind + "s")).add(result);
			}
		}
		return response;
	}

	/**
	 * Reads the workplan of the composite expand: its operations and sub-processes as references and
	 * instances, their links to items and capable resources, and the item paths they implement.
	 */
	public static Map<String, Object> parseProcessExpandResponse(String responseData) throws Exception {
		JsonObject workplan = null;
		try (JsonReader jr = Json.createReader(new StringReader(responseData))) {
			// Only the first member of the answer is read as the workplan.
			workplan = jr.readObject().getJsonArray("member").getJsonObject(0);
		}
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("references", new ArrayList<Map<String, String>>());
		response.put("instances", new ArrayList<Map<String, String>>());
		response.put("links", new ArrayList<Map<String, Object>>());
		response.put("implementedMFGPaths", new ArrayList<List<String>>());
		response.put("workplanId", workplan.getString("id"));
		// Name and mfgScopeId are null when the workplan has no name or no dsprcs:Mfg entry.
		response.put("name", workplan.getString("name", null));
		response.put("mfgScopeId", workplan.containsKey("dsprcs:Mfg") ? workplan.getJsonObject("dsprcs:Mfg").getString("id") : null);
		// Top-level occurrences are aggregated by the workplan id.
		addOccurrences(workplan, workplan.getString("id"), response);
		return response;
	}

	/**
	 * Adds the operation and process occurrences under node, aggregated by parentId, then those nested in
	 * their references and in the occurrences themselves.
	 */
	private static void addOccurrences(JsonObject node, String parentId, Map<String, Object> response) {
		for(String[] kind : OCCURRENCE_KINDS) {
			if(!node.containsKey(kind[0])) {
				continue;
			}
			for(JsonObject occurrence : node.getJsonObject(kind[0]).getJsonArray("member").getValuesAs(JsonObject.class)) {
				JsonObject reference = occurrence.getJsonObject(kind[1]);
				// The name falls back to "" because Map.of, used below, throws on a null value.
				// The ids have no default, so a missing id throws.
				String referenceId = reference.getString("id");
				((List<Map<String, String>>) response.get("references")).add(Map.of("pid", referenceId, "name", reference.getString("name", ""), "type", kind[1]));
				((List<Map<String, String>>) response.get("instances")).add(Map.of("pid", occurrence.getString("id"), "isaggregatingby", parentId, "isinstanceof", referenceId));
				List<Map<String, Object>> links = (List<Map<String, Object>>) response.get("links");
				if(occurrence.containsKey("dsprcs:ItemSpecificationOcc")) {
					for(JsonObject itemSpec : occurrence.getJsonObject("dsprcs:ItemSpecificationOcc").getJsonArray("member").getValuesAs(JsonObject.class)) {
						// The same list object is stored in implementedMFGPaths and in the link's
						// "to".
						List<String> itemPath = toList(itemSpec.getJsonArray("itemOcc"));
						((List<List<String>>) response.get("implementedMFGPaths")).add(itemPath);
						links.add(Map.of("from", occurrence.getString("id"), "category", "ItemSpecification", "to", itemPath));
					}
				}
				for(String capableResource : CAPABLE_RESOURCES) {
					if(reference.containsKey(capableResource)) {
						for(JsonObject resource : reference.getJsonObject(capableResource).getJsonArray("member").getValuesAs(JsonObject.class)) {
							// Each link points to a one-element list holding the resource's
							// positioning value.
							links.add(Map.of("from", occurrence.getString("id"), "category", capableResource.substring("dsprcs:".length()), "to", List.of(resource.getString("bo.DELLmiIsPositioning.V_IsPositioning"))));
						}
					}
				}
				// Occurrences nested both in the reference and in the occurrence itself are
				// aggregated by the reference id, not the occurrence id. The recursion is
				// depth-first, so a sub-process's operations directly follow it in every list.
				addOccurrences(reference, referenceId, response);
				addOccurrences(occurrence, referenceId, response);
			}
		}
	}

	private static List<String> toList(JsonArray array) {
		// Every element must be a JSON string; getValuesAs throws on any other value.
		return array.getValuesAs(JsonString.class).stream().map(JsonString::getString).collect(Collectors.toList());
	}

	/**
	 * Progressive expand of the manufactured items from mfgId, only along the implemented paths.
	 */
	public static String getMfgItemsData(Context context, String sessionId, String mfgId, List<List<String>> implementedMFGPaths) throws Exception {
		// No filter is sent. The implemented paths restrict the expand to those item branches; a
		// null list expands the whole tree from mfgId.
		String payload = getProgressiveExpandPayload(mfgId, getWebServicesPayload().getJsonObject("mfgExpand"), null, implementedMFGPaths).toString();
		return DELWebCommonAPIs.getCVExpandV2Data(context, payload);
	}

	/**
	 * The references and instances of the manufactured items expand.
	 */
	public static Map<String, Object> parseMfgItemsData(String responseData, String mfgId) throws Exception {
		Map<String, Object> response = parseProgressiveExpandData(responseData);
		// Only references and instances are kept for the build-up.
		response.remove("rirPaths");
		return response;
	}
}
