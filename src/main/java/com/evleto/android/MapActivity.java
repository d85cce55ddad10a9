/*
 * Shows the maps layout in onCreate and does nothing else; it keeps no state of its own.
 */
package com.evleto.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The map screen the session names as its menu class: the map of the maps layout. Nothing in the
 * app starts it.
 */
public class MapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps);
    }
}
