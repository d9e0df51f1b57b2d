// Replacement for the legacy android.net.http.AndroidHttpClient, which Android 35 no longer has:
// only the gzip helpers that the SDK calls, compressing for real.
package android.net.http;

import android.content.ContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public final class AndroidHttpClient {
	private static final long MIN_GZIP_SIZE = 256;

	/**
	 * @return the size in bytes above which a request body is sent compressed
	 */
	public static long getMinGzipSize(ContentResolver resolver) {
		return MIN_GZIP_SIZE;
	}

	/**
	 * @return an entity of the data, gzipped when it is larger than the minimum gzip size
	 */
	public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException {
		// Exactly 256 bytes stays uncompressed in this stub; Android's AndroidHttpClient gzips
		// data of at least the minimum size.
		if (data.length <= getMinGzipSize(resolver)) {
			return new ByteArrayEntity(data);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(data);
		gzip.close();
		ByteArrayEntity entity = new ByteArrayEntity(bytes.toByteArray());
		entity.setContentEncoding("gzip");
		return entity;
	}
}
