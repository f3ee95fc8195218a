package com.braverex.vidmedia.api

import android.app.Activity
import com.braverex.vidmedia.model.story.FullDetailModel
import com.braverex.vidmedia.model.story.StoryModel
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Url

/**
 * Instagram API calls. Results come back on the main thread through the caller's observer, which
 * is never subscribed itself, so one observer can serve many calls.
 */
class APITools private constructor(private val builtFor: String) {

    /**
     * Headers go on per call, so each request carries the cookie the caller passes and the shared
     * user agent.
     */
    private interface ApiService {
        /**
         * A relative url resolves against the base URL: "instagram.com/p/a/" becomes
         * "<base>instagram.com/p/a/".
         */
        @GET
        fun callIGResult(
            @Url url: String,
            @Header("Cookie") cookie: String,
            @Header("User-Agent") userAgent: String
        ): Observable<JsonObject>

        @GET("api/v1/feed/reels_tray/")
        fun getIGStory(
            @Header("Cookie") cookie: String,
            @Header("User-Agent") userAgent: String
        ): Observable<StoryModel>

        @GET("api/v1/users/{userId}/full_detail_info")
        fun getFullStoriesList(
            @Path("userId") userId: String,
            @Header("Cookie") cookie: String,
            @Header("User-Agent") userAgent: String
        ): Observable<FullDetailModel>
    }

    /**
     * Built once per base URL. Retrofit rejects a base URL that does not end with "/".
     */
    private val service: ApiService = Retrofit.Builder()
        .baseUrl(builtFor)
        .client(OkHttpClient())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(ApiService::class.java)

    /** Fetches the full [url] (a post's JSON) as a raw JsonObject. */
    fun callIGResult(observer: DisposableObserver<JsonObject>, url: String, cookie: String) {
        deliver(service.callIGResult(url, cookie, USER_AGENT), observer)
    }

    /** Fetches the story tray of the signed-in account. */
    fun getIGStory(observer: DisposableObserver<StoryModel>, cookie: String) {
        deliver(service.getIGStory(cookie, USER_AGENT), observer)
    }

    /** Fetches the current story items of the user [userId]. */
    fun getFullStoriesList(
        observer: DisposableObserver<FullDetailModel>,
        userId: String,
        cookie: String
    ) {
        deliver(service.getFullStoriesList(userId, cookie, USER_AGENT), observer)
    }

    /** Hands each event to [observer] unless the caller has disposed it. */
    private fun <T : Any> deliver(source: Observable<T>, observer: DisposableObserver<T>) {
        // Network on the io pool, callbacks on the main thread, so observers can touch views. The
        // subscription is not kept, so disposing the observer only mutes the events and the
        // request still runs.
        source.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { if (!observer.isDisposed) observer.onNext(it) },
                { if (!observer.isDisposed) observer.onError(it) },
                { if (!observer.isDisposed) observer.onComplete() }
            )
    }

    companion object {
        /**
         * Sent as User-Agent on every call.
         */
        private const val USER_AGENT =
            "Instagram 219.0.0.12.117 Android (31/12; 420dpi; 1080x2200; samsung; SM-G991B; o1s; exynos2100; en_US; 346138365)"

        /** API host; must end with "/". Read when the shared instance is (re)built. */
        @JvmStatic
        var baseUrl = "https://i.instagram.com/"

        /**
         * Only read and written inside the synchronized getInstance.
         */
        private var instance: APITools? = null

        /** Returns the shared instance, rebuilt whenever [baseUrl] has changed. */
        @JvmStatic
        @Synchronized
        fun getInstance(activity: Activity): APITools {
            val current = instance
            // Comparing with builtFor makes a change to baseUrl, as the tests make, take effect at
            // the next call. Holders of the old instance keep using the old host.
            if (current != null && current.builtFor == baseUrl) {
                return current
            }
            return APITools(baseUrl).also { instance = it }
        }
    }
}
