/*
 * The amount is an int, so only whole values fit.
 */
package com.syvevan.talkie.model;

/**
 * A coupon; value is its amount in yuan.
 */
public class Coupon {
    public int value;
}
