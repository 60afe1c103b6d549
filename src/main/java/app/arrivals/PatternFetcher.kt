/*
 * Fetches a transit pattern by its code, first by posting a GraphQL query through the app's shared
 * HTTP client and then, if that fails, from the local Realm cache, and wraps the outcome in an
 * ApiResult. lookupPattern is the only public entry point: it fills the context, the code and the
 * localized error strings that the private loaders read, so those lateinit fields are set before
 * any loader runs. Results and error text pass through the mutable fields pattern and errorMessage
 * rather than through return values, so overlapping calls on one instance overwrite each other's
 * state.
 */
package app.arrivals

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.fenvozo.android.libraries.model.android.MyApplication
import com.fenvozo.orariGTT.Model.MATO.queries.QueryPatternByCode
import com.fenvozo.orariGTT.Model.MATO.responses.QueryResponse
import com.fenvozo.orariGTT.Model.MATO.types.Pattern
import com.fenvozo.orariGTT.OrariGTT
import com.fenvozo.orariGTT.R
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

import app.loader.RealmManager
import app.network.NetworkHelper
import app.realm.RealmCopier
import app.api.ApiResult

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.ConnectException
import java.net.HttpURLConnection

class PatternFetcher {


    private lateinit var appContext: Context

    private val tag: String = PatternFetcher::class.java.simpleName

    /**
     * Failure text handed back to the caller; each failing step overwrites it, so the last step to
     * set it decides the message.
     */
    private var errorMessage: String? = null

    private lateinit var patternCode: String

    private lateinit var notFoundError: String

    private lateinit var genericSearchError: String

    private lateinit var noConnectionError: String

    private lateinit var connectionRefusedError: String

    private var pattern: Pattern? = null


    /**
     * Returns true only when the server answered with a pattern; every false path either sets
     * errorMessage or keeps the message preset by loadPattern.
     */
    private fun loadPatternFromServer(): Boolean {
        val app = MyApplication.getInstance() as OrariGTT
        val httpClient = app.httpClient

        val mapper = ObjectMapper()
        // Ignoring unknown properties lets the response carry fields the response classes do not
        // declare, and NON_NULL keeps null query fields out of the request body.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)

        val queryPatternByCode = QueryPatternByCode(patternCode)
        val json = mapper.writeValueAsString(queryPatternByCode)


        lateinit var jsonResponse: String
        try {
            val body = RequestBody.create(MediaType.parse("application/json"), json)
            val request = Request.Builder()
                    .url("https://mapi.5t.torino.it/routing/v1/routers/mato/index/graphql")
                    .addHeader("Content-Type", "application/json")
                    .post(body)
                    .build()
            // execute() blocks the calling thread until the server answers or the call throws.
            val response = httpClient.newCall(request).execute()
                jsonResponse = response.body()?.string() ?: ""
                // Every 404 ends in this branch or the next with connectionRefusedError. A 404
                // whose body holds the index marker falls through to the third branch, which also
                // catches that marker on any other status, for example a 200 containing it.
                if (response.code() == HttpURLConnection.HTTP_NOT_FOUND && jsonResponse.contains("<u>The requested resource is not available.</u>")) {
                    errorMessage = connectionRefusedError
                    return false
                } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND && !jsonResponse.contains("Index: 0, Size: 0")) {
                    errorMessage = connectionRefusedError
                    return false
                }  else if (jsonResponse.contains("Index: 0, Size: 0")) {
                    errorMessage = connectionRefusedError
                    return false
                }

            // make sure the response is valid JSON before mapping it to its POJOs
            try {
                mapper.readTree(jsonResponse)
            } catch (e: JsonProcessingException) {
                errorMessage = genericSearchError
                return false
            }

            val mappedResponse: QueryResponse? = mapper.readValue(jsonResponse, QueryResponse::class.java)
            // A mapped pattern means success. Data without routes gives a generic error. A null
            // mapping or null data returns false with the message preset by loadPattern.
            if (mappedResponse?.data != null && mappedResponse.data.pattern != null) {
                pattern = mappedResponse.data.pattern
                (MyApplication.getInstance() as OrariGTT).logEvent("New MATO's PatternGet API success", Bundle())
                return true
            } else if (mappedResponse?.data != null && mappedResponse.data.routes == null) {
                errorMessage = genericSearchError
                return false
            } else {
                return false
            }
        } catch (e: JsonMappingException) {
            Log.getStackTraceString(e)
            errorMessage = genericSearchError
        } catch (e: JsonParseException) {
            Log.getStackTraceString(e)
            errorMessage = genericSearchError
        } catch (e: UnsupportedEncodingException) {
            Log.getStackTraceString(e)
            errorMessage = genericSearchError
        } catch (e: ConnectException) {
            Log.getStackTraceString(e)
            errorMessage = connectionRefusedError
        } catch (e: IOException) {
            Log.getStackTraceString(e)
            errorMessage = genericSearchError
        } catch (e: NullPointerException) {
            Log.getStackTraceString(e)
            errorMessage = genericSearchError
        }

        // Reached only after an exception, so a missing network overrides whichever text the catch
        // chose.
        if (!NetworkHelper.isNetworkAvailable(appContext, null)) {
            errorMessage = noConnectionError
        }

        return false
    }

    private fun loadPatternFromCache(): Boolean {
        // Takes the first cached Pattern with this code; a miss stores null, so the method reports
        // false.
        pattern = RealmManager.queryWithTransaction {
            val pattern = it.where(Pattern::class.java)
                    .equalTo("code", patternCode)
                    .findFirst()
            if (pattern != null) {
                return@queryWithTransaction RealmCopier.copy(it, pattern)
            } else {
                return@queryWithTransaction null
            }
        }
        return pattern != null
    }

    private fun loadPattern(): Boolean {
        // Preset fallback for failures that set no message of their own, such as a null server
        // mapping.
        errorMessage = appContext.resources.getString(R.string.genericSearchingError)
        var found = loadPatternFromServer()
        if (!found) {
            // The cache is tried on every server failure, so a cache hit returns the stored
            // pattern and the server's error text goes unused.
            found = loadPatternFromCache()
        }
        return found
    }

    fun lookupPattern(code: String): ApiResult<Pattern> {
        // Every lateinit field is assigned here on each call, before loadPattern reads any of
        // them.
        appContext = MyApplication.getInstance().applicationContext

        patternCode = code

        notFoundError = appContext.resources.getString(R.string.notFoundError)
        genericSearchError = appContext.resources.getString(R.string.genericSearchErrorFromGTTServer)
        connectionRefusedError = appContext.resources.getString(R.string.connectionRefusedErrorFromGTTServer)
        noConnectionError = appContext.resources.getString(R.string.com_direction_route_noInternetConnectionAvailable)

        // Every failure maps to status 400 with the collected message; the elvis fallback covers a
        // null errorMessage.
        if (loadPattern() && pattern != null) {
            return ApiResult(pattern!!)
        } else {
            return ApiResult(HttpURLConnection.HTTP_BAD_REQUEST, errorMessage?:genericSearchError)
        }



    }

}
