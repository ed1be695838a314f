// Stand-in for the HTTP client library's client interface (ch.boye.httpclientandroidlib, not
// served): only what the project calls.
package ch.boye.httpclientandroidlib.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;

import java.io.IOException;

public interface HttpClient {
    /**
     * Only HttpPost is accepted here; the library's execute takes any HttpUriRequest.
     */
    HttpResponse execute(HttpPost request) throws IOException;

    ClientConnectionManager getConnectionManager();
}
