package com.ralronix.djbabibumbumbum.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store pages. This app is built for Google Play, so the checks for the other two stores
 * answer no.
 */
final class MarketLauncher {
    private MarketLauncher() {
    }

    static boolean isAmazonMarket() {
        return false;
    }

    static boolean isAlternateMarket() {
        return false;
    }

    /**
     * The app id named by a sub-link such as "details?id=com.example.app", or "" when it names
     * none.
     */
    static String getAmazonAppId(String subLink) {
        // The scheme prefix lets Uri parse the query; a sub-link without an id gives null, which
        // becomes "".
        String id = Uri.parse("market://" + subLink).getQueryParameter("id");
        return id != null ? id : "";
    }

    /**
     * The sub-link in the store address form that any store app handles, or "" for an empty one.
     */
    static String getAlternateMarketUrl(Context context, String subLink) {
        return subLink.length() > 0 ? "market://" + subLink : "";
    }

    /**
     * Views uri, or fallbackUri when no app handles uri; shows a toast when neither opens.
     *
     * @return whether one of them opened
     */
    static boolean openMarketLink(Context context, String uri, String fallbackUri) {
        // The fallback is tried only when nothing handles uri.
        if (view(context, uri) || view(context, fallbackUri)) {
            return true;
        }
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        return false;
    }

    private static boolean view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an activity needs a new task, or Android
        // throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Checked first, so a missing handler returns false instead of throwing
        // ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }
}
