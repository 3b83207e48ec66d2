package com.velrozo.muell.busevents;

public class NewsCategoriesRegisterError {
}
