/*
 * Carries the student's name and avatar directly instead of a User.
 */
package com.syvevan.talkie.model;

/**
 * A student's review of a teacher.
 */
public class Review {
    public String student_avatar;
    public String student_name;
    public String detail;
}
