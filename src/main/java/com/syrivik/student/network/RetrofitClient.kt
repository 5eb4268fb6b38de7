/*
 * Builds one OkHttpClient and one ApiService the first time the object is touched, and getService
 * hands that same ApiService to every caller.
 */
package com.syrivik.student.network

import com.syrivik.student.BuildConfig
import com.syrivik.student.utils.UserUtils
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * desc: 唯一的 Retrofit 客户端 (BuildConfig.BASE_URL). Each request carries the login token:
 * header SID on the RPC channel (api/index.php), header token on REST.
 */
object RetrofitClient {

    @JvmStatic
    val client: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                // The token is read for each request as it runs, so logging in or out changes the
                // header from the next call on.
                val token = UserUtils.getToken()
                // With an empty token the request goes out unchanged, carrying neither header.
                if (token.isEmpty()) {
                    chain.proceed(request)
                } else {
                    val header = if (request.url().encodedPath().endsWith("index.php")) "SID" else "token"
                    chain.proceed(request.newBuilder().header(header, token).build())
                }
            }
            .build()

    private val apiService: ApiService = Retrofit.Builder()
            .baseUrl(BuildConfig.BASE_URL)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)

    @JvmStatic
    fun getService(): ApiService = apiService
}
