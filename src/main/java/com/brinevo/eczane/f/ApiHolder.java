/*
 * Creates the PharmacyApi implementation from the shared Retrofit instance on the first call, then
 * returns that same object.
 */
package com.brinevo.eczane.f;

import com.brinevo.eczane.d.PharmacyApi;

//Api holder for retrofit
public class ApiHolder {

    private static PharmacyApi api;

    public static PharmacyApi getApi() {
        if (api == null) {
            api = RetrofitProvider.getRetrofit().create(PharmacyApi.class);
        }

        return api;
    }
}
