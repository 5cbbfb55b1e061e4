// Stand-in for the PLM platform: the object look-up, asked of the stand-in platform server at the context's address.
package com.matrixone.apps.domain;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.matrixone.apps.domain.util.MapList;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

public class DomainObject {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Returns one Map of select to value per id; a select that finds nothing is absent from it.
	 */
	public static MapList getInfo(Context context, String[] ids, StringList selects) throws Exception {
		String request = MAPPER.writeValueAsString(Map.of("ids", ids, "selects", selects));
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(context.getServerUrl() + "/getInfo"))
				.POST(HttpRequest.BodyPublishers.ofString(request)).build(), HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			throw new Exception(response.body());
		}
		MapList rows = new MapList();
		rows.addAll(MAPPER.readValue(response.body(), List.class));
		return rows;
	}
}
