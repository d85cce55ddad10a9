/*
 * Decides whether a scanned code fits the current context. With a restaurant selected, the code
 * after the prefix must match that restaurant's id, ignoring case; otherwise every code matches.
 */
package com.evleto.android.core.action;

import android.text.TextUtils;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.utils.CodeUtils;

public abstract class BaseCodeHandler extends BaseAction {

    @Override
    protected boolean matchesUrl(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("HTTP://QR.EXAMPLE/")) {
            // Drops the 18-character prefix so only the code part is parsed.
            url = url.substring(18);
        }
        if (CoreManager.getInstance().hasRestaurantSelected()) {
            return CoreManager.getInstance().getRestaurantId().equalsIgnoreCase(CodeUtils.parseCode(url));
        } else {
            return true;
        }
    }

}
