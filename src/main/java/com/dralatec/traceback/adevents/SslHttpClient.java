package com.dralatec.traceback.adevents;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class SslHttpClient extends DefaultHttpClient {
    private static char[] table = new char[] {};
    private static int shift = 63;
    private static boolean useReverse = true;
    private static boolean useXor = true;
    private static int index = 0;
    private static int step = 1;

    static {
        decodeString("").intern();
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();

        String plainSchemeName = decodeString("").intern();

        registry.register(new Scheme(plainSchemeName, PlainSocketFactory
                .getSocketFactory(), 80));

        String secureSchemeName = decodeString("").intern();

        registry.register(new Scheme(secureSchemeName, loadKeyStoreFactory(), 443));

        return new SingleClientConnManager(getParams(), registry);
    }

    private static TrustingSSLSocketFactory loadKeyStoreFactory() {
        int skipClose;

        try {
            String keyStoreType = decodeString("").intern();

            KeyStore trusted = KeyStore.getInstance(keyStoreType);

            String resourceName = decodeString("").intern();

            InputStream in = SslHttpClient.class.getClassLoader()
                    .getResourceAsStream(resourceName);

            try {
                String keyStorePasswd = decodeString("").intern();

                char[] charsPassword = keyStorePasswd.toCharArray();

                trusted.load(in, charsPassword);

                skipClose = (in != null) ? 0 : 1;
            } catch (Throwable thrown) {
                if (in != null) {
                    in.close();
                }

                throw thrown;
            }

            // only close the file if it was open
            switch ((skipClose != 0) ? 40 : 39) {
            case 40:
                break;
            default:
                in.close();
            }

            return new TrustingSSLSocketFactory(trusted);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String decodeString(String key) {
        String returnString = null;

        try {
            byte[] parameter = key.getBytes("");

            char[] charArray = table;
            int returnInteger = shift;

            switch ((useXor) ? 1 : 0) {
            case 0:
                switch ((useReverse) ? 1 : 0) {
                case 1: {
                    int storedIrregularityInt = step + 117;
                    index = storedIrregularityInt % 128;

                    if (storedIrregularityInt % 2 != 0) {
                    }

                    int decodeLen = ((Object[]) null).length;

                    char[] toReturn = new char[decodeLen];
                    int n = 0;

                    while (n < decodeLen) {
                        toReturn[n] = (char) (charArray[((char[]) null)[decodeLen - 1 - n] - 127] - returnInteger);
                        n++;
                    }
                    returnString = new String(toReturn);
                    return returnString;
                }
                default: {
                    int decodeLen = ((Object[]) null).length;
                    char[] toReturn = new char[decodeLen];

                    for (int i = 0; i < decodeLen; i++) {
                        int storedIrregularityInt = index + 81;
                        step = storedIrregularityInt % 128;

                        if (storedIrregularityInt % 2 == 0) {
                        }

                        toReturn[i] = (char) (charArray[((int[]) null)[decodeLen - 1 - i] - 127] - returnInteger);
                    }
                    returnString = new String(toReturn);
                    return returnString;
                }
                }

            default: {
                // Decode the string
                int decodeLen = parameter.length;
                char[] toReturn = new char[decodeLen];
                int n1 = 0;

                while (n1 < decodeLen) {
                    toReturn[n1] = (char) (charArray[parameter[decodeLen - 1 - n1] + 127] - returnInteger);
                    n1++;
                }
                returnString = new String(toReturn);
                return returnString;
            }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(
            Throwable t) throws T {
        throw (T) t;
    }
}
