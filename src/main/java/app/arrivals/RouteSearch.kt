/*
 * Looks up transit routes for a list of feed ids, asking a remote GraphQL endpoint first and
 * falling back to routes cached in Realm. findRoutes is the entry point: it resets the route list,
 * loads the error strings from resources, then calls fetchRoutes, which runs queryRemoteRoutes
 * and, only when that returns false, loadRoutesFromRealm. Both steps write into the shared routes
 * and errorMessage fields, which findRoutes turns into an ApiResult holding either a copy of the
 * routes or a 400 code with a message. The lateinit fields are set only in findRoutes, so the
 * private methods depend on it running first.
 */
package app.arrivals

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.fenvozo.android.libraries.model.android.MyApplication
import com.fenvozo.orariGTT.Model.MATO.queries.QueryRoutesByFeeds
import com.fenvozo.orariGTT.Model.MATO.responses.QueryResponse
import com.fenvozo.orariGTT.Model.MATO.types.Route
import com.fenvozo.orariGTT.OrariGTT
import com.fenvozo.orariGTT.R
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

import io.realm.Realm

import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection

import app.loader.RealmManager
import app.api.ApiResult
import app.network.NetworkHelper

class RouteSearch {
    private val TAG = RouteSearch::class.java.simpleName
    private var routes : ArrayList<Route> = ArrayList()
    private var errorMessage : String? = null

    private lateinit var appContext : Context
    private lateinit var notFoundError : String
    private lateinit var genericSearchError : String
    private lateinit var connectionRefusedError : String
    private lateinit var noConnectionError : String

    private lateinit var routesFeeds : ArrayList<String>

    /**
     * Orders routes by shortName using plain String comparison, so it is case-sensitive and "10"
     * sorts before "9".
     */
    object ShortNameComparator : Comparator<Route> {
        override fun compare(o1: Route, o2: Route) : Int {
            return o1.shortName.compareTo(o2.shortName)
        }
    }

    /**
     * Passed to RealmManager.queryWithTransaction as a function object; it matches every cached
     * route whose gtfsId contains the feed id as a substring, and freezes the results so they stay
     * readable after the query returns.
     */
    private class FeedRoutesQuery(private val feedId: String) : (Realm) -> List<Route> {
        override fun invoke(realm: Realm) : List<Route> {
            return realm.where(Route::class.java)
                .and()
                .contains(Route::gtfsId.name, feedId)
                .findAll()
                .freeze()
        }
    }

    /**
     * Appends the matches for each feed in turn, so a route matching more than one feed id is
     * added once per feed. The result is true if any feed produced at least one route.
     */
    private fun loadRoutesFromRealm() : Boolean {
        for(feedId in routesFeeds) {
            //Query on Realm
            RealmManager.queryWithTransaction(
                FeedRoutesQuery(
                    feedId
                )
            ).let { response->
                this.routes.addAll(response)
            }
        }

        return routes.isNotEmpty()
    }

