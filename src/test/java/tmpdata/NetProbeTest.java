package tmpdata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetProbeTest {
    @Test
    public void probe() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        System.out.println("PROBE active=" + cm.getActiveNetwork());
        NetworkCapabilities nc = cm.getActiveNetwork() == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        System.out.println("PROBE caps=" + nc + " internet=" + (nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)));
        System.out.println("PROBE info=" + cm.getActiveNetworkInfo());
        System.out.println("PROBE tz=" + java.util.TimeZone.getDefault().getID());
        okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url("https://www.5t.torino.it/rss/varie.rss").build()).execute();
        System.out.println("PROBE https=" + r.code());
    }
}
