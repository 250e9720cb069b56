/*
 * Decides for each navigation URL the Capacitor bridge asks about whether the WebView keeps it
 * (null) or this plugin claims it (true). shouldOverrideLoad sorts by scheme and hands claimed
 * URLs to openIntentUrl or startExternal. Both of those only log launch failures, so a claimed URL
 * never comes back to the WebView. MainActivity registers this plugin before the bridge starts.
 */
package pro.zalnetra.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URISyntaxException;

/**
 * Route non-web URLs out of the in-app WebView to real apps:
 *  - intent: URLs -> parsed and opened by their own app, with an https
 *    browser_fallback_url as a fallback.
 *  - any other non-web scheme -> system handler via ACTION_VIEW.
 * http(s), blob:/data: (handled by the download listener) and javascript:/about:
 * are left to the WebView. Returning true marks the load as handled here.
 */
@CapacitorPlugin(name = "ExternalLinks")
public class ExternalLinksPlugin extends Plugin {
    private static final String TAG = "MMExternalLinks";

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        String scheme = url.getScheme();
        // Null means no opinion, so the default WebView handling applies; only true claims the
        // load.
        if (scheme == null) return null;
        switch (scheme) {
            case "http":
            case "https":
            case "blob":
            case "data":
            case "about":
            case "javascript":
                return null; // let the bridge / WebView handle these
            case "intent":
                return openIntentUrl(url.toString());
            default:
                // Every other scheme, for example mailto:, tel: or a custom app scheme, becomes an
                // implicit VIEW intent, and the system picks the handler.
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                return startExternal(intent);
        }
    }

    private boolean openIntentUrl(String intentUrl) {
        try {
            Intent intent = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME);
            // Only allow launching a browsable target, never an explicit component.
            intent.setComponent(null);
            // The selector is cleared too, since otherwise it would be resolved instead of the
            // cleared component. BROWSABLE limits matches to activities that accept links.
            intent.setSelector(null);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Intent.parseUri turns the S.browser_fallback_url= part of the intent: URL into
                // this string extra. Only https fallbacks are opened.
                String fallback = intent.getStringExtra("browser_fallback_url");
                if (fallback != null && fallback.startsWith("https://")) {
                    startExternal(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
                } else {
                    Log.w(TAG, "No app for intent URL and no https fallback");
                }
            }
        } catch (URISyntaxException e) {
            Log.w(TAG, "Bad intent URL", e);
        }
        // True is returned even when parsing or launching failed, so a broken intent: URL is
        // dropped rather than loaded in the WebView.
        return true;
    }

    private boolean startExternal(Intent intent) {
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app for scheme " + intent.getScheme());
        }
        return true;
    }
}
