/*
 * Wraps the per-town subscriptions list and keeps the caller's list as given; Helper builds it
 * from the news categories response.
 */
package com.velrozo.muell.datatypes.news;

import java.util.ArrayList;

/**
 * The news subscriptions of all towns.
 */
public class NewsSubscriptionModel {
    private ArrayList<NewsSubscription> towns;

    public NewsSubscriptionModel(ArrayList<NewsSubscription> towns) {
        this.towns = towns;
    }

    public ArrayList<NewsSubscription> getTowns() {
        return towns;
    }
}
