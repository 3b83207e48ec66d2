package com.velrozo.muell.wizard;

import com.velrozo.muell.datatypes.TownData;

/**
 * Asks the main screen to load all data of a town; posted sticky at the end of the wizard.
 */
public class UpdateTownDataEvent {
    private final TownData townData;
    private final boolean loadNews;
    private final boolean registerDevice;

    public UpdateTownDataEvent(TownData townData, boolean loadNews, boolean registerDevice) {
        this.townData = townData;
        this.loadNews = loadNews;
        this.registerDevice = registerDevice;
    }

    public TownData getTownData() {
        return townData;
    }

    public boolean isLoadNews() {
        return loadNews;
    }

    public boolean isRegisterDevice() {
        return registerDevice;
    }
}
