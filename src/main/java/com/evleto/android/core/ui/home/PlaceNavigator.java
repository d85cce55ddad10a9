/*
 * Drives the home screen's moves between list, detail, full map and special map, keeping a stack
 * of NavState entries whose top is the view on screen and asking NavigationHost to run each
 * animated transition. History changes and the busy flag are mostly updated inside the completion
 * runnables handed to the host, and goBack ignores calls while a transition is in flight. Marker
 * selection goes through a single MapMarker at a time: selecting, expanding and collapsing swap
 * its icon state and tell the host which marker is expanded.
 */
package com.evleto.android.core.ui.home;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;

import java.util.Stack;

public class PlaceNavigator {

    public enum NavState {
        LIST,
        DETAIL,
        MAP,
        MAP_SPECIAL
    }

    NavigationHost host;
    Product place;
    /**
     * The one highlighted map marker, or null when none; expandMarker and selectPlaceMarker
     * replace it only from their completion callbacks.
     */
    MapMarker marker = null;
    /**
     * When true the history starts at DETAIL, and goBack from a detail with no MAP_SPECIAL beneath
     * returns false so the caller handles back itself.
     */
    boolean detailOnly = false;
    boolean transitioning = false;
    boolean specialMapActive = false;

    /**
     * The entry just below the top is the view goBack and openDetail treat as the one underneath.
     */
    Stack<NavState> history = new Stack<>();


    public PlaceNavigator(NavigationHost host, boolean detailOnly) {
        super();
        // Seeding one entry lets the first history.peek in goBack find a current view.
        this.history.add(detailOnly
                ? NavState.DETAIL
                : NavState.LIST);
        this.host = host;
        this.detailOnly = detailOnly;
    }

