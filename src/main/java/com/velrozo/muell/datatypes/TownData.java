package com.velrozo.muell.datatypes;

import com.velrozo.muell.datatypes.adressdetails.AddressDetails;
import com.velrozo.muell.datatypes.calendar.JsonCalendar;
import com.velrozo.muell.datatypes.news.JsonNewsModel;
import com.velrozo.muell.datatypes.separation.WasteSeparation;
import com.velrozo.muell.datatypes.wizard.Town;
import com.velrozo.muell.datatypes.wizard.Trash;

import java.util.ArrayList;
import java.util.List;

/**
 * One set-up town: the town, the chosen address and trash areas, its loaded data and alarm settings.
 * Stored by ApplicationData and passed between screens as Gson JSON.
 */
public class TownData {

    private Town town;
    private List<Trash> trashAreas = new ArrayList<>();
    private String addressId;
    private AddressDetails addressDetails;
    private boolean skippedStreetSelection;
    private JsonNewsModel news;
    private Reason[] feedbackReasons;
    private WasteSeparation wasteSeparation;
    private JsonCalendar calendar;

    // Public so that Kotlin reads them as properties
    public boolean trashAlarmOnDayBefore = true;
    public int trashAlarmHours = 18, trashAlarmMinutes = 0;

    // For Gson, so the defaults above apply to missing fields
    private TownData() {
    }

    public TownData(Town town) {
        this.town = town;
    }

    public Town getTown() {
        return town;
    }

    public List<Trash> getTrashAreas() {
        return trashAreas;
    }

    public void setTrashAreas(List<Trash> trashAreas) {
        this.trashAreas = trashAreas;
    }

    public String getAddressId() {
        return addressId;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public AddressDetails getAddressDetails() {
        return addressDetails;
    }

    public void setAddressDetails(AddressDetails addressDetails) {
        this.addressDetails = addressDetails;
    }

    public void setSkippedStreetSelection(boolean skippedStreetSelection) {
        this.skippedStreetSelection = skippedStreetSelection;
    }

    public JsonNewsModel getNews() {
        return news;
    }

    public void setNews(JsonNewsModel news) {
        this.news = news;
    }

    public Reason[] getFeedbackReasons() {
        return feedbackReasons;
    }

    public void setFeedbackReasons(Reason[] feedbackReasons) {
        this.feedbackReasons = feedbackReasons;
    }

    public WasteSeparation getWasteSeparation() {
        return wasteSeparation;
    }

    public void setWasteSeparation(WasteSeparation wasteSeparation) {
        this.wasteSeparation = wasteSeparation;
    }

    public JsonCalendar getCalendar() {
        return calendar;
    }

    public void setCalendar(JsonCalendar calendar) {
        this.calendar = calendar;
    }
}
