package com.velrozo.muell.container.busevents;

import com.velrozo.muell.datatypes.container.Client;

/**
 * The client (or, with isDeliveryClient, the delivery address) was entered.
 */
public class ClientAdaptedEvent {
    private final Client client;
    private final boolean isDeliveryClient;

    public ClientAdaptedEvent(Client client, boolean isDeliveryClient) {
        this.client = client;
        this.isDeliveryClient = isDeliveryClient;
    }

    public Client getClient() {
        return client;
    }

    public boolean isDeliveryClient() {
        return isDeliveryClient;
    }
}
