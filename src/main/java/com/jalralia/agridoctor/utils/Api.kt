/*
 * Lazily builds one Retrofit instance the first time client is read and hands out APIInterface
 * proxies from it.
 */
package com.jalralia.agridoctor.utils

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Api {
    companion object {
        private var retrofit: Retrofit? = null
        val client: APIInterface
            get() {

                if (retrofit == null) {
                    // The system property "agridoctor.baseUrl" points the app at another server.
                    retrofit = Retrofit.Builder()
                        .baseUrl(System.getProperty("agridoctor.baseUrl", APIConstants.BASE_URL)!!)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                }

                // Each read of client creates a fresh proxy, while the cached Retrofit instance
                // and its Gson converter are reused.
                return retrofit!!.create<APIInterface>(APIInterface::class.java)
            }
    }
}
