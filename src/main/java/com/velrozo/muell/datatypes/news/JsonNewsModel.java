package com.velrozo.muell.datatypes.news;

import java.util.ArrayList;

/**
 * The news of a town and their categories.
 */
public class JsonNewsModel {
    public ArrayList<News> news;
    public ArrayList<NewsCategory> categories;
}
