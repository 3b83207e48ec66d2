/*
 * Holds a container type's name and its containers and moves them through a Parcel, so a list of
 * types can go into an Intent extra. writeToParcel writes the name and then the typed list. The
 * Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.velrozo.muell.datatypes.container;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A container type with its containers. Parcelable, so a list of types can travel as an extra.
 */
public class ContainerTypesModel implements Parcelable {
    private String name;
    private ArrayList<ContainerModel> containers;

    protected ContainerTypesModel(Parcel in) {
        name = in.readString();
        // The read order must match writeToParcel (name first, then the list), or the list is read
        // from the wrong position.
        containers = in.createTypedArrayList(ContainerModel.CREATOR);
    }

    public String getName() {
        return name;
    }

    public List<ContainerModel> getContainers() {
        return containers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(containers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContainerTypesModel> CREATOR = new Creator<ContainerTypesModel>() {
        @Override
        public ContainerTypesModel createFromParcel(Parcel in) {
            return new ContainerTypesModel(in);
        }

        @Override
        public ContainerTypesModel[] newArray(int size) {
            return new ContainerTypesModel[size];
        }
    };
}
