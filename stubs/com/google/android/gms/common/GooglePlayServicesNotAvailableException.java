// Stand-in for the Play-services exception thrown when the services are missing (not served on
// Maven Central).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
