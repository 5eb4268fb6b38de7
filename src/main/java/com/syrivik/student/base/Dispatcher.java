package com.syrivik.student.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each action to every registered store; a store acts only on the types it knows.
 */
public class Dispatcher {

    private final List<Store> stores = new ArrayList<>();

    public void register(Store store) {
        if (store != null && !stores.contains(store)) {
            stores.add(store);
        }
    }

    public void unregister(Store store) {
        stores.remove(store);
    }

    public void dispatch(Action action) {
        for (Store store : new ArrayList<>(stores)) {
            store.onAction(action);
        }
    }
}
