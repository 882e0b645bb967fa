package com.syvevan.talkie.app;

public class ApiHost {

    /**
     * Debug mode uses plain HTTP on port 8080 under /service. Otherwise requests go to the HTTPS
     * host root. The setting talkie.api.base.url (a system property), when set, comes first.
     */
    public static String getBaseUrl() {
        String setting = System.getProperty("talkie.api.base.url");
        if (setting != null && !setting.isEmpty()) {
            return setting;
        }
        if (TalkieApplication.debugMode) {
            return "http://api.voiceapp.example:8080/service";
        }
        return "https://api.voiceapp.example";
    }
}
