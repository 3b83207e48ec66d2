package com.velrozo.muell.container.busevents;

/**
 * A container was added to the order, given by its type index and its index within that type.
 */
public class ContainerAddedEvent {
    private final int typeIndex;
    private final int containerIndex;

    public ContainerAddedEvent(int typeIndex, int containerIndex) {
        this.typeIndex = typeIndex;
        this.containerIndex = containerIndex;
    }

    public int getTypeIndex() {
        return typeIndex;
    }

    public int getContainerIndex() {
        return containerIndex;
    }
}
