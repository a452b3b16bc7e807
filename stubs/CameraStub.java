/*
 * Stand-in for the IP camera, a device that can't be had here: a small HTTP
 * server on loopback that answers just what the app asks of a camera. It takes
 * Basic authorization for one user, serves JPEG pictures at its current size
 * showing its current pan/tilt position as a white square, and keeps every
 * request it was sent.
 *
 * Run alone: java stubs/CameraStub.java PORT USER PASSWORD
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class CameraStub {
	private static final int STEP = 20;
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public volatile int width = 320;
	public volatile int height = 240;
	// pan/tilt position: the square's offset from the picture's centre
	public volatile int x = 0;
	public volatile int y = 0;
	private final String authorization;
	private final HttpServer server;

	public CameraStub(int port, String user, String password) throws IOException {
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, "text/plain", "unauthorized");
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		switch (path) {
		case "/":
			send(exchange, 200, "text/html", "<html><body>camera</body></html>");
			return;
		case "/tmpfs/auto.jpg":
		case "/snapshot.cgi":
			sendPicture(exchange);
			return;
		case "/camera_control.cgi":
			if ("0".equals(params.get("param")) && setSize(params.get("value"))) {
				send(exchange, 200, "text/plain", "ok");
				return;
			}
			break;
		case "/web/cgi-bin/hi3510/ptzleft.cgi":
			move(-STEP, 0, exchange);
			return;
		case "/web/cgi-bin/hi3510/ptzright.cgi":
			move(STEP, 0, exchange);
			return;
		case "/web/cgi-bin/hi3510/ptzup.cgi":
			move(0, -STEP, exchange);
			return;
		case "/web/cgi-bin/hi3510/ptzdown.cgi":
			move(0, STEP, exchange);
			return;
		case "/decoder_control.cgi":
			String command = String.valueOf(params.get("command"));
			if (command.matches("[0246]")) {
				int c = Integer.parseInt(command);
				// 0 down, 2 up, 4 right, 6 left
				move(c == 4 ? STEP : c == 6 ? -STEP : 0, c == 0 ? STEP : c == 2 ? -STEP : 0, exchange);
				return;
			}
			break;
		}
		send(exchange, 404, "text/plain", "not found");
	}

	private boolean setSize(String value) {
		if ("2".equals(value)) {
			width = 160;
			height = 120;
		} else if ("8".equals(value)) {
			width = 320;
			height = 240;
		} else if ("32".equals(value)) {
			width = 640;
			height = 480;
		} else {
			return false;
		}
		return true;
	}

	private void move(int dx, int dy, HttpExchange exchange) throws IOException {
		x += dx;
		y += dy;
		send(exchange, 200, "text/plain", "ok");
	}

	private void sendPicture(HttpExchange exchange) throws IOException {
		int w = width, h = height;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.fillRect(w / 2 + x - STEP / 2, h / 2 + y - STEP / 2, STEP, STEP);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		send(exchange, 200, "image/jpeg", jpeg.toByteArray());
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		CameraStub camera = new CameraStub(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("camera stand-in on http://127.0.0.1:" + camera.port());
	}
}
