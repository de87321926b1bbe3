/*
 * Replacement for the plug-in's server, which can't be had here; it runs on this machine only, on
 * a free loopback port. It takes the user-info requests that ServerProtocol posts, keeps and
 * prints the beacon that each one reports ("i" or "o" and the region id), and answers with the
 * region ids it was started with under "listenBeaconRegions".
 */
package replacement;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoServer {
	private final HttpServer server;
	/** Each user info received, in order. */
	public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

	public UserInfoServer(String... listenBeaconRegions) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				JSONObject userInfo = new JSONObject(
						new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				System.out.println("server: user info " + userInfo + ", beacon "
						+ (userInfo.optString("beacon").startsWith("i") ? "entered" : "left"));
				reports.add(userInfo);
				byte[] reply = new JSONObject()
						.put("listenBeaconRegions", new JSONArray(listenBeaconRegions))
						.toString().getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, reply.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply);
				}
			} catch (Exception e) {
				exchange.sendResponseHeaders(400, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}
}
