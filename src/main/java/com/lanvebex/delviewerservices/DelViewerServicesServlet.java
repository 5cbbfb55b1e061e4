/*
 * Routes each request by HTTP method and path to a build-up or filter-spec job, giving each job a
 * new Context on the platform address, and writes the job's string answer back as UTF-8 JSON. An
 * exception from a job becomes HTTP 500 with its message as plain text. A route that matches no
 * case gets a 404 and nothing is written.
 */
package com.lanvebex.delviewerservices;

import com.lanvebex.delviewerservices.buildup.DelWebBuildUp;
import com.lanvebex.delviewerservices.common.DelWebConfigService;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import matrix.db.Context;

/**
 * The web service entry: POST /initBuildup?version=, POST /context and GET /filterSpec?buildId=, answered with
 * the job's JSON, or HTTP 500 with the error message. The platform address is the system property platform.url.
 */
@WebServlet("/*")
public class DelViewerServicesServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The loopback default on port 8090 applies only when platform.url is not set; each
		// request gets its own Context.
		Context context = new Context(System.getProperty("platform.url", "http://127.0.0.1:8090"));
		String answer = null;
		try {
			// The key joins method and path info, for example "GET /filterSpec". The query string
			// is not part of getPathInfo, so parameters never affect the match. A request with no
			// path info gives "GET null", which falls to the 404 case.
			switch(request.getMethod() + " " + request.getPathInfo()) {
			case "POST /initBuildup":
				answer = DelWebBuildUp.getInitBuildup(context, request.getSession(), readBody(request), request.getParameter("version"));
				break;
			case "POST /context":
				answer = DelWebBuildUp.getContext(context, request.getSession(), readBody(request));
				break;
			case "GET /filterSpec":
				answer = DelWebConfigService.getFilterSpecFromBuild(context, request.getParameter("buildId"));
				break;
			default:
				// Returning here skips the write below, so answer is never written while still
				// null on this path.
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			// Set only on success; the catch replaces it with text/plain.
			response.setContentType("application/json");
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentType("text/plain");
			// String.valueOf turns a null message into the text "null", so write always receives a
			// string.
			answer = String.valueOf(e.getMessage());
		}
		// The encoding must be set before getWriter is first called, because the writer's charset
		// is fixed at that point.
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(answer);
	}

	private static String readBody(HttpServletRequest request) throws IOException {
		return new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
