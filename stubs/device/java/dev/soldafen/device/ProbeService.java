/*
 * Stand-in for the front pages of the hosts that the network check (NetworkRegion) probes with
 * HEAD requests. It serves a host only where no other stand-in service does; a host that the
 * catalogue marks as down is refused before any service sees the request.
 */
package dev.soldafen.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

final class ProbeService implements HttpHandler {
    /** The hosts of NetworkRegion.endpoints(). */
    static final List<String> HOSTS = Arrays.asList("music.163.com", "y.qq.com", "www.kugou.com",
            "lrclib.net", "lrc.red", "unison.boidu.dev", "genius.com", "translate.googleapis.com",
            "github.com");

    /** The front page answers HEAD and GET with the host's name; any other path is 404. */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestURI().getPath().split("/")[1];
        if (!"/".equals(StandInWeb.path(exchange))) StandInWeb.send(exchange, 404, "text/plain", "not found");
        else StandInWeb.send(exchange, 200, "text/plain", host);
    }
}
