/*
 * Checks the filter spec built from a build's data on the test platform server. A build with a
 * model and unit gives XML and a model context. A build without them, or an empty build id, gives
 * an empty JSON object. An unknown build gives an exception with a fixed message prefix.
 */
package com.lanvebex.delviewerservices.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvebex.delviewerservices.PlatformStandInTest;

import org.junit.jupiter.api.Test;

class DelWebConfigServiceTest extends PlatformStandInTest {
	@Test
	void filterSpecOfBuildWithModelAndUnit() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode spec = mapper.readTree(DelWebConfigService.getFilterSpecFromBuild(context, "BUILD-1"));
		String filterXML = spec.get("filterXML").asText();
		// The & in the unit name must be escaped as &amp; inside the XML, but stays plain in the
		// JSON context below.
		assertTrue(filterXML.contains("<Series Type=\"Unit\" Name=\"Cart &amp; Trolley\"><SingleValue Value=\"7\"/></Series>"), filterXML);
		assertEquals(mapper.readTree("{\"valueItem\":\"MODEL-1\",\"labelItem\":[\"Cart & Trolley\"],\"name\":[\"Cart & Trolley\"]}"), spec.get("context").get("model"));
	}

	@Test
	void filterSpecWithoutModelUnitOrBuild() throws Exception {
		assertEquals("{}", DelWebConfigService.getFilterSpecFromBuild(context, "BUILD-2"));
		assertEquals("{}", DelWebConfigService.getFilterSpecFromBuild(context, ""));
		Exception e = assertThrows(Exception.class, () -> DelWebConfigService.getFilterSpecFromBuild(context, "BUILD-9"));
		assertTrue(e.getMessage().startsWith("getFilterSpecFromBuild RetrieveInfoModelFromBuild "), e.getMessage());
	}
}
