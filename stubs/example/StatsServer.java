/*
 * Stand-in for the stats server behind http://stats.example/AndroidInstall.aspx, which can't be had here.
 * stubs/hosts points stats.example at this machine; this answers there on port 80, prints each install
 * report's query as one line, keeps it for its caller and answers 200 with an empty body.
 */
package example;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class StatsServer {

    public static final BlockingQueue<String> REPORTS = new LinkedBlockingQueue<>();

    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/AndroidInstall.aspx", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println("stats server: install report " + query);
            REPORTS.add(query);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }
}
