/*
 * Empty Operation subclass; every member comes from Operation.
 */
package com.evleto.android.core.command;

import com.evleto.android.core.model2.Operation;

public class PlainTarget extends Operation
{
}
