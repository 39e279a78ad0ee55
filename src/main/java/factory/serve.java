package factory;

/**
 * 聊天室的 token，存放在 serve.db 的 serve 表里
 */
public class serve {
	private String servetoken;

	public String getServetoken() {
		return servetoken;
	}

	public void setServetoken(String servetoken) {
		this.servetoken = servetoken;
	}
}
