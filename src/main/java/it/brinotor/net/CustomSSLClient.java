/*
 * Builds Apache HttpClients that send http over plain sockets and https over the platform's
 * default TLS socket factory. Both schemes sit in one registry, made in the constructor and shared
 * by every client that sslClient returns. Each https socket finishes its handshake and has its
 * host name checked by the platform's default verifier before the client gets it. A host that
 * fails the check closes the socket and raises SSLPeerUnverifiedException.
 */
package it.brinotor.net;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An Apache HttpClient whose https connections use the platform's TLS (its trusted certificates
 * and host name check). Its params are settable (connection and socket timeouts).
 */
public class CustomSSLClient {

	private final SchemeRegistry registry = new SchemeRegistry();

	public CustomSSLClient() {
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, new TlsSocketFactory()));
	}

	@SuppressWarnings("deprecation")
	public HttpClient sslClient() {
		return new DefaultHttpClient(new BasicClientConnectionManager(registry));
	}

	private static final class TlsSocketFactory implements SchemeLayeredSocketFactory {

		private final SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();

		@Override
		public Socket createSocket(HttpParams params) throws IOException {
			return tls.createSocket();
		}

		@Override
		public Socket connectSocket(Socket sock, InetSocketAddress remote, InetSocketAddress local, HttpParams params) throws IOException {
			// A socket the client has already made is reused; otherwise a fresh, unconnected TLS
			// socket is created.
			Socket socket = sock != null ? sock : createSocket(params);
			if (local != null)
				socket.bind(local);
			// Both timeouts come from the request's params, and a zero timeout waits without
			// limit.
			socket.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
			socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			return verified((SSLSocket) socket, remote.getHostName());
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String host, int port, HttpParams params) throws IOException {
			// Layers TLS over a socket that is already connected, such as a proxy tunnel; the true
			// flag closes that socket when the TLS one closes.
			return verified((SSLSocket) tls.createSocket(socket, host, port, true), host);
		}

		@Override
		public boolean isSecure(Socket sock) {
			return sock instanceof SSLSocket;
		}

		private static Socket verified(SSLSocket socket, String host) throws IOException {
			// The handshake must finish first, so that the session holds the peer's certificates
			// for the host name check.
			socket.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
				socket.close();
				throw new SSLPeerUnverifiedException("Host name not verified: " + host);
			}
			return socket;
		}
	}
}
