/*
 * Looks up upcoming arrivals at one transit stop, or a list of candidate stops, for a single
 * SearchItem and wraps the outcome in an ApiResult. search resets state and loads localized
 * messages, then searchStops chooses either a GraphQL POST through queryArrivals, when the item
 * has a gtfsId, or a local Realm lookup through searchStopsByName. The two helpers can call each
 * other: one server reply falls back to the name search, and a single exact Realm match queries
 * arrivals. Results travel back through the mutable fields stops, stopTimes and errorMessage, so
 * one instance shared by concurrent searches would mix their state.
 */
package app.arrivals

import android.content.Context
import android.os.Bundle
import android.util.Log
import app.loader.RealmManager
import app.network.NetworkHelper
import app.api.ApiResult
import app.search.TimeUtils
import com.fenvozo.android.libraries.model.android.MyApplication
import com.fenvozo.orariGTT.Model.MATO.queries.QueryArrivalsByGtfsId
import com.fenvozo.orariGTT.Model.MATO.responses.QueryResponse
import com.fenvozo.orariGTT.Model.MATO.types.Stop
import com.fenvozo.orariGTT.Model.MATO.types.StopTime
import com.fenvozo.orariGTT.Model.SearchItem
import com.fenvozo.orariGTT.OrariGTT
import com.fenvozo.orariGTT.R
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper
import io.realm.Case
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

internal class ArrivalsSearcher {
    private val TAG = ArrivalsSearcher::class.java.simpleName

    private lateinit var appContext: Context

    private var forceRefresh: Boolean = false

    /**
     * Set only by a successful name search; a non-null value tells search to return a stop list.
     */
    private var stops: MutableList<Stop>? = null

    /**
     * Set only when the server returns a non-empty list of stop times, which is then sorted by
     * realtimeArrival.
     */
    private var stopTimes: MutableList<StopTime>? = null

    /**
     * Holds the latest message chosen on the search path; later steps overwrite earlier ones.
     */
    private var errorMessage: String? = null

    private lateinit var searchItem: SearchItem

    private lateinit var notFoundMessage: String

    private lateinit var noPassaggi: String

    private lateinit var noFermata: String

    private lateinit var genericSearchErrorFromGTTServer: String

    private lateinit var connectionRefusedErrorFromGTTServer: String

    private lateinit var noConnectionAvailable: String

    /**
     * Returns true when arrivals were stored, when the name-search fallback succeeds, or when the
     * stop exists with no stop times; in that last case stopTimes stays null, so search still
     * reports noPassaggi as an error.
     */
    private fun queryArrivals(feedId: String, stopId: String): Boolean {
        val url = "https://mapi.5t.torino.it/routing/v1/routers/mato/index/graphql"
        val httpClient = (MyApplication.getInstance() as OrariGTT).httpClient
        val objMapper = ObjectMapper()

        objMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        objMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)

        // If the item's date and time don't parse, the query uses the current clock instead.
        val selectedDate = parseDate("${searchItem.data} ${searchItem.time}")

        // The query takes seconds, so milliseconds are divided by 1000 with truncation, e.g.
        // 90,500 ms becomes 90.
        val queryString = objMapper.writeValueAsString(QueryArrivalsByGtfsId(feedId, stopId,
                (selectedDate?.timeInMillis ?: TimeUtils.Clock.now()) / 1000))

