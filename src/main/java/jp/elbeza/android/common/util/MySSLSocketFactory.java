/*
 * Socket factory for the Apache HTTP client. It builds TLS sockets from its own SSLContext, which
 * is initialized with the platform's default trust managers, and checks the host name on each
 * layered socket.
 */
package jp.elbeza.android.common.util;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL通信用のSocketFactory<br>
 * ソケットは独自のSSLContextで作成し、証明書の検証は端末標準のTrustManagerで行う。
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	/**
	 * 端末標準のTrustManagerを使うSSLContext
	 */
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	/**
	 * コンストラクタ
	 * @param truststore キーストア (呼び出し元は空のものを渡す。検証には端末標準のものを使う)
	 */
	public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Passing a null KeyStore makes the factory use the system's default trust anchors.
		factory.init((KeyStore) null);
		// With no key managers no client certificate is offered, and the null argument selects the
		// default random source.
		sslContext.init(null, factory.getTrustManagers(), null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// verify throws an IOException on a name mismatch, so the socket is returned only after
		// the host check passes.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		// Unconnected sockets come from the same context and are connected later by the client.
		return sslContext.getSocketFactory().createSocket();
	}
}
