/*
 * Public fields named after the JSON keys let a reflective mapper fill them; status stays null
 * when absent.
 */
package com.syvevan.talkie.model;

/**
 * Common part of every server answer: {"status": {"error_code": 0, "error_message": ""}}.
 * error_code 0 is success. Response classes extend this and add their own fields.
 */
public class BaseResponse {

    public Status status;

    public static class Status {
        public int error_code;
        public String error_message;
    }
}
