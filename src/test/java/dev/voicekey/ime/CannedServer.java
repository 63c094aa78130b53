package dev.voicekey.ime;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import stubs.ApiServer;

/** In place of the API stand-in: answers each request's path as given, for malformed answers. */
final class CannedServer implements AutoCloseable {
    private final HttpsServer server;

    static final class Answer {
        /**
         * length is the Content-Length sent; when it exceeds the byte count of body, the reply is
         * cut short.
         */
        final int status, length;
        final byte[] body;

        Answer(int status, int length, String body) {
            this.status = status;
            this.length = length;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    CannedServer(Function<String, Answer> answers) throws Exception {
        ApiServer.stop();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ApiServer.tls()));
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            var answer = answers.apply(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // With HttpExchange a positive length fixes Content-Length, while 0 would switch to
            // chunked encoding and -1 would mean no body.
            exchange.sendResponseHeaders(answer.status, answer.length);
            var out = exchange.getResponseBody();
            out.write(answer.body);
            out.flush();
            // Shorter than announced, the body is cut off by dropping the connection.
            if (answer.body.length < answer.length) throw new IOException("Truncated");
            out.close();
        });
        server.start();
    }

    /** An answer whose Content-Length may claim more than the body holds. */
    static Answer http(int status, int length, String body) {
        return new Answer(status, length, body);
    }

    static Answer http(int status, String body) {
        // The length is counted in UTF-8 bytes, not chars, so bodies with non-ASCII text are
        // announced exactly.
        return new Answer(status, body.getBytes(StandardCharsets.UTF_8).length, body);
    }

    @Override public void close() throws Exception {
        server.stop(0);
        Screen.server = ApiServer.start();
    }
}
