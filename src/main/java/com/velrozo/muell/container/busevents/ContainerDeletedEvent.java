package com.velrozo.muell.container.busevents;

/**
 * The order entry at selectionIndex was deleted.
 */
public class ContainerDeletedEvent {
    private final int selectionIndex;

    public ContainerDeletedEvent(int selectionIndex) {
        this.selectionIndex = selectionIndex;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }
}
