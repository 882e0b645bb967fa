/*
 * Serializable, and so are Topic, User and Operation, so a lesson can go whole into an Intent
 * extra. start_time must be parsed as a long before use, e.g. "1500000000000".
 */
package com.syvevan.talkie.model;

import java.io.Serializable;
import java.util.List;

/**
 * A live lesson. start_time is epoch milliseconds as text, duration is in minutes.
 */
public class Lesson implements Serializable {
    public long id;
    public Topic topic;
    public List<User> teachers;
    public List<Operation> operations;
    public String start_time;
    public int duration;
    public String type_display;
    /** 1 beginner, 2 intermediate, 3 advanced. */
    public int level;
    /** 1 and 10 can be booked, 2 in class, 3 finished. */
    public int status;
    public String status_display;
    /** 1 when the current user has booked this lesson, else 0. */
    public int rel_status;
    public int av_room_id;
    public int audience_count_now;
}
