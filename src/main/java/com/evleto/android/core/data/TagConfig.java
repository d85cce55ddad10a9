package com.evleto.android.core.data;

public class TagConfig {
}
