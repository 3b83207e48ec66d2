package com.velrozo.muell.datatypes.wizard;

/**
 * A street (or house number) of a town. sub is the number of house numbers below it.
 */
public class Address {
    private String id;
    private String name;
    private int sub;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSub() {
        return sub;
    }
}
