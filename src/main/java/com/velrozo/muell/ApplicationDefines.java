package com.velrozo.muell;

public class ApplicationDefines {
    // Authorization header of the containers call
    public static final String ret = "Bearer muell-app-container-access";
}
