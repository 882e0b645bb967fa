/*
 * Builds one static OkHttpClient when the class loads, with a single application interceptor. It
 * also holds the JSON media type that callers use for request bodies.
 */
package com.syvevan.talkie.net;

import android.text.TextUtils;

import com.syvevan.talkie.app.TalkieApplication;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The one OkHttp client of the app. Every request carries the stored token, when there is one, as
 * "Authorization: Token &lt;token&gt;".
 */
public class HttpClient {

    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    public static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    // The token is read on every request, not at build time, so signing in or out
                    // takes effect without rebuilding the client.
                    String token = TalkieApplication.getToken();
                    if (!TextUtils.isEmpty(token)) {
                        // header replaces any Authorization header the caller already set. With no
                        // token, the request goes out unchanged.
                        request = request.newBuilder().header("Authorization", "Token " + token).build();
                    }
                    return chain.proceed(request);
                }
            })
            .build();
}
