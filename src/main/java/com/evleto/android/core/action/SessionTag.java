/*
 * Marker interface with no methods; InvitationState implements it.
 */
package com.evleto.android.core.action;

public interface SessionTag {}
