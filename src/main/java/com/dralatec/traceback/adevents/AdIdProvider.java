/*
 * Reads an identifier string and a boolean flag from a bound service, and must run off the main
 * thread. getAdInfo first checks that a package is installed, then binds with an
 * AdServiceConnection and blocks in awaitBinder until onServiceConnected hands the binder over
 * through a one-slot queue. The binder is wrapped in an AdServiceProxy, whose two Binder
 * transactions fill an AdInfo. Once bindService has been called, the service is unbound on every
 * exit, whether binding succeeded, failed or a transaction threw.
 */
package com.dralatec.traceback.adevents;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public final class AdIdProvider {
	public static AdInfo getAdInfo(Context context) throws Exception {
		// Service connection callbacks are delivered on the main thread, so blocking there in
		// awaitBinder would wait forever for a binder that can never arrive.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException(decode("").intern());
		}

		try {
			// If the package is absent this throws and the exception propagates, so no bind is
			// attempted and nothing needs unbinding.
			context.getPackageManager().getPackageInfo(decode("").intern(), 0);
		} catch (Exception e) {
			throw e;
		}
		flowState = (flowSeed + 7) % 128;

		AdServiceConnection connection = new AdServiceConnection();
		Intent intent = new Intent(decode("").intern());
		intent.setPackage(decode("").intern());
		// A false result means no connection was made; the unbind below still runs before the
		// IOException is thrown.
		if (context.getApplicationContext().bindService(intent, connection,
				Context.BIND_AUTO_CREATE)) {
			flowSeed = (flowState + 71) % 128;
			try {
				AdServiceProxy proxy = new AdServiceProxy(
						connection.awaitBinder());
				// Java evaluates arguments left to right, so the string transaction (code 1)
				// completes before the flag transaction (code 2), both on the same binder.
				return new AdInfo(proxy.getAdId(),
						proxy.isLimitAdTracking());
			} catch (Exception e) {
				throw e;
			} finally {
				// Runs on success and on any exception from awaitBinder or the transactions.
				context.getApplicationContext().unbindService(connection);
			}
		}
		context.getApplicationContext().unbindService(connection);
		throw new IOException(decode("").intern());
	}

	private static int flowSeed = 0;
	private static boolean charIndexed = true;
	private static int flowState = 1;
	private static boolean byteInput = true;

	// Decodes an obfuscated string constant through the key table
	private static String decode(String p) {
		try {
			flowSeed = (flowState + 67) % 128;
			// A failure here, such as an unsupported encoding name, reaches the catch below and is
			// rethrown unchanged.
			byte[] bytes = p.getBytes("");
			char[] dk = keyChars;
			int ko = keyOffset;
			if (!byteInput) {
				// no index table is bound on these paths, so they fail with a NullPointerException
				if (charIndexed) {
					char[] indices = null;
					int l = indices.length;
					char[] chars = new char[l];
					for (int i = 0; i < l; i++) {
						chars[i] = (char) (dk[indices[l - 1 - i] - 127] - ko);
					}
					return new String(chars);
				} else {
					int[] indices = null;
					int l = indices.length;
					char[] chars = new char[l];
					for (int i = 0; i < l; i++) {
						chars[i] = (char) (dk[indices[l - 1 - i] - 127] - ko);
					}
					return new String(chars);
				}
			} else {
				// Output is built back to front: the last byte becomes the first char. Each byte b
				// selects keyChars[b + 127], from which keyOffset is subtracted; for example a
				// last byte of 3 gives keyChars[130] - 200 as the first char.
				int l = bytes.length;
				char[] chars = new char[l];
				for (int i = 0; i < l; i++) {
					flowState = (flowSeed + 37) % 128;
					chars[i] = (char) (dk[bytes[l - 1 - i] + 127] - ko);
				}
				return new String(chars);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Generic erasure lets a checked Throwable be thrown without wrapping or declaring it; the
	 * RuntimeException return type lets callers write throw rethrow(e) so the compiler sees the
	 * path end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
			throws T {
		throw (T) t;
	}

	private static char[] keyChars = {};

	private static int keyOffset = 200;

	/**
	 * Holds the results of the two proxy transactions.
	 */
	public static final class AdInfo {
		private final String adId;

		private final boolean limitAdTracking;

		AdInfo(String adId, boolean limitAdTracking) {
			this.adId = adId;
			this.limitAdTracking = limitAdTracking;
		}

		public String getAdId() {
			return adId;
		}
	}

	/**
	 * Usable for a single wait: awaitBinder sets bound, so a second call on the same instance
	 * throws IllegalStateException.
	 */
	static final class AdServiceConnection implements ServiceConnection {
		private boolean bound = false;

		private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(
				1);

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// put waits while the one slot is full; if interrupted, the binder is dropped and
				// awaitBinder keeps waiting.
				this.binderQueue.put(service);
			} catch (InterruptedException ignored) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		public IBinder awaitBinder() throws InterruptedException {
			if (this.bound) {
				throw new IllegalStateException();
			}
			this.bound = true;
			// Blocks with no timeout until onServiceConnected has queued a binder.
			return this.binderQueue.take();
		}
	}

	static final class AdServiceProxy implements IInterface {
		private IBinder remote;

		public AdServiceProxy(IBinder remote) {
			this.remote = remote;
		}

		@Override
		public IBinder asBinder() {
			return this.remote;
		}

		public String getAdId() throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken(decode("").intern());
				this.remote.transact(1, data, reply, 0);
				// Rethrows an exception that the remote side wrote into the reply before the
				// result is read.
				reply.readException();
				return reply.readString();
			} finally {
				reply.recycle();
				data.recycle();
			}
		}

		public boolean isLimitAdTracking() throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken(decode("").intern());
				// This int is written after the interface token as the request argument for
				// transaction code 2.
				data.writeInt(1);
				this.remote.transact(2, data, reply, 0);
				reply.readException();
				// Any nonzero int in the reply means true.
				return 0 != reply.readInt();
			} finally {
				reply.recycle();
				data.recycle();
			}
		}

		private static long seed = -3865143223774660035L;

		private static int branchCounter = 1;

		/**
		 * Scrambles the chars with CharScrambler under seed, then from index 4 XORs each char with
		 * the char at i % 4 and with (i - 4) * seed truncated to 16 bits; the first four chars act
		 * only as key and are dropped from the result.
		 */
		private static String decode(String r) {
			if((branchCounter + 121) % 2 != 0) {
			}
			char[] ca = r.toCharArray();
			ca = CharScrambler.scramble(seed, ca);
			for(int i=4; i<ca.length;++i) {
				ca[i] = (char) (ca[i] ^ ca[i%4] ^ (i-4)*seed);
			}
			return new String(ca, 4, ca.length-4);
		}

	}

}
