package com.velrozo.muell.datatypes.wizard;

import java.util.ArrayList;
import java.util.List;

/**
 * A trash type of an address with the collection area ids it belongs to.
 */
public class Trash {
    public String name;
    public String area_id;
    // Never null, callers loop over it
    public List<String> area_ids = new ArrayList<>();
}
