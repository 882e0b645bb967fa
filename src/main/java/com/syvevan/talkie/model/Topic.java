/*
 * Serializable so it travels inside a Lesson; title is private with a getter only, while cover,
 * the detail URL and the hints are public.
 */
package com.syvevan.talkie.model;

import java.io.Serializable;
import java.util.List;

/**
 * What a lesson is about. detail_zh is the URL of the topic's detail page.
 */
public class Topic implements Serializable {
    private String title;
    public String cover;
    public String detail_zh;
    public List<TopicHint> topic_hints;

    public String getTitle() {
        return title;
    }
}
