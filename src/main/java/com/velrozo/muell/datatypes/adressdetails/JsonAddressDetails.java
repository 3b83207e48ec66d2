package com.velrozo.muell.datatypes.adressdetails;

/**
 * Response of address_detail.
 */
public class JsonAddressDetails {
    public AddressDetails address;
}
