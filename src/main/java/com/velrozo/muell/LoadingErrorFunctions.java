package com.velrozo.muell;

/**
 * Actions of the load error dialog (Helper.showLoadingError).
 */
public interface LoadingErrorFunctions {
    void reloadFunction();

    void cancelFunction();
}
