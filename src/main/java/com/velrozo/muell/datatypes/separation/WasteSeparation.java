package com.velrozo.muell.datatypes.separation;

import java.util.ArrayList;

/**
 * Waste separation hints of a town ("waste_separation" object).
 */
public class WasteSeparation {
    public ArrayList<Entry> entries;

    public static class Entry {
        public String name, description;
    }
}
