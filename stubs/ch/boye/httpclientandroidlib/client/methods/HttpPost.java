// Stand-in for the HTTP client library's POST request (ch.boye.httpclientandroidlib, not served):
// the target URI and the entity sent as its body.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.entity.StringEntity;

import java.net.URI;

public class HttpPost {
    private final URI uri;
    private StringEntity entity;

    public HttpPost(URI uri) {
        this.uri = uri;
    }

    public URI getURI() {
        return uri;
    }

    public StringEntity getEntity() {
        return entity;
    }

    public void setEntity(StringEntity entity) {
        this.entity = entity;
    }
}
