// Stand-in for the Umeng push SDK (the real one needs Umeng's servers and app keys): what a tag
// call reports back.
package com.umeng.message.common.inter;

public interface ITagManager {

    class Result {
        public final String status;
        public final String msg;

        public Result(String status, String msg) {
            this.status = status;
            this.msg = msg;
        }

        @Override
        public String toString() {
            return "status=" + status + ", msg=" + msg;
        }
    }
}
