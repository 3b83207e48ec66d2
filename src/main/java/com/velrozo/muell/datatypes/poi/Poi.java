package com.velrozo.muell.datatypes.poi;

import java.util.ArrayList;

/**
 * Points of interest of a town with their types (whole response of poi_with_types).
 */
public class Poi {
    public ArrayList<Type> types;
    public ArrayList<Point> pois;

    public static class Type {
        public String id, name;
    }

    public static class Point {
        public String name, type_id;
        public double latitude, longitude;
    }
}
