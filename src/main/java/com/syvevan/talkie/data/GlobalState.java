package com.syvevan.talkie.data;

/**
 * Process-wide static values with no synchronization. They last only as long as the process.
 */
public class GlobalState {

    public static int count;
    private static int level;
    private static String prefix = "";
    private static String suffix = "";
    private static int rank;
    public static String title;
    public static String text;
    public  static  String label;

    /**
     * requestedVideoCount and flag start at 0, and count defaults to 0.
     */
    public static int requestedVideoCount = 0;

    public static int flag=0;


    public static int getRequestedVideoCount() {
        return requestedVideoCount;
    }

    public static void setRequestedVideoCount(int requestedVideoCount) {
        GlobalState.requestedVideoCount = requestedVideoCount;
    }



    public static void setLabel(String label){
        GlobalState.label = label;
    }

    public static String getLabel(){
        return label;
    }

    public static void setLevel(int level) {
        GlobalState.level = level;
    }

    public  static  void setText(String text){
        GlobalState.text=text;
    }


    public static int getLevel() {
        return level;
    }

    public static void setRank(int rank) {
        GlobalState.rank = rank;
    }

    public static void setTitle(String title) {
        GlobalState.title = title;
    }

    public static int getCount() {
        return count;
    }

    public static void setCount(int count) {
        GlobalState.count = count;
    }

    /**
     * Returns count as decimal text, so 7 gives "7".
     */
    public static String getCountText() {
        return (count + "");
    }
}
