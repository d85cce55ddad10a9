/*
 * Lists the bundled font files. Each constant carries the asset file name that toString returns,
 * and FontLoader uses that string as both its cache key and its asset path.
 */
package com.lormevo.android.widgets.util

enum class FontFace(private val fileName: String) {
    MAIN_REGULAR("Adelle-Regular.otf"),
    MAIN_LIGHT("Adelle-Light.otf"),
    MAIN_BOLD("Adelle-Bold.otf"),
    MAIN_SEMI_BOLD("Adelle-SemiBold.otf"),
    SANS_REGULAR("AdelleSans-Regular.ttf"),
    SANS_LIGHT("AdelleSans-Light.ttf"),
    SANS_BOLD("AdelleSans-Bold.ttf"),
    SANS_SEMI_BOLD("AdelleSans-SemiBold.ttf"),
    MONO_REGULAR("DroidSansMono.ttf");

    override fun toString(): String {
        return this.fileName
    }
}
