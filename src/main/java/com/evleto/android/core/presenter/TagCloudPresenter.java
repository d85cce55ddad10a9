/*
 * Presenter contract for loading the tag cloud around an address; the registry or an ApiException
 * arrives through the nested listener rather than as a return value.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.TagRegistry;
import com.evleto.android.core.payment.CartListener;

public interface TagCloudPresenter extends CartListener {

    void getTagCloud(Address2 groupAddr, TagCloudListener listener);


    interface TagCloudListener {

        void onGetTagCloudSuccess(TagRegistry registry);

        void onGetTagCloudError(ApiException error);
    }
}
