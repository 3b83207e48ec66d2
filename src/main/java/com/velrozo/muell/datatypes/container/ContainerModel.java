package com.velrozo.muell.datatypes.container;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One container that can be ordered.
 */
public class ContainerModel implements Parcelable {
    private String id, name, dimensions, rent, price, price_comment;

    protected ContainerModel(Parcel in) {
        id = in.readString();
        name = in.readString();
        dimensions = in.readString();
        rent = in.readString();
        price = in.readString();
        price_comment = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDimensions() {
        return dimensions;
    }

    public String getRent() {
        return rent;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceComment() {
        return price_comment;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(dimensions);
        dest.writeString(rent);
        dest.writeString(price);
        dest.writeString(price_comment);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContainerModel> CREATOR = new Creator<ContainerModel>() {
        @Override
        public ContainerModel createFromParcel(Parcel in) {
            return new ContainerModel(in);
        }

        @Override
        public ContainerModel[] newArray(int size) {
            return new ContainerModel[size];
        }
    };
}
