package com.dralatec.traceback.adevents;

import android.net.http.AndroidHttpClient;

import com.dralatec.traceback.LogUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * Report sender
 */
public final class ReportSender {
    private static long seedKey;
    private static char[] encodedChars;

    static {
        seedKey = -4072450902226090357L;
        encodedChars = new char[0];
    }

    public static HttpResponse send(JSONObject body, String endpoint) throws Exception {
        HttpClient client = new SslHttpClient();
        HttpPost post = new HttpPost(endpoint);
        post.addHeader(decodeString('\u0000', 0, 12).intern(), decodeString('\u0000', 12, 31).intern());
        post.addHeader(decodeString('\u0000', 43, 15).intern(), decodeString('\u0000', 58, 4).intern());
        body.put(decodeString('\uac64', 62, 2).intern(), DeviceInfoCollector.currentTimeMillis());
        String bodyString = body.toString();
        String signature = DeviceInfoCollector.signString(bodyString);
        // The signature is inserted as an extra field before the closing brace of the JSON body.
        setBody(post, bodyString.substring(0, bodyString.lastIndexOf('}')) + decodeString('\u0000', 64, 7).intern() + signature + decodeString('\ue851', 71, 2).intern());
        return client.execute(post);
    }

    /**
     * Posts the record's data to the server that ConfigHolder holds.
     */
    public void send(AttributionRecord record) {
        try {
            send(record.getData(), ConfigHolder.getInstance().getPrefix());
        } catch (RuntimeException e) {
            // a hidden string stops the job: only a failed post is logged
            throw e;
        } catch (Exception e) {
            LogUtils.LogError(decodeString('\uc036', 94, 15).intern(), e.getLocalizedMessage(), e);
        }
    }

    private static void setBody(HttpPost post, String body) {
        try {
            byte[] bodyBytes = body.getBytes(decodeString('\u0000', 73, 5).intern());
            if (body.length() > AndroidHttpClient.getMinGzipSize(TaskDispatcher.getInstance().getContext().getContentResolver())) {
                post.setHeader(decodeString('\u0640', 78, 16).intern(),
                        decodeString('\u0000', 58, 4).intern());
            }
            post.setEntity(AndroidHttpClient.getCompressedEntity(bodyBytes, TaskDispatcher.getInstance().getContext().getContentResolver()));
        } catch (UnsupportedEncodingException e) {
            LogUtils.LogError(decodeString('\uc036', 94, 15).intern(), decodeString('\u0000', 109,
                    59).intern() + e.getLocalizedMessage());
        } catch (IOException e) {
            LogUtils.LogError(decodeString('\uc036', 94, 15).intern(), decodeString('\u0000', 109,
                    59).intern() + e.getLocalizedMessage());
        }
    }

    // Decodes an obfuscated string constant from the encoded table.
    private static String decodeString(char ch, int offset, int length) {
        char[] chars = new char[length];
        int index = 0;
        while (true) {
            switch (index < length ? '\u001b' : 'Z') {
                case '\u001b':
                    chars[index] = (char) (((char) (((index * seedKey) / 1) ^ ((index * seedKey) % 1) ^ encodedChars[((index + 1) * 1) - 1 + offset])) ^ ch);
                    index++;
                    continue;
                default:
                    return new String(chars);
            }
        }
    }
}
