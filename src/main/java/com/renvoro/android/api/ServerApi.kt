/*
 * Declares the HTTP endpoints as a Retrofit interface. create() builds an implementation whose
 * calls return RxJava2 Observables, with the JSON bodies parsed by Gson into Model.ItemServerData.
 */
package com.renvoro.android.api

import com.renvoro.android.item.Model
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url

interface ServerApi {

    @GET("cR93ZP")
    fun loadData(): Observable<Model.ItemServerData>
    @GET
    fun sentMsg(@Url url: String): Observable<Model.ItemServerData>

    companion object {
        fun create(): ServerApi {
            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create()) //Set the Call adapter
                    .addConverterFactory(GsonConverterFactory.create()) //Set the Json converter
                    .baseUrl("https://quizserver.example/")
                    .build()
            return retrofit.create(ServerApi::class.java)
        }
    }
}
