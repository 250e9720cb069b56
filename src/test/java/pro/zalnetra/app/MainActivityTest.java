/*
 * Boots MainActivity under Robolectric with a registered WebView package, then drives the
 * WebView's client, download listener and the object exposed to JavaScript as MMAndroid, checking
 * what they start, enqueue, insert into MediaStore and toast. start() runs before every test and
 * rebuilds the activity, so no state carries between tests. Link tests pass URLs through load()
 * and read the resulting intent with started(). Save-session tests call the script interface by
 * reflection in the order begin, chunk, end or abort, and check the resolver's recorded inserts,
 * updates and deletes.
 */
package pro.zalnetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the app starts, with the real Capacitor bridge, and drives its links and downloads. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both fields are reassigned in start() before each test; webView is the bridge's own WebView,
     * so shadows read from it see what the app set up.
     */
    MainActivity activity;
    WebView webView;

    @Before
    public void start() {
        // A current WebView package is registered before the activity is built, so the bridge
        // setup that runs inside setup() finds one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startsTheBridgeWithItsWebViewSetUp() {
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertEquals(100, webView.getSettings().getTextZoom());
        assertNotNull(shadowOf(webView).getJavascriptInterface("MMAndroid"));
        assertNotNull(shadowOf(webView).getDownloadListener());
        assertNotNull(activity.getBridge().getPlugin("ExternalLinks"));
    }

    /**
     * Returns true when the app's client takes the URL itself, so the WebView does not load it,
     * and false when the WebView should navigate.
     */
    private boolean load(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Pops the next intent the activity started, or null if none; each call consumes one, so tests
     * read it right after the load they check.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void keepsWebLinksAndSendsOtherSchemesToApps() {
        assertFalse(load("https://localhost/page"));
        assertNull(started());
        assertTrue(load("mailto:team@example.com"));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mailto:team@example.com", intent.getDataString());
    }

    @Test
    public void opensIntentUrlsOnlyAsBrowsableTargets() throws URISyntaxException {
        String url = "intent://open/item#Intent;scheme=zal;component=com.example/.Hidden;SEL;action=android.intent.action.MAIN;end";
        // Proves the URL really carries a selector and a component, so the nulls asserted below
        // show the app dropped them rather than never parsing them.
        assertNotNull(Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getSelector());
        assertTrue(load(url));
        Intent intent = started();
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());
        assertNull(intent.getSelector());
        assertEquals("zal://open/item", intent.getDataString());
    }

    @Test
    public void missingAppOpensOnlyAnHttpsFallback() {
        // With activity checking on, starting an intent that no installed activity resolves fails,
        // which is what sends the missing-package URL to its fallback.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Only this fake browser answers https VIEW intents, so the https fallback can resolve.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);

        assertTrue(load("intent://open#Intent;scheme=zal;package=com.example.missing;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fget;end"));
        assertEquals(Uri.parse("https://example.com/get"), started().getData());
        // An http fallback is refused: the URL is still consumed but nothing starts.
        assertTrue(load("intent://open#Intent;scheme=zal;S.browser_fallback_url=http%3A%2F%2Fexample.com%2Fget;end"));
        assertNull(started());
        // A malformed extra makes the intent URL unparseable; it is still consumed and nothing
        // starts.
        assertTrue(load("intent://open#Intent;scheme=zal;X.bad=1;end"));
        assertNull(started());
    }

    @Test
    public void httpDownloadGoesToDownloadManagerWithCookieAndUserAgent() {
        String url = "https://files.example.com/report.pdf";
        CookieManager.getInstance().setCookie(url, "sid=42");
        // The length argument of 10 is not checked by any assert below; the title and destination
        // name come from the Content-Disposition filename.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // Header order matters here: the cookie read from CookieManager for the URL comes first,
        // then the user agent passed to the listener.
        assertEquals(List.of(Pair.create("Cookie", "sid=42"), Pair.create("User-Agent", "UA/1")), request.getRequestHeaders());
        assertEquals("application/pdf", request.getMimeType());
        assertEquals("report.pdf", request.getTitle());
        File publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(Uri.fromFile(new File(publicDownloads, "report.pdf")), request.getDestination());
        assertEquals("Загрузка начата: report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobDownloadIsHandedToThePageScript() {
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://localhost/1", "UA/1", "attachment; filename=\"it's.txt\"", "text/plain", 3);
        // Blob URLs are not enqueued; the page script is asked to save them, with the apostrophe
        // in the filename escaped so the quoted JavaScript string stays intact, and the call
        // guarded on MMNativeSave existing.
        assertEquals("window.MMNativeSave&&MMNativeSave.saveUrl('blob:https://localhost/1','it\\'s.txt')", shadowOf(webView).getLastEvaluatedJavascript());
    }

    /** The Uri that Robolectric's ContentResolver answers to a test's first insert. */
    static final Uri FIRST_INSERT = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);

    /**
     * Calls the first public method with the given name, ignoring overloads and parameter types;
     * setAccessible lets the call go through even if the interface class itself is not public.
     */
    private Object mmAndroid(String method, Object... args) throws ReflectiveOperationException {
        Object saver = shadowOf(webView).getJavascriptInterface("MMAndroid");
        for (Method m : saver.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(saver, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void saveSessionWritesAndPublishesADownloadsEntry() throws ReflectiveOperationException {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The first insert's Uri is bound to this stream so the bytes written through the session
        // can be read back.
        resolver.registerOutputStream(FIRST_INSERT, written);

        // begin returns a session id; the slash in the name is replaced by an underscore and an
        // empty MIME type becomes application/octet-stream, as the insert values below show.
        String id = (String) mmAndroid("begin", "a/b.txt", "");
        assertEquals(true, mmAndroid("chunk", id, "aGVs"));
        assertEquals(true, mmAndroid("chunk", id, "bG8="));
        // end returns an empty string on success and an error message otherwise, as the disk-full
        // case in the next test shows.
        assertEquals("", mmAndroid("end", id));

        assertEquals("hello", written.toString());
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("a_b.txt", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/octet-stream", inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The entry is inserted pending and the update after end clears the flag, publishing the
        // file.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        ContentValues updated = resolver.getUpdateStatements().get(0).getContentValues();
        assertEquals(0, (int) updated.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("Сохранено в «Загрузки»: a_b.txt", ShadowToast.getTextOfLatestToast());
        mmAndroid("toast", "Ссылка недоступна");
        assertEquals("Ссылка недоступна", ShadowToast.getTextOfLatestToast());
        // The session is gone after end.
        assertEquals("no session", mmAndroid("end", id));
        assertEquals(false, mmAndroid("chunk", id, "aGk="));
    }

    @Test
    public void abortOrAFailedEndDeletesTheEntryAndAnEmptyNameBecomesDownload() throws ReflectiveOperationException {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // An empty name is stored as download.
        String id = (String) mmAndroid("begin", "", "text/plain");
        assertEquals("download", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // Aborting deletes the pending entry and ends the session, so the next chunk returns
        // false.
        mmAndroid("abort", id);
        assertEquals(List.of(FIRST_INSERT), resolver.getDeletedUris());
        assertEquals(false, mmAndroid("chunk", id, "aGk="));

        // The resolver numbers inserts in order, so the session begun below gets id 2.
        Uri secondInsert = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2);
        // flush throws, so end fails, returns the exception message and deletes the second entry
        // as well.
        resolver.registerOutputStream(secondInsert, new ByteArrayOutputStream() {
            @Override public void flush() throws IOException { throw new IOException("disk full"); }
        });
        assertEquals("disk full", mmAndroid("end", mmAndroid("begin", "x.txt", "")));
        assertEquals(List.of(FIRST_INSERT, secondInsert), resolver.getDeletedUris());
    }
}
