/*
 * Builds one OkHttpClient on the first call and returns the same instance afterwards.
 * RetrofitProvider uses it as the transport for every API call. Each request passes through
 * HeaderInterceptor, with 30-second connect, read and write timeouts. TLS connections are checked
 * by a PinnedTrustManager through a custom socket factory.
 */
package com.brinevo.eczane.f;

import com.brinevo.eczane.utils.HeaderInterceptor;
import com.brinevo.eczane.utils.PinnedTrustManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

// Http client provider for retrofit
public class HttpClientProvider {

    private static OkHttpClient client;

    public static OkHttpClient getClient() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .addInterceptor(new HeaderInterceptor())
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS);

            // If the TLS context cannot be created or initialised, the stack trace is printed and
            // the client is built with OkHttp's default socket factory.
            try {
                TrustManager[] trustManagers = new TrustManager[] { new PinnedTrustManager() };
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustManagers, null);
                builder.sslSocketFactory(sc.getSocketFactory(), (X509TrustManager) trustManagers[0]);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            client = builder.build();
        }

        return client;
    }
}
