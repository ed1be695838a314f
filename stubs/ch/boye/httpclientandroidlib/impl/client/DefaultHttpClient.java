// Stand-in for the HTTP client library's default client (ch.boye.httpclientandroidlib, not
// served): a small working client on HttpURLConnection that sends the request's body and answers
// with the server's status code. Its connections stay open until its manager is shut down.
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.entity.StringEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class DefaultHttpClient implements HttpClient {
    private final List<HttpURLConnection> connections = new ArrayList<>();

    @Override
    public HttpResponse execute(HttpPost request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        connections.add(connection);
        connection.setRequestMethod("POST");
        StringEntity entity = request.getEntity();
        if (entity != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", entity.getContentType());
            if (entity.getContentEncoding() != null) {
                connection.setRequestProperty("Content-Encoding", entity.getContentEncoding());
            }
            connection.setFixedLengthStreamingMode(entity.getContent().length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(entity.getContent());
            }
        }
        final int statusCode = connection.getResponseCode();
        // A response whose status line answers the server's code.
        return () -> () -> statusCode;
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return () -> {
            for (HttpURLConnection connection : connections) {
                connection.disconnect();
            }
            connections.clear();
        };
    }
}
