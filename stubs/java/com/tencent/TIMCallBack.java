// Stand-in for Tencent's IM SDK (the real one signs in against Tencent's cloud): the answer to a
// login or logout, delivered on the main looper.
package com.tencent;

public interface TIMCallBack {

    void onError(int code, String desc);

    void onSuccess();
}
