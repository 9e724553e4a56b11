/*
 * Stand-in for the TelviNex SDK (com.telvinex.AppBehavior.BaseItemImpl): one option item of the
 * behaviour configuration.
 */
package com.telvinex.AppBehavior;

public class BaseItemImpl {
    private final int id;

    BaseItemImpl(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
