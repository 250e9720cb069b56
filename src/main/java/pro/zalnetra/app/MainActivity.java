/*
 * Hosts the Capacitor bridge and routes WebView downloads by URL scheme. http(s) URLs go to
 * DownloadManager along with the page's cookies and user agent. blob: and data: URLs can only be
 * read by the page, so they are handed back to page script, which streams the bytes as Base64 into
 * the MMAndroid interface. Each file is one session: begin, any number of chunk calls, then end or
 * abort. Sessions are keyed by an id string in a shared map.
 */
package pro.zalnetra.app;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends BridgeActivity {

    // Handles WebView downloads: http(s) via DownloadManager, blob:/data: via a
    // chunked native save, and routes app links to real apps via ExternalLinksPlugin.
    private static final long MAX_BYTES = 1500L * 1024 * 1024;
    /**
     * Open save sessions by id. The map is concurrent because JavascriptInterface methods run on a
     * WebView background thread, not the UI thread.
     */
    private final Map<String, Out> outs = new ConcurrentHashMap<>();
    /**
     * Yields ids s1, s2 and so on, so a real id is never the empty string that begin returns on
     * failure.
     */
    private final AtomicInteger seq = new AtomicInteger(1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register before super so the handler is available at bridge init.
        registerPlugin(ExternalLinksPlugin.class);
        super.onCreate(savedInstanceState);

        WebView webView = getBridge().getWebView();
        // Fixes text zoom at 100% so the system font-size setting does not rescale the page.
        webView.getSettings().setTextZoom(100);

        // Native save path for blob/data sources: streams Base64 chunks straight
        // to a file in Downloads/.
        webView.addJavascriptInterface(new Saver(), "MMAndroid");

        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (url == null) return;
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                // DownloadManager can't fetch these URL schemes, so ask the page to
                // fetch and stream it via MMNativeSave into a real file.
                String jsUrl = jsQuote(url);
                // This name is only passed to the page; whatever name the page later gives begin
                // is cleaned by safeName.
                String jsName = jsQuote(URLUtil.guessFileName(url, contentDisposition, mimeType));
                // The && guard makes this a no-op on pages that define no MMNativeSave, instead of
                // a script error.
                String js = "window.MMNativeSave&&MMNativeSave.saveUrl(" + jsUrl + "," + jsName + ")";
                // evaluateJavascript must run on the UI thread.
                runOnUiThread(() -> webView.evaluateJavascript(js, null));
            } else if (url.startsWith("http")) {
                enqueue(url, userAgent, contentDisposition, mimeType);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private static String jsQuote(String s) {
        if (s == null) s = "";
        // Backslashes are escaped first so the ones added for quotes are not doubled again, e.g.
        // a'b becomes 'a\'b'. Line breaks become spaces and null becomes ''.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ").replace("\r", " ") + "'";
    }

    private void toast(String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
    }

    private void enqueue(String url, String userAgent, String contentDisposition, String mimeType) {
        try {
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // Forwarding the WebView cookie and user agent lets DownloadManager fetch files that
            // need the page's login session.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            if (mimeType != null && !mimeType.isEmpty()) request.setMimeType(mimeType);
            request.setTitle(fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            } else {
                // Below API 29 the file goes to the app-specific external Downloads folder instead
                // of the public one.
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
            }
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            toast("Загрузка начата: " + fileName);
        } catch (Exception e) {
            toast("Не удалось начать загрузку");
        }
    }

    private static String safeName(String name) {
        String s = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (s.isEmpty()) s = "download";
        if (s.length() > 150) s = s.substring(s.length() - 150); // keep the extension
        return s;
    }

    /**
     * One save session. uri is set on the MediaStore path and file on the legacy path, which tells
     * end and abort how to publish or delete. size counts the decoded bytes received so far.
     */
    private static final class Out {
        final OutputStream os;
        final String name;
        final Uri uri;
        final File file;
        long size = 0;
        Out(OutputStream os, String name, Uri uri, File file) {
            this.os = os; this.name = name; this.uri = uri; this.file = file;
        }
    }

    private final class Saver {
        @JavascriptInterface
        public String begin(String fileName, String mimeType) {
            try {
                String name = safeName(fileName);
                String mime = (mimeType == null || mimeType.isEmpty()) ? "application/octet-stream" : mimeType;
                OutputStream os;
                Uri uri = null;
                File file = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    ContentResolver cr = getContentResolver();
                    uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    if (uri == null) return "";
                    os = cr.openOutputStream(uri);
                    if (os == null) return "";
                } else {
                    File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (dir == null) return "";
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                    file = new File(dir, name);
                    // An existing file with the same name is truncated and overwritten.
                    os = new FileOutputStream(file);
                }
                String id = "s" + seq.getAndIncrement();
                outs.put(id, new Out(os, name, uri, file));
                return id;
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public boolean chunk(String id, String b64) {
            Out out = outs.get(id);
            if (out == null) return false;
            try {
                byte[] data = Base64.decode(b64, Base64.DEFAULT);
                out.size += data.length;
                if (out.size > MAX_BYTES) { abort(id); return false; }
                out.os.write(data);
                return true;
            } catch (Exception e) {
                abort(id);
                return false;
            }
        }

        @JavascriptInterface
        public String end(String id) {
            // The session is removed first, so a second end or a late chunk for the same id finds
            // nothing.
            Out out = outs.remove(id);
            if (out == null) return "no session";
            try {
                out.os.flush();
                out.os.close();
                // Clearing IS_PENDING publishes the MediaStore entry; the legacy file needs no
                // such step.
                if (out.uri != null) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(out.uri, cv, null, null);
                }
                toast(out.uri != null ? "Сохранено в «Загрузки»: " + out.name : "Сохранено: " + out.name);
                return "";
            } catch (Exception e) {
                // Handing the session back to abort closes the stream and deletes the partial
                // entry or file.
                outs.put(id, out);
                abort(id);
                toast("Не удалось сохранить файл");
                // A non-empty result reports failure; String.valueOf turns a null message into
                // "null", so the result stays non-empty.
                return String.valueOf(e.getMessage());
            }
        }

        @JavascriptInterface
        public void abort(String id) {
            Out out = outs.remove(id);
            if (out == null) return;
            try { out.os.close(); } catch (Exception ignored) {}
            try {
                if (out.uri != null) getContentResolver().delete(out.uri, null, null);
                else if (out.file != null) out.file.delete();
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void toast(String msg) {
            MainActivity.this.toast(msg);
        }
    }
}
