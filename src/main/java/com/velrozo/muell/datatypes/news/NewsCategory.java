package com.velrozo.muell.datatypes.news;

/**
 * A news category of a town.
 */
public class NewsCategory {
    public int id;
    public String name;
}
