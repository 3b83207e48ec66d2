package com.velrozo.muell.busevents;

public class NewsCategoriesLoadingError {
}
