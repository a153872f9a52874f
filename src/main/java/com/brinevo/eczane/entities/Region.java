/*
 * Serializable named district holding its list of pharmacies.
 */
package com.brinevo.eczane.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class Region implements Serializable {
    public String Name;
    public ArrayList<Pharmacy> PharmacyList;
}
