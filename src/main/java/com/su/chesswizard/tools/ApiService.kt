/*
 * Retrofit GET request whose whole URL is supplied by the caller, returned as a Call.
 */
package com.su.chesswizard.tools

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface ApiService {
    @GET
    fun activateWithFullUrl(@Url url: String): Call<String>
}
