// Stand-in for the Umeng push SDK (the real one needs Umeng's servers and app keys): the answer
// to PushAgent.register.
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String s, String s1);
}
