/*
 * Downloads the variations web page and turns its HTML table into a list of Deviazione records.
 * Reading the deviations property calls fetchDeviations, which makes a blocking request through
 * the application's shared OkHttpClient and passes the body text to parseDeviations.
 * parseDeviations collects six column lists from the first tbody by CSS class and pairs them by
 * index. It then splits each row's line cell into one record per route name, so a row that names
 * several lines yields several records with the same dates and texts. A non-200 status or a caught
 * exception gives null, while a page with no usable table gives an empty list.
 */
package app.arrivals

import android.os.Build
import android.util.Log
import app.loader.DeviationAssigner
import com.fenvozo.android.libraries.model.android.MyApplication
import com.fenvozo.orariGTT.Model.Deviazione
import com.fenvozo.orariGTT.OrariGTT
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import net.htmlparser.jericho.Source

class DeviationFetcher {
    private val tag = DeviationFetcher::class.java.simpleName

    // Fetch deviations from GTT and return a list of Deviazione objects
    private fun fetchDeviations(): List<Deviazione>? {
        // Accumulator that parseDeviations fills in place; it is returned only on an HTTP 200
        // response.
        val deviations: MutableList<Deviazione> = ArrayList()
        val application = MyApplication.getInstance() as OrariGTT
        val client: OkHttpClient = application.httpClient
        try {
            // Build User-Agent string from application info
            val versionName =
                MyApplication.getInstance()?.let {
                    // If the package lookup throws, the generic Exception handler below catches it
                    // and the method returns null.
                    it.packageManager.getPackageInfo(it.packageName, 0).versionName
                }
            // Produces text such as "pkg/1.2 (Android; SDK/33)"; a null application or version
            // name appears as the text "null".
            val userAgent =
                MyApplication.getInstance()?.packageName + "/" + versionName +
                        " (Android; SDK/" + Build.VERSION.SDK_INT + ")"
            // Prepare HTTP request for GTT deviations page
            val request: Request =
                Request.Builder()
                    .url("https://www.gtt.to.it/cms/variazioni")
                    .get()
                    .addHeader("Content-Type", "text/html; charset=utf-8")
                    .addHeader("User-Agent", userAgent)
                    .build()
            // execute() is synchronous, so the calling thread waits for the whole exchange.
            val response: Response = client.newCall(request).execute()
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // returns null without parsing.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                val body: ResponseBody? = response.body()
                // A missing body becomes an empty string, which has no tbody, so a 200 with no
                // body returns an empty list rather than null.
                val html: String? = body?.string()
                // Parse HTML and extract deviation data
                parseDeviations(html ?: "", deviations)
                return deviations
            } else {
                return null
            }
        } catch (ex: UnsupportedEncodingException) {
            // Specific handlers come before the generic one; all three only log, then fall through
            // to the null return.
            Log.e(tag, Log.getStackTraceString(ex))
        } catch (ex: SocketTimeoutException) {
            Log.e(tag, Log.getStackTraceString(ex))
        } catch (ex: Exception) {
            Log.e(tag, Log.getStackTraceString(ex))
        }
        // Reached only after one of the handlers above has run.
        return null
    }

    private fun parseDeviations(html: String, deviations: MutableList<Deviazione>) {
        val source = Source(html)
        // Select the relevant table body
        val table = source.getFirstElement("tbody")
        // Without a tbody the list stays empty and the caller gets an empty, non-null result.
        if (table != null) {
            // Extract columns for each deviation field using class name selectors
            val lines = table.getAllElementsByClass("variazioni___desclinea fabrik_element fabrik_list_10_group_9")
            val starts = table.getAllElementsByClass("variazioni___data_inizio fabrik_element fabrik_list_10_group_9")
            val ends = table.getAllElementsByClass("variazioni___data_fine fabrik_element fabrik_list_10_group_9")
            val directions = table.getAllElementsByClass("variazioni___direzione fabrik_element fabrik_list_10_group_9")
            val descriptions = table.getAllElementsByClass("variazioni___descrizione fabrik_element fabrik_list_10_group_9")
            val reasons = table.getAllElementsByClass("variazioni___motivo fabrik_element fabrik_list_10_group_9")
            // The line column sets the row count that the other five columns must match.
            val numberOfDeviations = lines.size
            // Ensure all columns have the same number of elements for proper mapping
            if (numberOfDeviations != starts.size ||
                numberOfDeviations != ends.size ||
                numberOfDeviations != directions.size ||
                numberOfDeviations != descriptions.size ||
                numberOfDeviations != reasons.size
            ) {
                // Mismatched data, cannot reliably parse deviations
                return
            }
            for (r in 0 until numberOfDeviations) {
                // content is the cell's inner markup, which may still contain tags or entities.
                var idOfLine = lines[r].content.toString()
                // Remove newlines and tabs for cleaner parsing
                idOfLine = idOfLine.replace("\n", "")
                idOfLine = idOfLine.replace("\t", "")
                // Split line by dash pattern and remove trailing empty strings
                val splittedIds =
                    idOfLine.split("\\s*-\\s*".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                // Each route name produces its own Deviazione, sharing row r's dates, direction,
                // description and reason.
                for (id in splittedIds) {
                    // Manually trim characters up to ' ' from both ends
                    var start = 0
                    var end = id.length - 1
                    var foundNonSpaceStart = false

                    // Moves start forward past characters <= ' ', then moves end backward; " 13b.
                    // " ends with start=1, end=4, giving "13b.".
                    while (start <= end) {
                        val isSpace = id[if (!foundNonSpaceStart) start else end] <= ' '
                        if (!foundNonSpaceStart) {
                            if (!isSpace) {
                                foundNonSpaceStart = true
                            } else {
                                start++
                            }
                        } else {
                            if (!isSpace) {
                                break
                            } else {
                                end--
                            }
                        }
                    }
                    // Removes every dot, so "13b." becomes "13b".
                    val trimmedId =
                        id.subSequence(start, end + 1).toString()
                            .replace("\\.".toRegex(), "")
                    // Splits on single spaces, so a run of spaces yields empty words between them.
                    val words =
                        trimmedId.split(" ".toRegex())
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    var processedLine = ""
                    for (word in words) {
                        // A trailing lowercase or uppercase b becomes " /", so "13b" turns into
                        // "13 /" and "10B" into "10 /".
                        var processed = word.replace("b$".toRegex(), " /")
                        processed = processed.replace("B$".toRegex(), " /")
                        // Each word is appended with a space, so the line always ends in one
                        // trailing space, as in "13 / ".
                        processedLine = "$processedLine$processed "
                    }
                    // Trim characters up to ' ' from both ends
                    var lineStart = 0
                    var lineEnd = processedLine.length - 1
                    var foundNonSpaceLineStart = false

                    // Removes that trailing space and any leading blanks, so "13 / " becomes "13
                    // /".
                    while (lineStart <= lineEnd) {
                        val isLineSpace = processedLine[if (!foundNonSpaceLineStart) lineStart else lineEnd] <= ' '
                        if (!foundNonSpaceLineStart) {
                            if (!isLineSpace) {
                                foundNonSpaceLineStart = true
                            } else {
                                lineStart++
                            }
                        } else {
                            if (!isLineSpace) {
                                break
                            } else {
                                lineEnd--
                            }
                        }
                    }
                    processedLine = processedLine.subSequence(lineStart, lineEnd + 1).toString()
                    // The normalized name, not the page text, becomes the record's route id.
                    val normalizedId = DeviationAssigner.INSTANCE.normalizeRouteName(processedLine)
                    // Dates stay as text from the page, with only newlines and tabs removed; they
                    // are not parsed.
                    var startDate =
                        starts[r].content.toString()
                    // Remove newlines and tabs for cleaner parsing
                    startDate = startDate.replace("\n", "")
                    startDate = startDate.replace("\t", "")
                    var endDate =
                        ends[r].content.toString()
                    endDate = endDate.replace("\n", "")
                    endDate = endDate.replace("\t", "")
                    var direzione =
                        directions[r].content.toString()
                    direzione = direzione.replace("\n", "")
                    direzione = direzione.replace("\t", "")
                    // Only these six entities are decoded; any other entity stays in the text as
                    // written.
                    direzione = direzione.replace("&agrave;", "à")
                    direzione = direzione.replace("&egrave;", "è")
                    direzione = direzione.replace("&igrave;", "ì")
                    direzione = direzione.replace("&ograve;", "ò")
                    direzione = direzione.replace("&ugrave;", "ù")
                    direzione = direzione.replace("&rsquo;", "'")
                    var descrizione =
                        descriptions[r].content.toString()
                    descrizione = descrizione.replace("\n", "")
                    descrizione = descrizione.replace("\t", "")
                    // Carriage returns are also dropped here, so the only line breaks left in the
                    // description come from br tags and the Direzione splits below.
                    descrizione = descrizione.replace("\r", "")
                    descrizione = descrizione.replace(
                        "(?i)<br */?>".toRegex(),
                        "\n"
                    ) // Replace <br>, <BR>, <br/>, <br /> case insensitively
                    // Runs after the first pass, so it only catches line breaks that pass left
                    // behind, such as "<br clear=all>"; bold tags such as "<b>" are kept.
                    descrizione = descrizione.replace(
                        "(?i)<br[^>]*>".toRegex(),
                        "\n"
                    ) // Second pass
                    // Starts a new line before a direction clause, e.g. "Deviata. Direzione
                    // Centro" becomes "Deviata.\nDirezione Centro"; the plural form below does not
                    // contain this pattern, so the two replacements do not interfere.
                    descrizione =
                        descrizione.replace(". Direzione", ".\nDirezione")
                    descrizione =
                        descrizione.replace(". Direzioni", ".\nDirezioni")
                    descrizione = descrizione.replace("&agrave;", "à")
                    descrizione = descrizione.replace("&egrave;", "è")
                    descrizione = descrizione.replace("&igrave;", "ì")
                    descrizione = descrizione.replace("&ograve;", "ò")
                    descrizione = descrizione.replace("&ugrave;", "ù")
                    descrizione = descrizione.replace("&rsquo;", "'")
                    var motivo =
                        reasons[r].content.toString()
                    // The reason gets the same cleaning as the direction: whitespace removal plus
                    // the six entity replacements.
                    motivo = motivo.replace("\n", "")
                    motivo = motivo.replace("\t", "")
                    motivo = motivo.replace("&agrave;", "à")
                    motivo = motivo.replace("&egrave;", "è")
                    motivo = motivo.replace("&igrave;", "ì")
                    motivo = motivo.replace("&ograve;", "ò")
                    motivo = motivo.replace("&ugrave;", "ù")
                    motivo = motivo.replace("&rsquo;", "'")
                    // Create and add a Deviazione object for this deviation
                    deviations.add(
                        Deviazione(
                            normalizedId,
                            startDate,
                            endDate,
                            direzione,
                            descrizione,
                            motivo
                        )
                    )
                }
                // End of deviation parsing
            }
        }
    }

    // Public method to get deviations (may be null on error or if parsing fails)
    val deviations: List<Deviazione>?
        get() = fetchDeviations()

    companion object
}
