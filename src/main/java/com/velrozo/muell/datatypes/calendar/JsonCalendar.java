package com.velrozo.muell.datatypes.calendar;

import java.util.ArrayList;

/**
 * Calendar response: the collection dates of the posted areas.
 */
public class JsonCalendar {
    public ArrayList<Entry> dates;

    public static class Entry {
        public String area_id;
        // "yyyy-MM-dd"
        public String date;
    }
}
