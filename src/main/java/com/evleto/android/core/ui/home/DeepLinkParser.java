/*
 * Turns an incoming link into a SavedAddress whose token is a normalised form of the link, and
 * recognises order-history and web links by regular expressions. parseLink first reads the query
 * for an address and an order type, then drops it and rewrites what is left according to the
 * source. A link that arrives before it can be handled is parked in a string preference and later
 * consumed once by getPendingDeepLink.
 */
package com.evleto.android.core.ui.home;

import android.net.Uri;
import android.text.TextUtils;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.data.SavedAddress;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.utils.LinkUtils;

import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Verifies deep links and converts them to tokens.
 * Also checks web links and order history links.
 *
 */
public class DeepLinkParser {

    private static DeepLinkParser instance;

    public enum LinkSource {EMAIL, DEEP_LINK}

    private Pattern deepLinkPattern = Pattern.compile("demoapp.*(://SHORT.EXAMPLE/)([^/]*/)?(.*)", Pattern.CASE_INSENSITIVE);
    private Pattern orderHistoryPattern = Pattern.compile(".*://[a-zA-Z0-9-:\\.]*(/shopapp)?/history/order/([a-z0-9]*)/([A-Za-z0-9:-]*)(/?|\\??.*)");
    private Pattern webLinkPattern = Pattern.compile("https?://[a-zA-Z0-9-:\\.]*(/shopapp)?/(02[A-Za-z0-9-\\.]*)(/?|\\??.*)");

    private DeepLinkParser() {
    }

    public static DeepLinkParser getInstance() {
        if (instance == null) {
            instance = new DeepLinkParser();
        }
        return instance;
    }

    SavedAddress parseLink(LinkSource source, String value) {
        final SavedAddress newSavedAddress = new SavedAddress();
        int pos = value != null ? value.indexOf("?") : -1;

        if (pos != -1) {
            try {
                String ranges = value.substring(pos + 1);
                if (!TextUtils.isEmpty(ranges)) {
                    String tag, content;
                    // Both '=' and '&' split and empty tokens are dropped, so names and values
                    // pair purely by order: "addr=A&type=2" yields (addr, A) then (type, 2), and a
                    // trailing name without a value is ignored.
                    StringTokenizer nzst = new StringTokenizer(ranges, "=&");
                    while (nzst.hasMoreTokens()) {
                        tag = nzst.nextToken();
                        if (nzst.hasMoreTokens()) {
                            content = nzst.nextToken();

                            if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(content)) {
                                continue;
                            }

                            // Names compare case-insensitively and unknown ones are skipped; a
                            // failing decode or integer parse leaves the loop through the catch,
                            // keeping whatever was already set.
                            switch (tag.toLowerCase()) {
                                case "addr":
                                    newSavedAddress.parseAddress(URLDecoder.decode(content, "UTF-8"));
                                    break;
                                case "type":
                                    newSavedAddress.setOrderType(OrderType.fromValue(Integer.parseInt(content.trim())));
                                    break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
            // The query is read: the token is the link without it.
            value = value.substring(0, pos);
        }

        if (source == LinkSource.EMAIL) {
            final Matcher deepLinkPatternResult = deepLinkPattern.matcher(value);
            final Matcher webLinkPatternResult = webLinkPattern.matcher(value);

            if (deepLinkPatternResult.matches()
                    || webLinkPatternResult.matches()) {

                if (deepLinkPatternResult.matches()) {
                    String token = deepLinkPatternResult.group(3);

                    if ("open".equals(token)) {
                        token = "--F14TFQWSRHL0";
                    }

                    value = "HTTP" + deepLinkPatternResult.group(1) + token;
                } else if (webLinkPatternResult.matches()) {
                    value = "HTTP://SHORT.EXAMPLE/" + webLinkPatternResult.group(2);
                }

                value = LinkUtils.encode(value).toUpperCase();
            }
        } else if (source == LinkSource.DEEP_LINK) {
            // "https" is lowered to "http" first so the next replace turns every scheme into
            // "HTTP" once; unlike the email path, the result is not upper-cased as a whole.
            value = LinkUtils.encode(value.replace("short.example", "SHORT.EXAMPLE").replace("https", "http").replace("http", "HTTP"));
        }

        newSavedAddress.setToken(value);
        return newSavedAddress;
    }

    public boolean isOrderHistoryUrl(String url) {
        return orderHistoryPattern.matcher(url).matches();
    }

    public String extractOrderId(String url) {
        final Matcher result = orderHistoryPattern.matcher(url);

        if (result.matches() && result.groupCount() > 2) {
            return result.group(2);
        }

        return null;
    }

    public String extractOrderPath(String url) {
        final Matcher result = orderHistoryPattern.matcher(url);

        if (result.matches() && result.groupCount() > 2) {
            return result.group(3).replace(":", "#");
        }

        return null;
    }

    public boolean isWebLink(String url) {
        return webLinkPattern.matcher(url).matches();
    }

    /**
     * Reading consumes the stored link: the preference is removed, so a second call returns null
     * until setPendingDeepLink runs again, and an empty stored string counts as no link.
     */
    public static Uri getPendingDeepLink() {
        final String link = CoreManager.getStringPref("DeepLinkUri");

        if (!TextUtils.isEmpty(link)) {
            CoreManager.removePref("DeepLinkUri");

            return Uri.parse(link);
        }

        return null;
    }

    public static boolean hasPendingDeepLink() {
        return !TextUtils.isEmpty(CoreManager.getStringPref("DeepLinkUri"));
    }

    public static void setPendingDeepLink(String uri) {
        CoreManager.putStringPref("DeepLinkUri", uri);
    }
}
