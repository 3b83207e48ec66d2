package com.velrozo.muell;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrozo.muell.datatypes.Reason;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.news.NewsSubscriptionModel;
import com.velrozo.muell.datatypes.separation.WasteSeparation;
import com.velrozo.muell.helper.ContextHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored towns, the selected one and the news subscriptions. Kept as Gson JSON in the default
 * shared preferences, loaded once at start.
 */
public class ApplicationData {

    private static final String PREF_KEY = "APPLICATION_DATA";
    // Fixed date format, so news dates survive a save and load
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    private static ApplicationData instance;

    private ArrayList<TownData> towns = new ArrayList<>();
    private int selectedTownIndex = 0;
    private NewsSubscriptionModel newsSubscriptionModel;

    public static synchronized ApplicationData getInstance() {
        if (instance == null) {
            load();
        }
        return instance;
    }

    /**
     * (Re)reads the stored data. Called by the Application at start.
     */
    public static synchronized void load() {
        instance = null;
        Context context = ContextHelper.getAppContext();
        if (context != null) {
            String json = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY, null);
            try {
                instance = gson.fromJson(json, ApplicationData.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (instance == null) {
            instance = new ApplicationData();
        }
        if (instance.towns == null) {
            instance.towns = new ArrayList<>();
        }
    }

    public static void saveData() {
        Context context = ContextHelper.getAppContext();
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(PREF_KEY, gson.toJson(getInstance())).apply();
        }
    }

    /**
     * Null when no town is set up.
     */
    public static TownData getSelectedTownData() {
        return getTownDataForIndex(getInstance().selectedTownIndex);
    }

    public static int getSelectedTownIndex() {
        return getInstance().selectedTownIndex;
    }

    public static TownData getTownDataForIndex(int index) {
        ArrayList<TownData> towns = getInstance().towns;
        return index >= 0 && index < towns.size() ? towns.get(index) : null;
    }

    public static int getTownCount() {
        return getInstance().towns.size();
    }

    /**
     * A new list each call, the caller may add to it.
     */
    public static List<String> getTownIds() {
        List<String> ids = new ArrayList<>();
        for (TownData townData : getInstance().towns) {
            if (townData.getTown() != null) {
                ids.add(townData.getTown().getId());
            }
        }
        return ids;
    }

    public static ArrayList<TownData> getTownsForAddressId(String addressId) {
        ArrayList<TownData> result = new ArrayList<>();
        for (TownData townData : getInstance().towns) {
            if (addressId != null && addressId.equals(townData.getAddressId())) {
                result.add(townData);
            }
        }
        return result;
    }

    public static void updateFeedbackReasonsForTownsWithTownId(String townId, Reason[] reasons) {
        for (TownData townData : getTownsForTownId(townId)) {
            townData.setFeedbackReasons(reasons);
        }
        saveData();
    }

    public static void updateWasteSeparationForTownsWithTownId(String townId, WasteSeparation wasteSeparation) {
        for (TownData townData : getTownsForTownId(townId)) {
            townData.setWasteSeparation(wasteSeparation);
        }
        saveData();
    }

    // A town may be stored more than once (different addresses)
    private static List<TownData> getTownsForTownId(String townId) {
        List<TownData> result = new ArrayList<>();
        for (TownData townData : getInstance().towns) {
            if (townData.getTown() != null && townData.getTown().getId().equals(townId)) {
                result.add(townData);
            }
        }
        return result;
    }

    /**
     * Appends the town; not saved until saveData.
     */
    public void addTown(TownData townData) {
        towns.add(townData);
    }

    public void setSelectedTownIndex(int index) {
        selectedTownIndex = index;
        saveData();
    }

    public NewsSubscriptionModel getNewsSubscriptionModel() {
        return newsSubscriptionModel;
    }

    public void setNewsSubscriptionModel(NewsSubscriptionModel newsSubscriptionModel) {
        this.newsSubscriptionModel = newsSubscriptionModel;
        saveData();
    }
}
