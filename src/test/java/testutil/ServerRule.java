/*
 * Keeps a single backend per class loader and stops any backend left by an earlier Robolectric
 * sandbox before starting a new one. The stop action is handed over through system properties. The
 * method is synchronized, so concurrent first calls within one loader start only one server;
 * server() is the same call under another name.
 */
package testutil;

import java.util.Properties;

import ecare.server.EcareServer;

/**
 * 测试共用的后台：在 127.0.0.1:18080 上只起一个 EcareServer，所有测试共用。
 * Robolectric 每个沙箱有自己的类加载器，所以把“停止旧服务”的句柄放在系统属性里（JDK 类型，跨加载器可用），
 * 新沙箱先停掉旧沙箱的服务，再起自己的。
 */
public final class ServerRule {

	private static final String KEY = "ecare.server.stopper";
	private static EcareServer server;

	private ServerRule() {
	}

	/** 需要时启动后台，返回本沙箱的服务对象 */
	public static synchronized EcareServer ensureStarted() {
		if (server == null) {
			Properties props = System.getProperties();
			Object old = props.get(KEY);
			if (old instanceof Runnable) {
				((Runnable) old).run();
			}
			EcareServer s = new EcareServer();
			// 端口被别的进程短暂占用时等它让出来（最多两分钟）
			for (int tries = 0;; tries++) {
				try {
					s.start();
					break;
				} catch (java.net.BindException e) {
					// With a 500 ms sleep per try, 240 tries make about the two minutes named
					// above before giving up.
					if (tries >= 240) {
						throw new IllegalStateException("端口 18080 一直被占用", e);
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException ie) {
						throw new IllegalStateException(ie);
					}
				} catch (Exception e) {
					throw new IllegalStateException("后台启动失败", e);
				}
			}
			server = s;
			props.put(KEY, (Runnable) s::stop);
		}
		return server;
	}

	public static EcareServer server() {
		return ensureStarted();
	}
}