    /**
     * Returns true when the back press is consumed, including while a transition runs, and false
     * when the caller should handle it. Example: with history [LIST, MAP] it shows the map, then
     * the list, clears the marker and pops MAP.
     */
    public boolean goBack() {
        if (transitioning)
            return true;

        setBusy(true);

        NavState currentView = history.peek();
        // Popping only after the host finishes keeps the top of history on the view still visible
        // during the animation.
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                history.pop();

                setBusy(false);
            }
        };

        NavState nextView;

        switch (currentView) {
            case DETAIL:
                if (history.size() > 1)
                    nextView = history.elementAt(history.size() - 2);
                else
                    nextView = null;

                // Going back to the special map only collapses the detail, leaving the map in
                // place.
                if (nextView == NavState.MAP_SPECIAL) {
                    host.collapseDetail(done);
                } else {
                    // A detail-only screen has nothing to return to, so busy is released and the
                    // press is left to the caller.
                    if (detailOnly) {
                        setBusy(false);
                        return false;
                    }

                    // Hide the detail, restore the marker's default icon, then show the list; done
                    // pops DETAIL last.
                    host.hideDetailView(new Runnable() {
                        @Override
                        public void run() {
                            clearMarker();
                            host.showList(done);
                        }
                    });
                }

                return true;

            case MAP:
                if (history.size() > 1)
                    nextView = history.elementAt(history.size() - 2);
                else
                    nextView = null;

                if (nextView == NavState.LIST) {
                    host.setMapVisible(true, new Runnable() {
                        @Override
                        public void run() {
                            host.showList(new Runnable() {
                                @Override
                                public void run() {
                                    clearMarker();
                                    history.pop();

                                    setBusy(false);
                                }
                            });
                        }
                    });
                } else if (nextView == NavState.DETAIL) {
                    // Going back from the map to a detail reselects the place last given to
                    // focusPlace.
                    host.setMapVisible(true, new Runnable() {
                        @Override
                        public void run() {
                            // Re-select the place marker
                            focusPlace(place);

                            history.pop();

                            setBusy(false);
                        }
                    });
                } else {
                    setBusy(false);
                    return false;
                }

                return true;

            case MAP_SPECIAL:
                if (history.size() > 1)
                    nextView = history.elementAt(history.size() - 2);
                else
                    nextView = null;

                if (nextView == NavState.LIST) {
                    host.setMapSpecialVisible(true, new Runnable() {
                        @Override
                        public void run() {
                            host.showList(new Runnable() {
                                @Override
                                public void run() {
                                    clearMarker();

                                    specialMapActive = false;
                                    history.pop();

                                    setBusy(false);
                                }
                            });
                        }
                    });
                }

                return true;
        }

        // LIST has no case above, so a back press from the list ends here, clears busy and is not
        // consumed.
        setBusy(false);
        return false;
    }

    private void setBusy(boolean busy) {
        CoreUtils.logDebug("PLACE_NAV", "Setting:" + busy);

        transitioning = busy;
    }

    /**
     * Tracks the analytics event and shows the full map; MAP is pushed only once the host reports
     * the map is shown.
     */
    public void openFullMap() {
        Analytics.getInstance().track(AnalyticsEvent.VIEW_FULL_MAP);

        setBusy(true);

        final NavState currentView = history.peek();
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                setBusy(false);

                history.push(NavState.MAP);
            }
        };

        host.showMapView(done);
    }

    /**
     * Collapses and forgets the current marker unless it exists and is SELECTED; with no marker,
     * collapseMarker has nothing to restore.
     */
    public void deselectMarker() {
        if (marker == null || marker.getState() != MapMarker.MarkerState.SELECTED)
            collapseMarker(true, null);
    }

    /**
     * Tap handling: a tap on a different marker collapses the old one, then expands the new one; a
     * tap on the current marker expands it, or opens the detail if it is already EXPANDED.
     */
    public void selectMarker(final Marker marker, final Product place) {
        if (this.marker != null && this.marker.getMarker().equals(marker)) {
            if (this.marker.getState() == MapMarker.MarkerState.EXPANDED) {
                openDetail(place);
            } else {
                expandMarker(marker, place);
            }
        } else {
            collapseMarker(true, new Runnable() {
                @Override
                public void run() {
                    expandMarker(marker, place);
                }
            });
        }
    }

    /**
     * Acts on the entry below the top of history; when that is neither LIST nor DETAIL nothing
     * happens.
     */
    private void openDetail(final Product place) {
        final NavState currentView = history.peek();
        NavState prevView;

        if (history.size() > 1)
            prevView = history.elementAt(history.size() - 2);
        else
            prevView = null;

        if (prevView == NavState.LIST) {
            focusPlace(place);

            host.setMapVisible(true, null);
            host.pushDetailView(new Runnable() {
                @Override
                public void run() {
                    // A MAP_SPECIAL top stays under the new DETAIL. Example: [LIST, MAP] becomes
                    // [LIST, DETAIL], while [LIST, MAP_SPECIAL] becomes [LIST, MAP_SPECIAL,
                    // DETAIL].
                    if (currentView != NavState.MAP_SPECIAL)
                        history.pop(); // pop ourself

                    history.push(NavState.DETAIL);

                    specialMapActive = true;
                }
            }, true);
        } else if (prevView == NavState.DETAIL) {
            // Selecting from another detail view should not push detail view
            focusPlace(place);

            // With a detail underneath, no new detail is pushed: the marker is reselected and the
            // top entry is popped to return to that detail.
            host.setMapVisible(true, new Runnable() {
                @Override
                public void run() {
                    if (marker != null) {
                        Marker m = marker.getMarker();

                        selectPlaceMarker(m, place);
                    }

                    // Pop detail view
                    history.pop();
                }
            });
        }
    }

    /**
     * The marker is collapsed but kept (clear is false) before the list is shown; history is left
     * as it is.
     */
    public void dismissPlaceDetail() {
        collapseMarker(false, new Runnable() {
            @Override
            public void run() {
                host.showList(null);
            }
        });
    }

    public void focusPlace(final Product place) {
        // Remembered so goBack from MAP to DETAIL can focus the same place again.
        this.place = place;

        // Find the marker for this place
        Marker marker = host.findMarker(place);

        selectPlaceMarker(marker, place);// select on the map
    }

    /********************************************************
     * MARKER PRIVATE METHODS
     *******************************************************/

    protected void expandMarker(final Marker m, final Product place) {
        // The expanded MapMarker is created only after the camera move finishes, so until then the
        // field keeps its earlier value.
        host.moveCameraTo(m, new Runnable() {
            @Override
            public void run() {
                marker = new MapMarker(m, MapMarker.MarkerState.EXPANDED, host.getDefaultIcon());
                marker.setPlace(place);
            }
        });
    }

    private void selectPlaceMarker(final Marker m, final Product place) {
        // Clearing first restores the previous marker's default icon before another marker is
        // highlighted.
        clearMarker();

        host.animateMarkerTo(m, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                // The two-argument constructor passes no bitmap; SELECTED takes its icon from the
                // fixed drawable.
                marker = new MapMarker(m, MapMarker.MarkerState.SELECTED);
                marker.setPlace(place);
            }

            @Override
            public void onCancel() {}
        });
    }

    /**
     * Clear place icon and marker object from local and host provider
     */
    private void clearMarker() {
        // Restores the marker's icon from host.getPlaceIcon and tells the host that no marker is
        // expanded, then drops the reference.
        if (marker != null) {
            host.setMarkerExpanded(null, false, null);
            marker.applyState(MapMarker.MarkerState.DEFAULT, host.getPlaceIcon(marker.getPlace()));
            marker = null;
        }
    }

    /**
     * onDone runs after the collapse in every branch: at once when there is no marker or it is not
     * EXPANDED, and otherwise from the host's setMarkerExpanded callback.
     */
    protected void collapseMarker(final boolean clear, final Runnable onDone) {
        // Any place icon and/or marker to clear?
        if (marker != null) {
            Runnable after = new Runnable() {
                @Override
                public void run() {
                    // With clear false the MapMarker stays in DEFAULT state, so a later tap on the
                    // same Marker expands it directly instead of collapsing first.
                    if (clear)
                        marker = null;

                    host.setMarkerExpanded(null, false, null);

                    if (onDone != null)
                        onDone.run();
                }
            };

            if (marker.getState() == MapMarker.MarkerState.EXPANDED) {
                marker.applyState(MapMarker.MarkerState.DEFAULT, host.getPlaceIcon(marker.getPlace()));

                host.setMarkerExpanded(marker.getMarker(), true, after);
            } else {
                marker.applyState(MapMarker.MarkerState.DEFAULT, host.getPlaceIcon(marker.getPlace()));

                after.run();
            }
        } else {
            if (onDone != null)
                onDone.run();
        }
    }
}
