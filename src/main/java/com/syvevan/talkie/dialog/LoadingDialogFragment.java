package com.syvevan.talkie.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.b.k;
import android.support.v7.a.c_2;

/**
 * Shows a fixed loading message while a request is in flight, as WalletActivity does.
 */
public class LoadingDialogFragment extends k {

    @Override
    public Dialog c(Bundle savedInstanceState) {
        c_2.a_2 builder = new c_2.a_2(h());
        builder.b("正在加载...");
        b(false);
        return builder.b();
    }
}
