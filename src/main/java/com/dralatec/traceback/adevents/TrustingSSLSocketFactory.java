/*
 * Apache HttpClient SSL socket factory whose sockets come from an SSLContext set up with
 * CompositeTrustManager. That manager accepts a server chain when either the platform trust store
 * or the supplied KeyStore trusts it. The protocol name for SSLContext.getInstance is decoded from
 * a two-int block by decryptString. Both createSocket overrides hand off to that context's socket
 * factory.
 */
package com.dralatec.traceback.adevents;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class TrustingSSLSocketFactory extends SSLSocketFactory {
	private SSLContext sslContext;

	public TrustingSSLSocketFactory(KeyStore keyStore)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		// The overrides use sslContext, so the superclass is given no key or trust material.
		super(null, null, null, null, null, null);
		this.sslContext = SSLContext.getInstance(
				decryptString(new int[] { -1998674297, 818773294 }).intern());
		// Only trust managers are supplied; the key managers and the random source are left null.
		this.sslContext.init(null,
				new TrustManager[] { new CompositeTrustManager(keyStore) }, null);
	}

	@Override
	public final Socket createSocket(Socket socket,
			String hostname, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, hostname, port, autoClose);
	}

	@Override
	public final Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	private static int[] cipherKeys = {};
	private static int counter = 1;
	
	// Decodes a single two-int block into a three-character string.
	private static String decryptString(int[] cipher) {
		// encrypt reverses the keys while it runs, so each call works on a copy.
		int[] keys = cipherKeys.clone();
		char[] cleartext = new char[4];
		char[] block = new char[4];
		int i = 0;
		// i steps by 2, so the loop body runs exactly once.
		while (i < 2) {
			switch (counter >= 2 ? 0 : 1) {
			case 0:
			default:
			}
			block[0] = (char) (cipher[0] >>> Character.SIZE);
			block[1] = (char) cipher[0];
			block[2] = (char) (cipher[1] >>> Character.SIZE);
			block[3] = (char) cipher[1];
			BlowfishCipher.encrypt(block, keys);
			cleartext[0] = block[0];
			cleartext[1] = block[1];
			cleartext[2] = block[2];
			cleartext[3] = block[3];
			i += 2;
		}
		// Of the four decrypted chars, only the first three are kept.
		return new String(cleartext, 0, 3);
	}


	public static final class CompositeTrustManager implements X509TrustManager {

		/**
		 * Platform managers come first, then those built from the supplied KeyStore; this order
		 * decides which one checkClientTrusted uses.
		 */
		private ArrayList<X509TrustManager> trustManagers = new ArrayList<>();

		/**
		 * Only keyStores[0] is read; called with none, the index error is wrapped in a
		 * RuntimeException.
		 */
		protected CompositeTrustManager(KeyStore ...keyStores) {
			ArrayList<TrustManagerFactory> factories = new ArrayList<>();
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// Passing a null KeyStore makes the factory load the platform's default trust
				// store.
				tmf.init((KeyStore)null);
				factories.add(tmf);
				KeyStore keyStore = keyStores[0];
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(keyStore);
				factories.add(tmf);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			for (TrustManagerFactory tmf : factories)
				for (TrustManager tm : tmf.getTrustManagers())
					if (tm instanceof X509TrustManager)
						trustManagers.add((X509TrustManager) tm);

			// The message is decoded by the inner decryptString.
			if (trustManagers.size()==0)
				throw new RuntimeException(decryptString(
						""
						).intern());
		}

		@Override
		public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Client chains are checked only against the first, platform, manager.
			trustManagers.get(0).checkClientTrusted(chain, authType);
		}

		@Override
		public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The first manager that accepts the chain ends the check; only CertificateException
			// is swallowed, so other exceptions propagate.
			for (X509TrustManager trustManager : trustManagers) {
				try {
					trustManager.checkServerTrusted(chain, authType);
					return; // someone trusts them. success!
				} catch (CertificateException e) {
					// maybe someone else will trust them
				}
			}
			// Thrown without a message or cause when no manager accepts the chain.
			throw new CertificateException();
		}

		@Override
		public final X509Certificate[] getAcceptedIssuers() {
			// The result is the union of all managers' issuers in list order, with duplicates
			// kept.
			ArrayList<X509Certificate> allIssuers = new ArrayList<>();
			for (X509TrustManager trustManager : trustManagers)
				allIssuers.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
			return allIssuers.toArray(new X509Certificate[allIssuers.size()]);
		}

		private static char[] decryptTable = {
		};

		/**
		 * 0x30 + 0x0F = 63, subtracted from each table entry.
		 */
		private static int shift = 0x30 + 0x00 + 0x0F;

		private static boolean enabledFlag = true;
		/**
		 * (17 + 6) % 2 is 1, so this is true and the byte path is chosen.
		 */
		private static boolean activeFlag = (17 + 6) % 2 != 0;

		private static int toggleCounter = 1;

		/**
		 * Produces one char per input byte, walking the bytes from the end. For example, if the
		 * last byte is 65, the first char is decryptTable[192] - 63.
		 */
		private static String decryptString(String ciphertext) {
			try {
				byte[] bytes;
				switch ((toggleCounter & 1) == 0 ? 0 : 1) {
				case 1:
					bytes = ciphertext.getBytes("ISO-8859-1");
					break;
				default:
					bytes = ciphertext.getBytes("ISO-8859-1");
					break;
				}

				char[] out;
				char[] table = decryptTable;
				int i, len;

				int offset = shift;

				// Only the byte-based path below is taken while activeFlag is set;
				// the other paths work on sources that are always null.
				switch (activeFlag ? 1 : 0) {
				case 0:
					switch (enabledFlag ? 1 : 0) {
					case 1: {
						char[] encodedChars = null;
						switch ((toggleCounter & 1) == 0 ? 0 : 1) {
						case 1:
							len = encodedChars.length;
							out = new char[len];
							i = 0;
							break;
						default:
							len = encodedChars.length;
							out = new char[len];
							i = 0;
							break;
						}

						while (i < len) {
							out[i] = (char) (table[encodedChars[len - 1 - i] - 127] - offset);
							++i;
						}
						return new String(out);
					}

					default: {
						int[] encodedInts = null;
						len = encodedInts.length;
						out = new char[len];
						i = 0;

						while (i < len) {
							out[i] = (char) (table[encodedInts[len - 1 - i] - 127] - offset);
							++i;
						}
						return new String(out);
					}
					}

				default:
					len = bytes.length;
					out = new char[len];
					i = 0;

					while (i < len) {
						// Java bytes are signed, so adding 127 moves byte values into non-negative
						// table indexes.
						out[i] = (char) (table[bytes[len - 1 - i] + 127] - offset);
						++i;
					}
					return new String(out);
				}
			} catch (Throwable thrown) {
				// Any failure, such as an unsupported charset or an index outside the table,
				// leaves here unchanged; the throw keyword only satisfies the compiler.
				throw sneakyThrow(thrown);
			}
		}

		// Rethrows any throwable unchanged without declaring it.
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			// Generics are erased, so the cast is not checked at runtime and the original
			// throwable propagates as-is.
			throw (T) thrown;
		}
	}
}
