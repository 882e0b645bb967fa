/*
 * amount is a double; createTime is text to be parsed as a long before display.
 */
package com.syvevan.talkie.model;

/**
 * One wallet record. createTime is epoch milliseconds as text.
 */
public class Transaction {
    public String detail;
    public double amount;
    public String createTime;
}
