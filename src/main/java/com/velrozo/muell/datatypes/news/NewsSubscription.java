package com.velrozo.muell.datatypes.news;

import java.util.ArrayList;

/**
 * The news categories subscribed to for one town.
 */
public class NewsSubscription {
    // the town id
    private int id;
    private ArrayList<NewsCategory> categories;

    public int getId() {
        return id;
    }
}
