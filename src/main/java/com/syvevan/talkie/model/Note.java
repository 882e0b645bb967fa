/*
 * Plain fields for saved data, plus isExpanding, which starts false for every new note.
 */
package com.syvevan.talkie.model;

/**
 * A saved sentence with its translation. isExpanding is list state kept by NoteAdapter.
 */
public class Note {
    public String text_en;
    public String text_zh;
    public String audio_host;
    public boolean isExpanding;
}
