package com.velrozo.muell.datatypes.container;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Client or delivery address of a container order. Two clients are equal when all fields are.
 */
public class Client implements Parcelable {
    private final String name, street, zip, city, phone, email;

    public Client(String name, String street, String zip, String city, String phone, String email) {
        this.name = name;
        this.street = street;
        this.zip = zip;
        this.city = city;
        this.phone = phone;
        this.email = email;
    }

    protected Client(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getName() {
        return name;
    }

    public String getStreet() {
        return street;
    }

    public String getZip() {
        return zip;
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Client)) return false;
        Client c = (Client) o;
        return Objects.equals(name, c.name) && Objects.equals(street, c.street) && Objects.equals(zip, c.zip)
                && Objects.equals(city, c.city) && Objects.equals(phone, c.phone) && Objects.equals(email, c.email);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, street, zip, city, phone, email);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the constructor reads them
        dest.writeString(name);
        dest.writeString(street);
        dest.writeString(zip);
        dest.writeString(city);
        dest.writeString(phone);
        dest.writeString(email);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Client> CREATOR = new Creator<Client>() {
        @Override
        public Client createFromParcel(Parcel in) {
            return new Client(in);
        }

        @Override
        public Client[] newArray(int size) {
            return new Client[size];
        }
    };
}
