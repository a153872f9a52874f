package com.brinevo.eczane.entities;

/**
 * Id and Name must match the JSON keys exactly for Gson.
 */
public class City {

    //region Fields

    public int Id;
    public String Name;

    //endregion
}
