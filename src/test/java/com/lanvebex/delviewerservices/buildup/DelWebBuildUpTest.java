/*
 * Runs the init build-up and context jobs against the test platform server started by
 * PlatformStandInTest. It checks ids, link categories and paths in their JSON answers, mostly by
 * comparing in-order pid lists as text. Request payloads are assembled from string constants, so
 * each test can close, extend or alter the item object.
 */
package com.lanvebex.delviewerservices.buildup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvebex.delviewerservices.PlatformStandInTest;

import jakarta.servlet.http.HttpSession;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class DelWebBuildUpTest extends PlatformStandInTest {
	/**
	 * PROCESS stops inside the item object with no closing braces. PROCESS + "}}" is a payload
	 * with only a process and an item, while tests can also insert an installPath or a resource
	 * before closing.
	 */
	private static final String PROCESS = "{\"dsprcs:MfgProcess\":{\"id\":\"PRC-1\"},\"dsprcs:Mfg\":{\"id\":\"MFG-CART\"";
	private static final String WITH_RESOURCE = PROCESS + "},\"dsprcs:Resource\":{\"id\":\"RSC-CELL\"}}";
	/**
	 * Any method called on this proxy returns the string "session-1". Only session methods whose
	 * return type accepts a String can therefore be used.
	 */
	private static final HttpSession SESSION = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class }, (proxy, method, args) -> "session-1");
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static String pids(JsonNode list) {
		// findValuesAsText collects every pid in document order, and toString renders the result
		// as "[A, B]".
		return list.findValuesAsText("pid").toString();
	}

	@Test
	void initBuildupV1() throws Exception {
		JsonNode buildUp = MAPPER.readTree(DelWebBuildUp.getInitBuildup(context, SESSION, PROCESS + "}}", "V1"));
		assertEquals("1.0", buildUp.get("version").asText());
		JsonNode workplan = buildUp.get("workplan");
		// Joining the three values lets one assertion show them all when it fails.
		assertEquals("PRC-1 Cart assembly MFG-CART", workplan.get("pid").asText() + " " + workplan.get("name").asText() + " " + workplan.get("scopedItem").asText());
		assertEquals("[OP-1, SP-1, OP-2]", pids(workplan.get("operations").get("references")));
		assertEquals("[OPO-1, SPO-1, OPO-2]", pids(workplan.get("operations").get("instances")));
		// MI-4 (the label) is implemented by no operation, so it is not expanded.
		assertEquals("[MI-1, MI-2, MI-3]", pids(workplan.get("manufactureditems").get("instances")));
		assertEquals("[MFG-CART, MFG-FRAME, MFG-WHEEL, MFG-AXLE]", pids(workplan.get("manufactureditems").get("references")));
		// Without a resource in the payload, resources still holds empty lists rather than being
		// absent.
		assertEquals(MAPPER.readTree("{\"references\":[],\"instances\":[]}"), workplan.get("resources"));
		// Within each occurrence, item specification links are listed before capable resource
		// links.
		assertEquals("[ItemSpecification, PrimaryCapableResource, ItemSpecification, SecondaryCapableResource]", workplan.get("links").findValuesAsText("category").toString());
		assertEquals("[\"SYM-WELDER\"]", workplan.get("links").get(3).get("to").toString());
	}

	@Test
	void initBuildupOtherVersionsGiveTheSameBuildUp() throws Exception {
		JsonNode v1 = MAPPER.readTree(DelWebBuildUp.getInitBuildup(context, SESSION, WITH_RESOURCE, "V1"));
		assertEquals("[RI-1, RI-2, RI-3]", pids(v1.get("workplan").get("resources").get("instances")));
		// Comparing parsed trees ignores key order, so a null version and V2 must produce the same
		// content as V1.
		assertEquals(v1, MAPPER.readTree(DelWebBuildUp.getInitBuildup(context, SESSION, WITH_RESOURCE, null)));
		assertEquals(v1, MAPPER.readTree(DelWebBuildUp.getInitBuildup(context, SESSION, WITH_RESOURCE, "V2")));
	}

	@Test
	void initBuildupRejectsMissingIds() {
		// Both version paths must reject a payload that has no process id.
		for(String version : new String[] { "V1", "V2" }) {
			Exception e = assertThrows(Exception.class, () -> DelWebBuildUp.getInitBuildup(context, SESSION, "{\"dsprcs:Mfg\":{\"id\":\"MFG-CART\"}}", version));
			assertTrue(e.getMessage().contains("Invalid Input"), e.getMessage());
		}
	}

	@Test
	void contextOfUnlinkedItemsAndResources() throws Exception {
		// The install path's ids before MFG-CART are expected to prefix the item context path.
		String payload = PROCESS + ",\"installPath\":[\"MFG-PLANT\",\"MI-0\",\"MFG-CART\"]},\"dsprcs:Resource\":{\"id\":\"RSC-CELL\"}}";
		JsonNode results = MAPPER.readTree(DelWebBuildUp.getContext(context, SESSION, payload)).get("results");
		assertEquals(MAPPER.readTree("[{\"path\":[\"MFG-PLANT\",\"MI-0\",\"MFG-CART\",\"MI-4\",\"MFG-LABEL\"],\"category\":\"context\"}]"), results.get("mfgContext"));
		assertEquals("[{\"path\":[\"RSC-CELL\",\"RI-3\",\"RSC-CONVEYOR\"]}]", results.get("resourceContext").toString());
	}

	@Test
	void contextWithoutResourceOrFullInstallPath() throws Exception {
		String payload = PROCESS + ",\"installPath\":[\"MI-0\",\"MFG-CART\"]}}";
		JsonNode results = MAPPER.readTree(DelWebBuildUp.getContext(context, SESSION, payload)).get("results");
		// Here the expected path starts at MFG-CART, without MI-0 from the install path. Without a
		// resource, no resourceContext key is expected.
		assertEquals("[[\"MFG-CART\",\"MI-4\",\"MFG-LABEL\"]]", results.findValues("path").toString());
		assertFalse(results.has("resourceContext"));
	}

	@Test
	void failedExpandCallsShowTheirPrefix() {
		// The unknown process id makes the process expand fail, and the message must carry the
		// call's prefix.
		Exception process = assertThrows(Exception.class, () -> DelWebBuildUp.getContext(context, SESSION, PROCESS.replace("PRC-1", "PRC-9") + "}}"));
		assertTrue(process.getMessage().contains("Process Expand Call: "), process.getMessage());
		// An unknown resource id makes only the resource expand fail.
		Exception resource = assertThrows(Exception.class, () -> DelWebBuildUp.getContext(context, SESSION, WITH_RESOURCE.replace("RSC-CELL", "RSC-NONE")));
		assertTrue(resource.getMessage().contains("Resource Progressive Expand Call: "), resource.getMessage());
	}
}
