package app.loader;

import static org.junit.Assert.assertTrue;

import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.View.MainActivity;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import testsupport.AppTest;

/**
 * Base of the transit-data tests: a device in Turin (Europe/Rome, the stand-in's timetable zone),
 * the store refreshed as the app does at its start, and server failures the stand-in cannot give
 * for the app's well-formed requests (an outage page, a broken proxy, no network).
 */
public abstract class DataTest extends AppTest {
    private TimeZone zone;

    @Before
    public void deviceInTurin() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Tomorrow's date as the search and journey forms write it. */
    protected static String tomorrow() {
        return LocalDate.now(ZoneId.of("Europe/Rome")).plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /** Starts the app, whose daily refresh fills the store with the stand-in's stops, routes and resellers. */
    protected static MainActivity startWithStore() {
        MainActivity main = startApp().get();
        assertTrue("the store is refreshed", waitFor(() -> !RealmManager.getAllRivendite().isEmpty(), 30000));
        return main;
    }

    /** From now on every call of the app's HTTP client gets this reply instead of the server's. */
    protected static void serverReplies(int code, String body) {
        intercept(chain -> new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                .code(code).message("").body(ResponseBody.create(MediaType.parse("text/html"), body)).build());
    }

    /** From now on every call of the app's HTTP client fails with this exception. */
    protected static void serverFails(java.io.IOException failure) {
        intercept(chain -> {
            throw failure;
        });
    }

    private static void intercept(Interceptor interceptor) {
        try {
            Field client = OrariGTT.class.getDeclaredField("httpClient");
            client.setAccessible(true);
            OkHttpClient.Builder builder = ((OkHttpClient) client.get(app())).newBuilder();
            builder.interceptors().clear();
            builder.interceptors().add(interceptor);
            client.set(app(), builder.build());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