    private fun queryRemoteRoutes() : Boolean {
        val application = MyApplication.getInstance() as OrariGTT
        val httpClient = application.httpClient

        // Unknown properties are ignored so that extra fields in the server reply do not make
        // deserialization fail.
        val mapper = ObjectMapper()
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)//Prevent exception for unknown properties
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL) //Include only non null props

        val feeds: ArrayList<String> = ArrayList()
        feeds.addAll(this.routesFeeds)

        // The feed ids are copied into a new list before being wrapped in the request body.
        val bodyRequest = QueryRoutesByFeeds(feeds)
        val jsonBodyRequest = mapper.writeValueAsString(bodyRequest)

        try {
            val mediaType: MediaType? = MediaType.parse("application/json")

            val requestBody = RequestBody.create(mediaType, jsonBodyRequest)
            val requestBuilder: Request.Builder = Request.Builder()
                .url("https://mapi.5t.torino.it/routing/v1/routers/mato/index/graphql")
                .addHeader("Content-Type", "application/json")
                .post(requestBody)

            val request: Request = requestBuilder.build()

            val response = httpClient.newCall(request).execute()
            // A missing body is treated as an empty string, which fails the JSON check below and
            // yields the generic error.
            val responseAsString = response.body()?.string()?:""

            // Taken together, these three checks map any 404 reply, and any reply whose body
            // contains "Index: 0, Size: 0", to the connection-refused message.
            if(response.code() == HttpURLConnection.HTTP_NOT_FOUND
                && responseAsString.contains("<u>The requested resource is not available.</u>")) {
                this.errorMessage = this.connectionRefusedError
                return false
            }

            if(response.code() == HttpURLConnection.HTTP_NOT_FOUND
                && !responseAsString.contains("Index: 0, Size: 0")) {
                this.errorMessage = this.connectionRefusedError
                return false
            }

            if(responseAsString.contains("Index: 0, Size: 0")) {
                this.errorMessage = this.connectionRefusedError
                return false
            }

            // The body is parsed as a tree first, so a non-JSON reply such as an HTML error page
            // ends with the generic message rather than an exception from readValue.
            try {
                mapper.readTree(responseAsString) //Verifica se il body è json
            } catch (e: JsonProcessingException) {
                this.errorMessage = this.genericSearchError
                return false
            }

            //Deserializzo
            val responseObject: QueryResponse? = mapper.readValue(responseAsString, QueryResponse::class.java)
            val routes = responseObject?.data?.routes

            // Only a non-empty route list replaces this.routes. It is sorted by short name before
            // true is returned.
            return if(!routes.isNullOrEmpty()) {
                this.routes = routes

                //Sort routes
                this.routes.sortWith(ShortNameComparator)

                (MyApplication.getInstance() as OrariGTT).logEvent("New MATO's RoutesGet API success", Bundle())
                return true
            } else if(responseObject?.data != null && responseObject.data?.routes == null) {
                this.errorMessage = this.genericSearchError
                return false
            } else {
                return false
            }

        } catch (e: ConnectException) {
            Log.getStackTraceString(e)

            this.errorMessage = this.connectionRefusedError
        } catch (e: IOException) {
            Log.getStackTraceString(e)

            this.errorMessage = this.genericSearchError
        } catch (e: NullPointerException) {
            Log.getStackTraceString(e)

            this.errorMessage = this.genericSearchError
        }


        // This is reached only after one of the caught exceptions. When the device is offline, the
        // no-connection message takes the place of whatever the exception set.
        if (!NetworkHelper.isOnline(this.appContext, null)) {
            this.errorMessage = this.noConnectionError
        }

        return false
    }

    private fun fetchRoutes() : Boolean {
        // A default message is set before the remote attempt, so failure paths that set none still
        // have text to report.
        this.errorMessage = this.appContext.resources.getString(R.string.genericSearchingError)

        // The cache is read only after a remote failure. Because findRoutes reset the list and a
        // failed remote call never fills it, the cached routes are not mixed with remote ones.
        val fetchRemote = this.queryRemoteRoutes()
        //Try to load cached options
        val result = if(!fetchRemote) {
            //Load cached routes
            this.loadRoutesFromRealm()
        } else { fetchRemote }

        return result
    }

    fun findRoutes(feeds: ArrayList<String>): ApiResult<List<Route>> {
        this.appContext = MyApplication.getInstance().applicationContext
        this.routesFeeds = feeds
        // Each search starts with no routes, whatever an earlier one found
        this.routes = ArrayList()
        this.notFoundError = this.appContext.resources.getString(R.string.notFoundError)
        this.genericSearchError = this.appContext.resources.getString(R.string.genericSearchErrorFromGTTServer)
        this.connectionRefusedError = this.appContext.resources.getString(R.string.connectionRefusedErrorFromGTTServer)
        this.noConnectionError = this.appContext.resources.getString(R.string.com_direction_route_noInternetConnectionAvailable)

        //o c'è solo la lista di rotte da ritornare o c'è solo l'errore
        val searchResult: ApiResult<List<Route>>
        // An error is also returned if fetchRoutes succeeds but leaves the list empty.
        if (this.fetchRoutes() && this.routes.isNotEmpty()) {
            // The result gets a new list, so later searches that replace this.routes do not change
            // routes already returned.
            searchResult = ApiResult(ArrayList<Route>(this.routes))
        } else {
            searchResult = ApiResult(HttpURLConnection.HTTP_BAD_REQUEST, (this.errorMessage ?: this.genericSearchError))
        }
        return searchResult
    }
}
