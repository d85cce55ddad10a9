/*
 * Fetches the search tag cloud around an address and caches the last result until the presenter
 * stops. A request near the cached cloud's group address is answered from the cache. Any other
 * request sends cloudTags with the language and coordinates, and the reply's tags go into a new
 * registry grouped at that address.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.core.R;
import com.evleto.android.core.adapters.MenuItemListParser;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Tag;
import com.evleto.android.core.model.TagRegistry;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.CoreManager;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.RequestManager;
import com.evleto.android.connectivity.request.Response;

import java.util.List;

public class TagCloudPresenterImpl extends AbstractSignalSource implements TagCloudPresenter {

    /**
     * Last cloud fetched, or null after onStop; its group is the address it was fetched for.
     */
    private TagRegistry tagCloud;

    public TagCloudPresenterImpl(CheckoutScreen host) {
        super(host);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        tagCloud = null;
    }

    @Override
    public void getTagCloud(final Address2 addr, final TagCloudListener l) {

        // reuse the cached cloud while the position is within 50 km of it
        if (tagCloud != null) {
            double dist = CoreUtils.distanceMeters(tagCloud.getGroup(), addr);
            // A position 12 km from the cached group reuses the cache at once, while one 60 km
            // away sends a new request.
            if (dist < 50000.0) {
                l.onGetTagCloudSuccess(tagCloud);
                return;
            }
        }

        RequestManager xProvider = null;

        xProvider = getHost().getAuthState();

        ServerRequest request = new ServerRequest("Search", "cloudTags");
        request.addParam("lang", CoreManager.getInstance().getApplication().getString(R.string.misc_lang));
        request.addParam("lat", String.valueOf(addr.getLatitude()));
        request.addParam("lng", String.valueOf(addr.getLongitude()));

        xProvider.send(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                List<Tag> list = (List) response.getData();

                TagRegistry tagRegistry = new TagRegistry("");
                tagRegistry.addTags(list.toArray(new Tag[list.size()]));
                tagRegistry.setGroup(addr);

                // Here the listener may be null; the cache is updated after the listener is
                // notified.
                if (l != null) {
                    l.onGetTagCloudSuccess(tagRegistry);
                }

                tagCloud = tagRegistry;
            }

            @Override
            public void onError(Response response) {
                // An error leaves the previous cache in place.
                if (l != null) {
                    l.onGetTagCloudError(response.getError());
                }
            }
        }, new MenuItemListParser());
    }
}
