/*
 * Downloads one RSS feed, chosen by FeedType, as a background task and turns its item elements
 * into DeviationListItem objects. compute fetches the feed text with the application's shared HTTP
 * client and a User-Agent built from the package, version and SDK level. parseItems then fills the
 * items list through parseXml, getChildText and getNodeText. A failure leaves a localized
 * errorMessage instead. finish hands compute's Boolean to handleResult, which reports the items or
 * the error to the fragment's OnRssListener and dismisses the dialog.
 */
package app.loader;

import android.content.Context;
import android.os.Build;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import app.async.BaseTask;
import app.model.DeviationListItem;
import app.network.NetworkHelper;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;

import com.afollestad.materialdialogs.MaterialDialog;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RssFeedLoader extends BaseTask {
    private Context context;
    /**
     * Filled in place by parseItems and handed to the listener as is; it is never cleared, so
     * repeated compute calls add to it.
     */
    private List items;
    private String feedUrl;
    private OnRssListener rssListener;
    /**
     * Null until compute fails; it then holds one of three localized messages.
     */
    private String errorMessage;
    private MaterialDialog dialog;

    /**
     * Each constant selects exactly one feed address in the constructor's switch.
     */
    public enum FeedType{
        SERVIZIO,
        NOTIZIE_EVENTI_INFO,
        TORINO_CINTURA,
        PROVINCIA_REGIONE,
        VARIE,
        FERROVIE,
        PARCHEGGI
    }

    /**
     * The context is the fragment's activity, or the application when the fragment is detached,
     * so the error messages are always set. The fragment must implement OnRssListener or
     * construction throws.
     */
    public RssFeedLoader(Fragment fragment, MaterialDialog dialog, FeedType feedType){
        items = new ArrayList();

        context = fragment.getActivity() != null ? fragment.getActivity() : MyApplication.getInstance();
        this.dialog = dialog;

        // The switch covers all seven constants, so feedUrl is always set.
        switch (feedType){
            case SERVIZIO:
                feedUrl = "https://www.gtt.to.it/cms/avvisi-e-informazioni-di-servizio?format=feed&type=rss";
                break;
            case NOTIZIE_EVENTI_INFO:
                feedUrl = "https://www.5t.torino.it/rss/notizie_gtt.rss";
                break;
            case TORINO_CINTURA:
                feedUrl = "https://www.5t.torino.it/rss/urbano.rss";
                break;
            case PROVINCIA_REGIONE:
                feedUrl = "https://www.5t.torino.it/rss/extra.rss";
                break;
            case VARIE:
                feedUrl = "https://www.5t.torino.it/rss/varie.rss";
                break;
            case FERROVIE:
                feedUrl = "https://www.5t.torino.it/rss/ferrovie.rss";
                break;
            case PARCHEGGI:
                feedUrl = "https://www.5t.torino.it/rss/parcheggi.rss";
                break;
        }

        rssListener = null;
        try {
            rssListener = (OnRssListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement OnRSSFeedGetListener");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void finish(Object result) {
        handleResult((Boolean) result);
    }

    @Override
    public Boolean compute() {

        OkHttpClient httpClient = ((OrariGTT)MyApplication.getInstance()).getHttpClient();
        boolean result;

        try {
            // Produces the package name, a slash, the version name, then "(Android; SDK/" with the
            // SDK level. A package lookup failure falls into the generic catch below.
            String userAgent = MyApplication.getInstance().getPackageName()
                    + "/"
                    + MyApplication
                    .getInstance()
                    .getPackageManager()
                    .getPackageInfo(MyApplication
                            .getInstance()
                            .getPackageName(), 0).versionName
                    + " (Android; SDK/"
                    + Build.VERSION.SDK_INT;

            // execute() blocks until the whole feed body has been read into a string.
            String responseBody = httpClient.newCall(
                    new Request.Builder()
                            .url(feedUrl)
                            .addHeader("TIMESTAMP", String.valueOf(System.currentTimeMillis()))
                            .addHeader("User-Agent", userAgent)
                            .get()
                            .build()
            ).execute().body().string();

            // parseItems swallows its own parse errors, so an unreadable feed still returns true,
            // with items left empty.
            parseItems(responseBody);

            result = true;
            return result;
        }
        catch (ConnectException e){
            e.toString();
            if(context != null)
                errorMessage = context.getResources().getString(R.string.connectionRefusedErrorFromGTTServer);
        }
        catch (Exception e){
            e.toString();
            if(context != null)
                errorMessage = context.getResources().getString(R.string.genericSearchErrorFromGTTServer);
        }

        // This is reached only after an exception. If the device is offline, the no-internet
        // message replaces the one just set.
        if(context != null && !NetworkHelper.INSTANCE.isConnected(context, null))
            errorMessage = context.getResources().getString(R.string.com_direction_route_noInternetConnectionAvailable);

        result = false;
        return result;
    }

    public void handleResult(Boolean result){
        super.finish(result);
        // Of the three messages compute can set, only the connection-refused one is neither the
        // generic nor the no-internet text, so it alone is reported with showMessage true.
        if (result)
            rssListener.onItemsLoaded(items);
        else if ((!errorMessage.equals(context.getResources().getString(R.string.genericSearchErrorFromGTTServer)) && (!errorMessage.equals(context.getResources().getString(R.string.com_direction_route_noInternetConnectionAvailable)))))
            rssListener.onError(errorMessage, true);
        else {
            rssListener.onError(errorMessage, false);
        }
        // Dismissing the dialog comes after the callback, and any exception it throws is
        // swallowed.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        catch (Exception e){
            e.toString();
        }

    }

    /**
     * CDATA stays a node of its own, so getNodeText turns its HTML into plain text. Any parse
     * failure returns null.
     */
    public Document parseXml(String value) {
        Document doc = null;
        DocumentBuilderFactory docBF = null;
        DocumentBuilder docBuilder = null;
        InputSource is = null;

        docBF = DocumentBuilderFactory.newInstance();
        docBF.setCoalescing(false);

        try {
            docBuilder = docBF.newDocumentBuilder();
            // external entities of the downloaded feed are never resolved
            docBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            is = new InputSource();
            // The feed is given to the parser as an already-decoded character stream, so its bytes
            // are not decoded again.
            is.setCharacterStream(new StringReader(value));

            doc = docBuilder.parse(is);
        } catch (ParserConfigurationException e) {
            e.getMessage();
            return null;
        } catch (SAXException e) {
            e.getMessage();
            return null;
        } catch (IOException e) {
            e.getMessage();
            return null;
        }

        return doc;
    }

    /**
     * Returns only the first text or CDATA child of the node, or "" when there is none. For
     * example, <title>Hello</title> gives "Hello", and
     * <description><![CDATA[<b>Hi</b>]]></description> gives "Hi" once the HTML is converted. A
     * null node also gives "".
     */
    public final String getNodeText(Node node) {
        String text = "";
        String value = "";
        Node child = null;

        if (node == null) {
            return text;
        }

        if ( node.hasChildNodes() ) {

            child = node.getFirstChild();

            while(child != null ) {

                if (child.getNodeType() == Node.TEXT_NODE) {

                    text = child.getNodeValue();
                    break;
                }
                else if(child.getNodeType() == Node.CDATA_SECTION_NODE ) {
                    value = HtmlCompat.fromHtml(child.getNodeValue(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
                    text = value;
                    break;
                }
                child = child.getNextSibling();
            }
        }
        return(text);

    }

    /**
     * Takes the first element with that tag name at any depth below parent; a missing tag makes
     * item(0) null, which getNodeText turns into "".
     */
    public String getChildText(Element parent, String subElement) {

        return getNodeText(parent.getElementsByTagName(subElement).item(0));
    }

    /**
     * If parseXml returns null, the getElementsByTagName call throws and the outer catch leaves
     * items unchanged. An exception inside one item skips just that item.
     */
    public void parseItems(String value){

        Document xmlDoc = null;
        NodeList itemNodeList = null;
        Element item = null;


        try{
            xmlDoc = parseXml(value);
            itemNodeList = xmlDoc.getElementsByTagName("item");
            for(int i = 0; i<itemNodeList.getLength(); ++i){
                try{
                    String itemTitle = "";
                    String itemDescription = "";
                    String itemLink = "";
                    String itemPubDate = "";
                    item = (Element)itemNodeList.item(i);
                    itemTitle = getChildText(item, "title");
                    itemDescription = getChildText(item, "description");
                    itemLink = getChildText(item, "link");
                    itemPubDate = getChildText(item, "pubDate");

                    // Removes the literal " +0200" and " +0100" suffixes, so "10:00:00 +0200"
                    // becomes "10:00:00". Any other offset stays in the text.
                    itemPubDate = itemPubDate.replaceAll(" \\+0200", "");
                    itemPubDate = itemPubDate.replaceAll(" \\+0100", "");
                    items.add(new DeviationListItem(itemTitle, itemPubDate, itemLink, itemDescription));
                }
                catch (Exception e){
                    e.toString();
                }
            }
        }
        catch (Exception e){
            e.toString();
        }

    }

    /**
     * showMessage is true only for the connection-refused case, as decided in handleResult.
     */
    public interface OnRssListener{
        void onItemsLoaded(List loadedItems);
        void onError(String errorDescription, boolean showMessage);
    }
}
