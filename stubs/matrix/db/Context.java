// Stand-in for the PLM platform: the session handed to every job; it holds the stand-in platform server's address.
package matrix.db;

public class Context {
	private final String serverUrl;

	public Context(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getServerUrl() {
		return serverUrl;
	}
}