        try {

            val mediaType = MediaType.parse("application/json")

            val body = RequestBody.create(mediaType, queryString)

            val request = Request.Builder()
                    .url(url)
                    .header("Content-Type", "application/json")
                    .post(body)
                    .build()

            val response = httpClient.newCall(request).execute()

            // A missing body becomes an empty string, so none of the text checks below match it.
            val resultAsString = response.body()?.string() ?: ""
            val resultCode = response.code()
            Log.d(TAG, "Result: $resultAsString")

            // Branch order matters: the two 404 checks come first, and only a non-matching reply
            // reaches the marker-text checks and then JSON parsing.
            return if (resultCode == HttpURLConnection.HTTP_NOT_FOUND && resultAsString.contains("<u>The requested resource is not available.</u>")) {
                errorMessage = noPassaggi
                false
            } else if (resultCode == HttpURLConnection.HTTP_NOT_FOUND && !resultAsString.contains("Index: 0, Size: 0")) {
                errorMessage = connectionRefusedErrorFromGTTServer
                false
            } else if (resultAsString.contains("Index: 0, Size: 0")
                    && "$feedId:$stopId".equals("gtt:${searchItem.exitText.trim()}", true)) {
                // The typed text is this same stop: searching by it would only ask again
                errorMessage = noPassaggi
                false
            } else if (resultAsString.contains("Index: 0, Size: 0")) {
                // Falls back to a search by the text typed by the user
                searchStopsByName(searchItem.exitText)
            } else {
                // Parsing to a tree first turns malformed text into the generic server error, not
                // into the exception handlers below.
                try {
                    objMapper.readTree(resultAsString)
                } catch (je: JsonProcessingException) {
                    errorMessage = genericSearchErrorFromGTTServer
                    return false
                }

                val result = objMapper.readValue(resultAsString, QueryResponse::class.java)

                // A stop only counts as found when its id is non-empty.
                if (result?.data != null && result.data?.stop?.id?.isNotEmpty() == true) {
                    if (result.data?.stop?.stopTimes != null && result.data?.stop?.stopTimes?.isNotEmpty() == true) {
                        stopTimes = result.data?.stop?.stopTimes
                        // Sorts ascending by realtimeArrival; sortWith is stable, so equal times
                        // keep the server's order.
                        val byRealtimeArrival: (StopTime, StopTime) -> Int = { time, otherTime ->
                            time.realtimeArrival.compareTo(otherTime.realtimeArrival)
                        }
                        stopTimes?.sortWith(Comparator(byRealtimeArrival))

                        val bundle = Bundle()
                        // Records an analytics event carrying the searched gtfsId.
                        bundle.putString("Fermata", searchItem.gtfsId)
                        (MyApplication.getInstance() as OrariGTT).logEvent("New MATO's PtArrivalGet API success", bundle)

                        return true
                    }
                    // An empty stop-time list returns true with noPassaggi; a null list is treated
                    // as a refused connection.
                    if (result.data?.stop?.stopTimes != null && result.data?.stop?.stopTimes?.isEmpty() == true) {
                        errorMessage = noPassaggi
                        true
                    } else {
                        errorMessage = connectionRefusedErrorFromGTTServer
                        false
                    }
                } else if (result?.data != null && result.data?.stop == null) {
                    errorMessage = noFermata
                    false
                } else {
                    // Data was null: the message already set by searchStops stays in place.
                    false
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and both Jackson exceptions are subclasses of IOException, so they
            // must be caught before the IOException clause, or their specific messages would never
            // be chosen.
            Log.e(TAG, Log.getStackTraceString(e))
            errorMessage = connectionRefusedErrorFromGTTServer
        } catch (e: JsonMappingException) {
            Log.e(TAG, Log.getStackTraceString(e))
            errorMessage = genericSearchErrorFromGTTServer
        } catch (e: JsonParseException) {
            Log.e(TAG, Log.getStackTraceString(e))
            errorMessage = noFermata
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, Log.getStackTraceString(e))
            errorMessage = genericSearchErrorFromGTTServer
        } catch (e: IOException) {
            Log.e(TAG, Log.getStackTraceString(e))
            errorMessage = genericSearchErrorFromGTTServer
        } catch (e: NullPointerException) {
            Log.e(TAG, Log.getStackTraceString(e))
            errorMessage = genericSearchErrorFromGTTServer
        }
        // After a failure, a missing connection takes precedence over the other error messages
        if (!NetworkHelper.isOnline(appContext, null)) {
            errorMessage = noConnectionAvailable
        }
        // Reached only after a caught exception, since every branch of the try returns.
        return false
    }

