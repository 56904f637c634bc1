/*
 * Opens a store page built from a sublink string resource, choosing by MarketLauncher's checks:
 * Amazon first, then an alternate market, else Google Play. Each branch passes openMarketLink a
 * store-scheme URI and a web URI.
 */
package com.ralronix.djbabibumbumbum.offline;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1620814075_94b32c5bd1 {
    public void runIntent(Context context) {
        String subLink = context.getApplicationContext().getResources()
                .getString(R.string.Googleplay_1620814075_94b32c5bd1_sublink);
        if (MarketLauncher.isAmazonMarket()) {
            String amazonAppId = MarketLauncher.getAmazonAppId(subLink);
            // An empty Amazon id means no link can be built, so a toast is shown instead.
            if (amazonAppId.length() > 0) {
                MarketLauncher.openMarketLink(context, "amzn://apps/" + amazonAppId, "http://www.amazon.com/gp/mas/dl/" + amazonAppId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isAlternateMarket()) {
            String alternateUrl = MarketLauncher.getAlternateMarketUrl(context, subLink);
            // A null or empty alternate URL opens nothing and shows no message.
            if (alternateUrl != null && !alternateUrl.equals("")) {
                MarketLauncher.openMarketLink(context, alternateUrl, alternateUrl);
            }
        } else {
            String webUri = "http://play.google.com/store/";
            if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                webUri = "http://play.google.com/store/apps/";
            } else if (subLink.startsWith("dev?")) {
                webUri = "https://play.google.com/store/apps/";
            }

            MarketLauncher.openMarketLink(context, "market://" + subLink, webUri + subLink);
        }
    }
}
