/*
 * Lazily builds one Retrofit instance on the base address, with Gson conversion and the shared
 * OkHttpClient. ApiHolder creates the PharmacyApi from it.
 */
package com.brinevo.eczane.f;

import com.brinevo.eczane.e.UrlConstants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

//Retrofit provider
public class RetrofitProvider {

    private static Retrofit retrofit;

    public static Retrofit getRetrofit() {
        if (RetrofitProvider.retrofit == null) {
            // baseUrl is read only here, so reassigning it after the first call has no effect.
            RetrofitProvider.retrofit = new Retrofit.Builder()
                    .baseUrl(UrlConstants.baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(HttpClientProvider.getClient())
                    .build();
        }

        return RetrofitProvider.retrofit;
    }
}
