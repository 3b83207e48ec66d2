/*
 * Describes a town the user can pick: its name, id, image, coordinates, minimum app version, an
 * inactivity date and a set of feature flags. The constructor sets only name, id and image. The
 * other fields have no setters here and get their values when Gson builds a Town from JSON, as
 * InternetHelper.getSingleTown does. Feature flags arrive as strings, and each has or is method
 * treats only "1" as true, with null or any other string as false. The date and version getters
 * convert the stored raw strings again on every call.
 */
package com.velrozo.muell.datatypes.wizard;

import com.velrozo.muell.helper.Helper;

import java.util.Date;

public class Town {

    private final String name;
    private final String id;
    /**
     * Raw date string in yyyy-MM-dd form, or null when the JSON had none.
     */
    private String inactive_from;
    /**
     * Stay 0.0 when the JSON carried no coordinates, which cannot be told apart from a real zero
     * position.
     */
    private double longitude, latitude;
    /**
     * Minimum app version as a string of digits; getRequiredVersion converts it on each call.
     */
    private String required_android;
    private String has_waste_scanner, has_container_tracking, custom_greeting, is_partner;
    private String has_separation, has_container, has_sms, has_faq, has_poi, has_feedback, has_news, has_poi_link;
    private final String image;

    public Town(final String name, final String id, final String image) {
        this.name = name;
        this.id = id;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public boolean hasFaq() {
        // The null check comes first because a flag missing from the JSON leaves the field null,
        // and calling equals on it would throw; every flag getter below repeats this pattern.
        if (has_faq != null) {
            return has_faq.equals("1");
        }
        return false;
    }

    public boolean hasPoi() {
        if (has_poi != null) {
            return has_poi.equals("1");
        }
        return false;
    }

    public boolean hasFeedback() {
        if (has_feedback != null) {
            return has_feedback.equals("1");
        }
        return false;
    }

    public boolean hasNews() {
        if (has_news != null) {
            return has_news.equals("1");
        }
        return false;
    }

    public boolean hasPoiLink() {
        if (has_poi_link != null) {
            return has_poi_link.equals("1");
        }
        return false;
    }

    public boolean hasSeparation() {
        if (has_separation != null) {
            return has_separation.equals("1");
        }
        return false;
    }

    public boolean hasContainer() {
        if (has_container != null) {
            return has_container.equals("1");
        }
        return false;
    }

    public boolean hasSms() {
        if (has_sms != null) {
            return has_sms.equals("1");
        }
        return false;
    }

    public boolean hasWasteScanner() {
        if (has_waste_scanner != null) {
            return has_waste_scanner.equals("1");
        }
        return false;
    }

    public boolean hasContainerTracking() {
        if (has_container_tracking != null) {
            return has_container_tracking.equals("1");
        }
        return false;
    }

    public boolean isPartner() {
        if (is_partner != null) {
            return is_partner.equals("1");
        }
        return false;
    }

    public String getInactiveFromDate() {
        // Parses the stored yyyy-MM-dd string and formats it again as dd.MM.yyyy for display.
        // Returns null when no date is set.
        if (inactive_from != null) {
            return Helper.getFormattedDate(Helper.getDate(inactive_from, "yyyy-MM-dd"), "dd.MM.yyyy");
        }
        return null;
    }

    public Date getInactiveDate() {
        // Unlike getInactiveFromDate, this passes inactive_from to Helper without a null check, so
        // what a missing date gives depends on Helper.getDate.
        return Helper.getDate(inactive_from, "yyyy-MM-dd");
    }

    public String getCustomGreeting() {
        return custom_greeting;
    }

    public int getRequiredVersion() {
        // Integer.parseInt throws NumberFormatException when required_android is null or not a
        // plain integer, so a town without this field makes this call throw.
        return Integer.parseInt(required_android);
    }
}
