package com.velrozo.muell;

public class ApplicationDefines {
    // Authorization header of the containers call
    public static final String CONTAINER_AUTHORIZATION = "Bearer muell-app-container-access";
}
