// Stand-in for Android's own HTTP stack under Robolectric, whose java.net.URL is the JDK's. The
// JDK drops the body of a 401 answer to a streamed POST (HttpRetryException), while Android reads
// it, so LanClient would lose the server's message. install() routes https URLs to JDK connections
// that buffer the request body instead of streaming it; everything else is the JDK's.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public final class AndroidHttp {
    private static boolean installed;

    public static synchronized void install() throws IOException {
        if (installed) return;
        installed = true;
        URL jdk = new URL("https://jdk.invalid/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    return new Buffered(url, (HttpsURLConnection) new URL(jdk, url.toString()).openConnection());
                }
            });
        } catch (Error alreadyInstalled) {
            // Another Robolectric sandbox of this JVM installed it first.
        }
    }

    static final class Buffered extends HttpsURLConnection {
        private final HttpsURLConnection jdk;

        Buffered(URL url, HttpsURLConnection jdk) {
            super(url);
            this.jdk = jdk;
        }

        @Override public void setFixedLengthStreamingMode(int length) { }
        @Override public void setFixedLengthStreamingMode(long length) { }
        @Override public void setSSLSocketFactory(SSLSocketFactory factory) { jdk.setSSLSocketFactory(factory); }
        @Override public void setRequestProperty(String key, String value) { jdk.setRequestProperty(key, value); }
        @Override public void setInstanceFollowRedirects(boolean follow) { jdk.setInstanceFollowRedirects(follow); }
        @Override public void setConnectTimeout(int millis) { jdk.setConnectTimeout(millis); }
        @Override public void setReadTimeout(int millis) { jdk.setReadTimeout(millis); }
        @Override public void setRequestMethod(String method) throws ProtocolException { jdk.setRequestMethod(method); }
        @Override public void setDoOutput(boolean output) { jdk.setDoOutput(output); }
        @Override public OutputStream getOutputStream() throws IOException { return jdk.getOutputStream(); }
        @Override public int getResponseCode() throws IOException { return jdk.getResponseCode(); }
        @Override public InputStream getInputStream() throws IOException { return jdk.getInputStream(); }
        @Override public InputStream getErrorStream() { return jdk.getErrorStream(); }
        @Override public int getContentLength() { return jdk.getContentLength(); }
        @Override public void connect() throws IOException { jdk.connect(); }
        @Override public void disconnect() { jdk.disconnect(); }
        @Override public boolean usingProxy() { return jdk.usingProxy(); }
        @Override public String getCipherSuite() { return jdk.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return jdk.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
            return jdk.getServerCertificates();
        }
    }
}
