// Stand-in for the PLM platform: a small server for its object look-up, process composite expand and progressive
// expand, computing its answers from one JSON data file (objects, relationships, instances, processes).
package matrix.db;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformServer {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Pattern RELATIONSHIP = Pattern.compile("relationship\\[(.+?)\\]\\.(from|to)\\.(.+)");
	private static final Pattern ATTRIBUTE = Pattern.compile("attribute\\[(.+)\\]");

	private final Map<String, Map<String, Object>> objects;
	private final List<Map<String, String>> relationships;
	private final List<Map<String, String>> instances;
	private final Map<String, Object> processes;

	private interface Service {
		Object answer(Map<String, Object> request) throws Exception;
	}

	private PlatformServer(Map<String, Object> data) {
		objects = (Map<String, Map<String, Object>>) data.get("objects");
		relationships = (List<Map<String, String>>) data.get("relationships");
		instances = (List<Map<String, String>>) data.get("instances");
		processes = (Map<String, Object>) data.get("processes");
	}

	/**
	 * Serves the data file on the loopback address; port 0 takes a free one.
	 */
	public static HttpServer start(String dataFile, int port) throws IOException {
		PlatformServer platform = new PlatformServer(MAPPER.readValue(new File(dataFile), Map.class));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/getInfo", exchange -> answer(exchange, platform::getInfo));
		server.createContext("/processExpand", exchange -> answer(exchange, platform::processExpand));
		server.createContext("/cvExpand", exchange -> answer(exchange, platform::progressiveExpand));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("PLM platform stand-in listening on " + start(args[0], Integer.parseInt(args[1])).getAddress());
	}

	private static void answer(HttpExchange exchange, Service service) throws IOException {
		int status = 200;
		byte[] body;
		try {
			body = MAPPER.writeValueAsBytes(service.answer(MAPPER.readValue(exchange.getRequestBody(), Map.class)));
		} catch (Exception e) {
			status = 400;
			body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private Map<String, Object> object(String id) throws Exception {
		Map<String, Object> object = objects.get(id);
		if (object == null) {
			throw new Exception("No object " + id);
		}
		return object;
	}

	private Object getInfo(Map<String, Object> request) throws Exception {
		List<Map<String, String>> rows = new ArrayList<>();
		for (String id : (List<String>) request.get("ids")) {
			object(id);
			Map<String, String> row = new HashMap<>();
			for (String select : (List<String>) request.get("selects")) {
				String value = evaluate(id, select);
				if (value != null) {
					row.put(select, value);
				}
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Evaluates physicalid, a field, attribute[name] or relationship[type].from|to.select on one object.
	 */
	private String evaluate(String id, String select) throws Exception {
		Matcher relationship = RELATIONSHIP.matcher(select);
		if (relationship.matches()) {
			String end = relationship.group(2);
			String ownEnd = end.equals("from") ? "to" : "from";
			for (Map<String, String> rel : relationships) {
				if (rel.get("type").equals(relationship.group(1)) && id.equals(rel.get(ownEnd))) {
					return evaluate(rel.get(end), relationship.group(3));
				}
			}
			return null;
		}
		Matcher attribute = ATTRIBUTE.matcher(select);
		if (attribute.matches()) {
			return ((Map<String, String>) object(id).getOrDefault("attributes", Map.of())).get(attribute.group(1));
		}
		return select.equals("physicalid") ? id : (String) object(id).get(select);
	}

	private Object processExpand(Map<String, Object> request) throws Exception {
		Object tree = processes.get(request.get("processId"));
		if (tree == null) {
			throw new Exception("No process " + request.get("processId"));
		}
		return tree;
	}

	/**
	 * Walks the instances from the root to expandDepth levels (-1: all), only along the given paths when
	 * there are any; answers the references, instances and rir paths found, with the template's selects.
	 */
	private Object progressiveExpand(Map<String, Object> request) throws Exception {
		String root = (String) request.get("root");
		List<Map<String, Object>> results = new ArrayList<>();
		results.add(pick("reference", root, object(root), request.get("select_bo")));
		expand(List.of(root), (Integer) request.getOrDefault("expandDepth", -1), request, results);
		return Map.of("results", results);
	}

	private void expand(List<String> path, int depth, Map<String, Object> request, List<Map<String, Object>> results) throws Exception {
		List<List<String>> paths = (List<List<String>>) request.get("paths");
		for (Map<String, String> instance : depth == 0 ? List.<Map<String, String>>of() : instances) {
			if (!instance.get("isaggregatingby").equals(path.get(path.size() - 1))) {
				continue;
			}
			List<String> child = new ArrayList<>(path);
			child.add(instance.get("pid"));
			child.add(instance.get("isinstanceof"));
			if (paths != null && paths.stream().noneMatch(p -> p.size() >= child.size() && p.subList(0, child.size()).equals(child))) {
				continue;
			}
			results.add(pick("instance", instance.get("pid"), instance, request.get("select_rel")));
			Map<String, Object> reference = pick("reference", instance.get("isinstanceof"), object(instance.get("isinstanceof")), request.get("select_bo"));
			if (!results.contains(reference)) {
				results.add(reference);
			}
			results.add(Map.of("kind", "path", "path", child));
			expand(child, depth - 1, request, results);
		}
	}

	private static Map<String, Object> pick(String kind, String pid, Map<String, ?> source, Object selects) {
		Map<String, Object> result = new HashMap<>();
		result.put("kind", kind);
		result.put("pid", pid);
		for (String select : (List<String>) selects) {
			if (source.containsKey(select)) {
				result.put(select, source.get(select));
			}
		}
		return result;
	}
}
