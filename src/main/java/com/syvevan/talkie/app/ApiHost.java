package com.syvevan.talkie.app;

public class ApiHost {

    /**
     * Debug mode uses plain HTTP on port 8080 under /service. Otherwise requests go to the HTTPS
     * host root.
     */
    public static String getBaseUrl() {
        if (TalkieApplication.debugMode) {
            return "http://api.voiceapp.example:8080/service";
        }
        return "https://api.voiceapp.example";
    }
}
