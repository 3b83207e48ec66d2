/*
 * Holds one news item: its title, text, image name, posting time and category ids, plus three
 * server flags stored as ints where only 1 means true. An item is built either by one of the two
 * constructors, which parse a timestamp string or take a ready Date, or by Gson from the news API
 * response in InternetHelper.loadNews. Gson fills the fields straight from matching JSON keys.
 * Apart from the public category array, the only field that changes after construction is the seen
 * flag, set through setSeen. Both image URL getters derive a server path from the image name by
 * cutting off its extension.
 */
package com.velrozo.muell.datatypes.news;

import java.text.SimpleDateFormat;
import java.util.Date;

public class News {

    private final String title, text, image;
    private final int id;
    private final int is_pinned;
    private final int is_address_limited;
    private final int is_area_limited;

    /**
     * Null when the string constructor could not parse its date, so getDate can return null.
     */
    private Date timestamp;
    private boolean seen = false;

    /**
     * Public and mutable: callers get and change the same array, not a copy.
     */
    public int[] category_ids;

    public News(final int id, final String title, final String text, final String date,
                final String image, final int is_pinned, boolean seen, int[] category_ids,
                final int is_area_limited, final int is_address_limited) {
        this.title = title;
        this.text = text;
        this.image = image;
        this.is_pinned = is_pinned;
        this.id = id;
        this.is_address_limited = is_address_limited;
        this.is_area_limited = is_area_limited;

        //parse timestamp
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Expects the form yyyy-MM-dd HH:mm:ss. A null string or one of another shape throws
            // here; the stack trace is printed, construction goes on and timestamp stays null.
            this.timestamp = sdfSource.parse(date);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.seen = seen;
        this.category_ids = category_ids;
    }

    public News(final int id, final String title, final String text, final Date date, final String image,
                final int is_pinned, boolean seen, int[] category_ids,
                final int is_area_limited, final int is_address_limited) {
        this.title = title;
        this.text = text;
        this.image = image;
        this.is_pinned = is_pinned;
        this.id = id;
        this.timestamp = date;
        this.seen = seen;
        this.category_ids = category_ids;
        this.is_address_limited = is_address_limited;
        this.is_area_limited = is_area_limited;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return timestamp;
    }

    public String getImageUrl() {
        if (image != null) {
            // The image name must contain a dot, because everything from the last dot on is cut,
            // so "x.jpg" gives a path ending in "x". With no dot, lastIndexOf gives -1 and
            // substring throws.
            return "https://app.service.example/img/news-lg/" + image.substring(0, image.lastIndexOf("."));
        }
        return null;
    }

    public String getLargeImageUrl() {
        if (image != null) {
            return "https://app.service.example/img/news-lg/" + image.substring(0, image.lastIndexOf("."));
        }
        return null;
    }

    public void setSeen(final boolean seen) {
        this.seen = seen;
    }

    public boolean isSeen() {
        return seen;
    }

    public String getImageName() {
        return image;
    }

    public boolean isPinned() {
        // Only the value 1 counts as pinned; 0 and any other number read as false, and
        // isAreaLimited and isAddressLimited follow the same rule.
        return is_pinned == 1;
    }

    public int getId() {
        return id;
    }

    public boolean isAreaLimited() {
        return is_area_limited == 1;
    }

    public boolean isAddressLimited() {
        return is_address_limited == 1;
    }
}
