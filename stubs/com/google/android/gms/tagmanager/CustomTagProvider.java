// Stand-in for Google Tag Manager's custom tag interface (not served on Maven Central): a tag that
// the container calls with its parameters.
package com.google.android.gms.tagmanager;

import java.util.Map;

public interface CustomTagProvider {
    void execute(Map<String, Object> parameters);
}
