// Stand-in for Google Tag Manager's custom variable interface (not served on Maven Central): a
// variable whose value the container asks for.
package com.google.android.gms.tagmanager;

import java.util.Map;

public interface CustomVariableProvider {
    String getValue(Map<String, Object> parameters);
}
