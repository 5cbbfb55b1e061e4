package com.lanvebex.delviewerservices;

import com.sun.net.httpserver.HttpServer;

import matrix.db.Context;
import matrix.db.PlatformServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the PLM platform stand-in on a free port with the stubs/ sample data, and a Context for it.
 */
public abstract class PlatformStandInTest {
	private static HttpServer platform;
	protected static Context context;

	@BeforeAll
	static void startPlatform() throws Exception {
		// Port 0 takes a free port. The data path is relative to the working directory.
		platform = PlatformServer.start("stubs/platform-data.json", 0);
		// The Context uses the port actually bound.
		context = new Context("http://127.0.0.1:" + platform.getAddress().getPort());
	}

	@AfterAll
	static void stopPlatform() {
		platform.stop(0);
	}
}
