package com.velrozo.muell.datatypes.container;

import java.util.ArrayList;

/**
 * Response of the containers call: the town's container types.
 */
public class JSONContainerModel {
    public ArrayList<ContainerTypesModel> container_types;
}
