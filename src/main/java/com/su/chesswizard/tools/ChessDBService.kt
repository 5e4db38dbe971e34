/*
 * Suspending Retrofit GET to a full URL given by the caller, with the response read as a String.
 */
package com.su.chesswizard.tools

import retrofit2.http.GET
import retrofit2.http.Url

interface ChessDBService {
    // 使用完整的 URL
    @GET
    suspend fun queryMove(@Url url: String): String
}
