/*
 * Holds process-wide static values for the current room and its host, read and written through
 * plain setters and getters with no locking. Several fields are public as well as having
 * accessors, so code can also change them directly. A value lasts until it is overwritten or the
 * process ends.
 */
package com.syvevan.talkie.data;

public class GlobalState {

    public static int roomId;
    private static int audienceCount;
    private static String prefix = "";
    private static String suffix = "";
    private static int rank;
    public static String hostAvatar;
    public static String hostName;
    public  static  String hostId;

    /**
     * requestedVideoCount and flag start at 0, and roomId defaults to 0.
     */
    public static int requestedVideoCount = 0;

    public static int flag=0;


    public static int getRequestedVideoCount() {
        return requestedVideoCount;
    }

    public static void setRequestedVideoCount(int requestedVideoCount) {
        GlobalState.requestedVideoCount = requestedVideoCount;
    }



    public static void setHostId(String hostId){
        GlobalState.hostId = hostId;
    }

    public static String getHostId(){
        return hostId;
    }

    /**
     * Only stores the value given; nothing here changes it on its own.
     */
    public static void setAudienceCount(int audienceCount) {
        GlobalState.audienceCount = audienceCount;
    }

    public  static  void setHostName(String hostName){
        GlobalState.hostName=hostName;
    }


    public static int getAudienceCount() {
        return audienceCount;
    }

    public static void setRank(int rank) {
        GlobalState.rank = rank;
    }

    public static void setHostAvatar(String hostAvatar) {
        GlobalState.hostAvatar = hostAvatar;
    }

    public static int getRoomId() {
        return roomId;
    }

    /**
     * getRoomIdText derives its text from the value set here.
     */
    public static void setRoomId(int roomId) {
        GlobalState.roomId = roomId;
    }

    /**
     * Returns roomId as decimal text, so 7 gives "7".
     */
    public static String getRoomIdText() {
        return (roomId + "");
    }
}
