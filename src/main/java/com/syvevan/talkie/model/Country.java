/*
 * Serializable so a picked country can be passed between screens in an Intent.
 */
package com.syvevan.talkie.model;

import java.io.Serializable;

/**
 * A country as picked in CountryListActivity. area_code is the phone prefix.
 */
public class Country implements Serializable {
    public String name_en;
    public String area_code;
}
