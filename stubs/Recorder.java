// Stand-in for a site's recorder (a device, not part of this code): it serves camera frames over
// plain HTTP on this machine. Run: java stubs/Recorder.java PORT CAMERAS
// GET /camera/N answers a 160x120 PNG frame drawn for camera N, or 404 for a camera it lacks.

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import javax.imageio.ImageIO;

public class Recorder {

	public static void main(String[] args) throws Exception {
		int cameras = Integer.parseInt(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/camera/", exchange -> {
			int camera = -1;
			try {
				camera = Integer.parseInt(exchange.getRequestURI().getPath().substring("/camera/".length()));
			} catch (NumberFormatException e) {
			}
			if (camera < 0 || camera >= cameras) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// Camera N's frame: a colour of its own and N + 1 white bars.
				BufferedImage frame = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = frame.createGraphics();
				g.setColor(Color.getHSBColor(camera * 0.15f, 0.6f, 0.8f));
				g.fillRect(0, 0, 160, 120);
				g.setColor(Color.WHITE);
				for (int i = 0; i <= camera; i++) {
					g.fillRect(10 + i * 14, 90, 8, 20);
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(frame, "png", png);
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				exchange.sendResponseHeaders(200, png.size());
				exchange.getResponseBody().write(png.toByteArray());
			}
			exchange.close();
		});
		server.start();
		System.out.println("Recorder with " + cameras + " cameras listening on 127.0.0.1:" + args[0]);
	}
}
