// Stand-in for the Umeng push SDK (the real one needs Umeng's servers and app keys): the device's
// push tags, kept in memory and reported through the callbacks on the main looper.
package com.umeng.message.tag;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.umeng.message.common.inter.ITagManager;

import java.util.LinkedHashSet;
import java.util.Set;

public class TagManager implements ITagManager {

    public interface TCallBack {
        void onMessage(boolean isSuccess, ITagManager.Result result);
    }

    private final Set<String> tags = new LinkedHashSet<>();

    /** Adds the tags; an empty tag (or none) fails and adds nothing. */
    public synchronized void add(TCallBack callBack, String... tags) {
        boolean ok = tags.length > 0;
        for (String tag : tags) {
            ok &= !TextUtils.isEmpty(tag);
        }
        if (ok) {
            for (String tag : tags) {
                this.tags.add(tag);
            }
        }
        answer(callBack, ok, ok ? "tags " + this.tags : "empty tag");
    }

    /** Removes every tag of this device. */
    public synchronized void reset(TCallBack callBack) {
        tags.clear();
        answer(callBack, true, "tags " + tags);
    }

    private void answer(final TCallBack callBack, final boolean ok, String msg) {
        final Result result = new Result(ok ? "ok" : "fail", msg);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onMessage(ok, result);
            }
        });
    }
}
