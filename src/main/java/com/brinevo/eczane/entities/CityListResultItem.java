/*
 * API result carrying a city list plus the inherited success flag and error.
 */
package com.brinevo.eczane.entities;

import java.util.ArrayList;

public class CityListResultItem extends ApiResult {

    //region Fields

    public ArrayList<City> CityList;

    //endregion
}
