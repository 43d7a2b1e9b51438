/*
 * Stand-in for the server of the sponsors' images: the game server names a sponsor's images by address and the
 * app fetches them with HttpUtil.openUrlStream. The JDK's HttpServer on the loopback address and a free port,
 * started on first use. GET /<sponsor id>/<side>.png answers a plain PNG: a disc that side across, in a colour
 * drawn from the sponsor id. Anything else is not found.
 */
package com.daldezo.turf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class SponsorServer {
    static final Pattern PATH = Pattern.compile("/(\\d+)/(\\d+)\\.png");
    static HttpServer server;

    /** The address of sponsor id's image of the given side in pixels. */
    static synchronized String url(int id, int side) {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", SponsorServer::answer);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + id + "/" + side + ".png";
    }

    static void answer(HttpExchange x) throws IOException {
        Matcher m = PATH.matcher(x.getRequestURI().getPath());
        byte[] body = m.matches() ? png(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))) : new byte[0];
        x.getResponseHeaders().set("Content-Type", "image/png");
        x.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
        x.getResponseBody().write(body);
        x.close();
    }

    static byte[] png(int id, int side) throws IOException {
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB);
        int argb = 0xFF000000 | new Random(id).nextInt(0x1000000);
        double c = (side - 1) / 2.0;
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                if ((x - c) * (x - c) + (y - c) * (y - c) <= c * c + c) img.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