    /**
     * Expects two-digit day, month and year followed by hours and minutes, in the default locale
     * and time zone; a "T" separator is turned into a space first, and unparseable text gives
     * null.
     */
    private fun parseDate(possibleDate: String): Calendar? =
            try {
                val sdf = SimpleDateFormat("dd/MM/yy HH:mm")
                val date = sdf.parse(possibleDate.replace("T", " "))
                Calendar.getInstance().apply {
                    time = date
                }
            } catch (e: ParseException) {
                Log.e(TAG, Log.getStackTraceString(e))
                null
            }

    /**
     * Presets a generic message so any path that fails without setting its own still has one.
     */
    private fun searchStops(): Boolean {
        errorMessage = appContext.resources.getString(R.string.genericSearchingError)
        return if (searchItem.gtfsId == null) {
            searchStopsByName(searchItem.exitText.trim())
        } else {
            queryArrivals(searchItem.feedId, searchItem.stopId)
        }
    }

    /**
     * First looks for a stop whose gtfsId equals the text with the "gtt:" prefix, ignoring case;
     * exactly one hit goes straight to the arrivals query using its feedId and code.
     */
    private fun searchStopsByName(searchedText: String): Boolean {
        val possibleStops = RealmManager.query { realm ->
            realm.where(Stop::class.java)
                    .equalTo("gtfsId", "gtt:${searchedText.trim()}", Case.INSENSITIVE)
                    .findAll()
                    .toList()
        }
        return if (possibleStops.size == 1) {
            queryArrivals(possibleStops[0].feedId, possibleStops[0].code)
        } else {
            // With zero or several exact hits, matches codes starting with the item's text or
            // names containing it; the asterisks are Realm wildcards, so "12" matches code "123"
            // and any name containing "12".
            val matchingStops = RealmManager.query { realm ->
                realm.where(Stop::class.java)
                        .like("code", "${searchItem.exitText.trim()}*", Case.INSENSITIVE)
                        .or()
                        .like("name", "*${searchItem.exitText.trim()}*", Case.INSENSITIVE)
                        .findAll()
                        .toList()
            }
            if (matchingStops.isNotEmpty()) {
                // Returning true with stops set and stopTimes null makes search answer with this
                // stop list.
                stops = matchingStops as MutableList<Stop>
                true
            } else {
                errorMessage = noFermata
                false
            }
        }

    }

    /**
     * Resets the fields and reloads the message strings on every call, so each result reflects
     * only this search.
     */
    fun search(forceRefresh: Boolean, searchItem: SearchItem): ApiResult<List<*>> {
        appContext = MyApplication.getInstance().applicationContext
        this.forceRefresh = forceRefresh
        this.searchItem = searchItem
        this.notFoundMessage = appContext.resources.getString(R.string.notFoundError)
        this.noPassaggi = appContext.resources.getString(R.string.noPassaggi)
        this.noFermata = appContext.resources.getString(R.string.noFermata)
        this.genericSearchErrorFromGTTServer = appContext.resources.getString(R.string.genericSearchErrorFromGTTServer)
        this.connectionRefusedErrorFromGTTServer = appContext.resources.getString(R.string.connectionRefusedErrorFromGTTServer)
        this.noConnectionAvailable = appContext.resources.getString(R.string.com_direction_route_noInternetConnectionAvailable)
        // Each search starts with no arrivals and no stop list, whatever an earlier one found
        this.stops = null
        this.stopTimes = null
        val stopsSearchResult = searchStops()
        // Copied into a local value so the null and emptiness checks below can smart-cast it.
        val arrivals = stopTimes

        return when {
            // Arrivals win only when no stop list was produced along the way.
            stopsSearchResult && arrivals != null && arrivals.isNotEmpty() && stops == null ->
                ApiResult(ArrayList(arrivals))
            // A stop list is returned only when no refresh was forced; with forceRefresh the same
            // outcome falls to the error branch.
            stopsSearchResult && stops != null && stopTimes == null && !forceRefresh ->
                ApiResult(ArrayList(stops!!))
            else -> {
                val message = errorMessage ?: genericSearchErrorFromGTTServer
                // Every failure is reported as HTTP 400 with the chosen message and the
                // forceRefresh flag.
                ApiResult(HttpURLConnection.HTTP_BAD_REQUEST, message, forceRefresh)
            }
        }
    }

}
