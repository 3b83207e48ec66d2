package com.velrozo.muell.busevents;

import com.velrozo.muell.datatypes.news.NewsSubscriptionModel;

public class NewsCategoriesRegisterSuccess {
    private final NewsSubscriptionModel newsSubscriptionModel;

    public NewsCategoriesRegisterSuccess(NewsSubscriptionModel newsSubscriptionModel) {
        this.newsSubscriptionModel = newsSubscriptionModel;
    }

    public NewsSubscriptionModel getNewsSubscriptionModel() {
        return newsSubscriptionModel;
    }
}
