/*
 * price is kept as text and posted back unchanged.
 */
package com.syvevan.talkie.model;

/**
 * A top-up offer; posted whole as JSON to /transactions/alipay when bought.
 */
public class Promotion {
    public String title;
    public String price;
}
