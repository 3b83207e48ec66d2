package com.velrozo.muell.datatypes;

/**
 * A feedback reason ("feedback_reasons" array). toString gives the name, so it can fill a spinner.
 */
public class Reason {
    public String id;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
