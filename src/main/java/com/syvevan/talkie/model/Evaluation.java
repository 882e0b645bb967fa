/*
 * The teacher is a full User object; detail is free text.
 */
package com.syvevan.talkie.model;

/**
 * A teacher's evaluation of a student after a lesson.
 */
public class Evaluation {
    public User teacher;
    public String detail;
}
