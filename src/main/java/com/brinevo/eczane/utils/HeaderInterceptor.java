/*
 * Adds fixed headers to every OkHttp request it intercepts: a platform id, the app's version name
 * when it can be read, and a token header. It then passes the rebuilt request on down the chain.
 */
package com.brinevo.eczane.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brinevo.eczane.GoogleAnalyticsApplication;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Context context = GoogleAnalyticsApplication.getInstance();

        // The version is looked up on each request; if the lookup fails it stays null and the
        // version header is left out rather than sent empty.
        String localVersionName = null;
        PackageManager manager = context.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            localVersionName = info.versionName;
        } catch (Exception ignored) {
        }

        Request original = chain.request();
        Request.Builder builder = original.newBuilder();

        // headers here
        builder.addHeader("platfomId", "2");
        if (localVersionName != null && localVersionName.length()>0){
            builder.addHeader("version", localVersionName);
        }
        builder.addHeader("MZE0p7ivL6", "YOUR_API_TOKEN");

        Request request = builder.build();
        return chain.proceed(request);
    }
}
