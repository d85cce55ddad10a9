/*
 * Generic view contract for receiving a presenter of type T.
 */
package com.lormevo.sharethemeal;

public interface BaseView<T> {

    void setPresenter(T presenter);

}
