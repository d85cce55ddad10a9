/*
 * Gives every method a default, so an implementer overrides only what it has. The title defaults
 * to null, the localized title to the title, and both the extra and preferred-group pictures to
 * getImage, which returns a new ItemImage.
 */
package com.evleto.android.core.model;

import com.evleto.android.core.image.ItemImage;

/**
 * Something shown in the place and menu lists with a title and a picture. Each kind gives the
 * parts it has; the others fall back on those.
 */
public interface Hierarchical {

    default String getTitle() {
        return null;
    }

    default String getLocalizedTitle() {
        return getTitle();
    }

    default ItemImage getImage() {
        return new ItemImage();
    }

    default ItemImage randomExtra() {
        return getImage();
    }

    default ItemImage getPreferredGroup() {
        return getImage();
    }
}
