package com.velrozo.muell.busevents;

import com.velrozo.muell.datatypes.news.JsonNewsModel;

public class NewsLoadedEvent {
    private final JsonNewsModel newsModel;

    public NewsLoadedEvent(JsonNewsModel newsModel) {
        this.newsModel = newsModel;
    }

    public JsonNewsModel getNewsModel() {
        return newsModel;
    }
}
