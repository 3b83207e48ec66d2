package com.velrozo.muell.busevents;

import com.velrozo.muell.datatypes.news.NewsSubscriptionModel;

public class NewsCategoriesLoaded {
    private final NewsSubscriptionModel newsSubscriptionModel;

    public NewsCategoriesLoaded(NewsSubscriptionModel newsSubscriptionModel) {
        this.newsSubscriptionModel = newsSubscriptionModel;
    }

    public NewsSubscriptionModel getNewsSubscriptionModel() {
        return newsSubscriptionModel;
    }
}
