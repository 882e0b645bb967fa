// Stand-in for the Umeng push SDK (the real one needs Umeng's servers and app keys): the answer
// to the alias calls of PushAgent.
package com.umeng.message;

public class UTrack {

    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
