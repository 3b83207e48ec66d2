package com.velrozo.muell.datatypes.adressdetails;

import com.velrozo.muell.datatypes.wizard.Address;
import com.velrozo.muell.datatypes.wizard.Trash;

import java.util.List;

/**
 * Details of a chosen street: its full name, the town, its house numbers and trash types.
 */
public class AddressDetails {
    public String full_address, town;
    public List<Address> house_numbers;
    public List<Trash> trash;
}
