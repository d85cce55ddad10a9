/*
 * Lists the bundled font files in two families. Each constant's toString gives its asset file
 * name, which FontManager resolves under the fonts asset folder.
 */
package com.lormevo.sharethemeal.ui;

public enum FontFile {

    MAIN_REGULAR("Adelle-Regular.otf"),
    MAIN_LIGHT("Adelle-Light.otf"),
    MAIN_BOLD("Adelle-Bold.otf"),
    MAIN_SEMI_BOLD("Adelle-SemiBold.otf"),

    SANS_REGULAR("AdelleSans-Regular.ttf"),
    SANS_LIGHT("AdelleSans-Light.ttf"),
    SANS_BOLD("AdelleSans-Bold.ttf"),
    SANS_SEMI_BOLD("AdelleSans-SemiBold.ttf");

    private String fileName;

    FontFile(String file) {
        this.fileName = file;
    }

    @Override
    public String toString() {
        return fileName;
    }
}
