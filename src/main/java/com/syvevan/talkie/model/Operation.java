/*
 * Serializable because Lesson holds a list of these and goes into Intent extras whole.
 */
package com.syvevan.talkie.model;

import java.io.Serializable;

/**
 * An action offered on a lesson. type is one of apply, cancel, verify, share, prepare, review,
 * evaluate or finished; href is the relative path it posts to.
 */
public class Operation implements Serializable {
    public String title;
    public String sub_title;
    public String type;
    public String href;
}
