/*
 * Names RequestExecutor as the connector contract without adding any methods.
 */
package com.evleto.android.connectivity;

public interface ServerConnector extends RequestExecutor {
}
