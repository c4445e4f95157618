// Stand-in for android.net.http.AndroidHttpClient, which SDK 35 no longer has. It hands each
// request to an Apache httpclient 4.5 client that sends the given user agent. Per-request
// timeouts come from the request's params, cookies from the context's "http.cookie-store", and
// gzip is left to the static helpers, as with the original class.
package android.net.http;

import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public final class AndroidHttpClient {

    private static final String TAG = "AndroidHttpClient";

    private final CloseableHttpClient mClient;

    private AndroidHttpClient(CloseableHttpClient client) {
        mClient = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        // The socket factories are our own: under Robolectric the android-all jar supplies older
        // copies of some org.apache.http.conn classes, which httpclient's SSLConnectionSocketFactory
        // and connect-timeout path cannot link against.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", new SocketFactory(false))
                        .register("https", new SocketFactory(true))
                        .build());
        // Android's own client sets 60-second connect and read timeouts and returns redirects to
        // the caller. This builder sets neither, so there is no default timeout and httpclient
        // follows redirects itself.
        return new AndroidHttpClient(HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setUserAgent(userAgent)
                .disableContentCompression()
                .build());
    }

    /**
     * The request's params (CONNECTION_TIMEOUT, SO_TIMEOUT) override the defaults; the context's
     * cookie store is read and updated.
     */
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        return mClient.execute(request, context);
    }

    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            Log.w(TAG, "close: " + e);
        }
    }

    public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
        request.addHeader("Accept-Encoding", "gzip");
    }

    /**
     * The entity's content, unzipped when its Content-Encoding says gzip; null without an entity.
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        if (entity == null) {
            return null;
        }
        InputStream content = entity.getContent();
        Header encoding = entity.getContentEncoding();
        if (content != null && encoding != null && encoding.getValue() != null
                && encoding.getValue().toLowerCase().contains("gzip")) {
            return new GZIPInputStream(content);
        }
        return content;
    }

    /**
     * Plain sockets, with TLS layered on top for https (the JVM's default SSL settings, host name
     * checked by httpclient's DefaultHostnameVerifier).
     */
    private static final class SocketFactory implements LayeredConnectionSocketFactory {

        private final boolean mSecure;

        SocketFactory(boolean secure) {
            mSecure = secure;
        }

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                                    InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                                    HttpContext context) throws IOException {
            Socket sock = socket != null ? socket : createSocket(context);
            try {
                if (localAddress != null) {
                    sock.bind(localAddress);
                }
                sock.connect(remoteAddress, connectTimeout);
            } catch (SocketTimeoutException e) {
                sock.close();
                throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
            } catch (IOException e) {
                sock.close();
                throw e;
            }
            return mSecure ? createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context) : sock;
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            SSLSocket sslSocket = (SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory
                    .getDefault()).createSocket(socket, target, port, true);
            try {
                sslSocket.startHandshake();
                if (!new DefaultHostnameVerifier().verify(target, sslSocket.getSession())) {
                    throw new SSLPeerUnverifiedException("Certificate does not match host " + target);
                }
            } catch (IOException e) {
                sslSocket.close();
                throw e;
            }
            return sslSocket;
        }
    }
}
