/*
 * getTitle returns title_en, which TopicHintAdapter shows in each row; Serializable so hints
 * travel inside a Topic.
 */
package com.syvevan.talkie.model;

import java.io.Serializable;

/**
 * A sentence that helps prepare a topic. us_audio_host is the URL of its recording, if any.
 */
public class TopicHint implements Serializable {
    public long id;
    public String title_en;
    public String us_audio_host;

    public String getTitle() {
        return title_en;
    }
}
