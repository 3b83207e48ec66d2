package com.velrozo.muell.container.busevents;

import com.velrozo.muell.datatypes.container.JSONContainerModel;

/**
 * The town's container types, null when loading failed.
 */
public class ContainerLoadedEvent {
    private final JSONContainerModel model;

    public ContainerLoadedEvent(JSONContainerModel model) {
        this.model = model;
    }

    public JSONContainerModel getModel() {
        return model;
    }
}
