/*
 * Shows the signed-in user's coupons in a pull-to-refresh list without paging. onCreate builds the
 * views and calls loadCoupons, which the swipe listener also calls; a signed-out user is sent to
 * SignInActivity and this screen closes without a request. The response is parsed on OkHttp's
 * callback thread, and adapter updates, toasts, the loading dialog and the spinner are handled on
 * the main looper.
 */
package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.syvevan.talkie.R;
import com.syvevan.talkie.adapter.CouponListAdapter;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Coupon;
import com.syvevan.talkie.net.HttpClient;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

public class CouponListActivity extends BaseActivity {
    /**
     * Gson fills coupons by field name; status comes from BaseResponse.
     */
    private static class CouponResp extends BaseResponse {
        List<Coupon> coupons;
    }

    private void initViews(){
        setContentView(R.layout.view_coupon_list);
        initTitleBar();
        initRefresh();
        initList();
    }

    private void initTitleBar(){
        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
    }

    private void initRefresh(){
        ((SwipeRefreshLayout)findViewById(R.id.srl)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reruns the whole load, login check included.
                loadCoupons();
            }
        });
    }

    private void initList(){
        RecyclerView rv=(RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(new CouponListAdapter());
    }

    private void loadCoupons(){
        // Checked on every load, so a refresh after signing out also redirects and closes this
        // screen.
        if(!TalkieApplication.isLoggedIn()){
            startActivity(new Intent().setClass(getActivity(),SignInActivity.class));
            getActivity().finish();
            return;
        }

        // Created only after the login check, so the redirect path shows no dialog.
        final LoadingDialogFragment loadingDialog=new LoadingDialogFragment();
        loadingDialog.show(getSupportFragmentManager(),"loading");

        Request.Builder builder=new Request.Builder().url(ApiHost.getBaseUrl()+"/coupons/");
        HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        Toast.makeText(getActivity(),getResources().getString(R.string.network_exception),Toast.LENGTH_LONG).show();
                        ((SwipeRefreshLayout)findViewById(R.id.srl)).setRefreshing(false);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response closes the body and goes to onFailure, which clears the dialog
                // and spinner on the main thread and shows the network error toast.
                if(!response.isSuccessful()){
                    response.close();
                    onFailure(call,new IOException("HTTP "+response.code()));
                    return;
                }
                // Reached only for 2xx codes; reading the body consumes it.
                String respStr=response.body().string();
                try{
                    final CouponResp resp=new Gson().fromJson(respStr,CouponResp.class);
                    // An empty body makes Gson return null; throwing here sends that, like any
                    // parse error, through the catch to onFailure and its network toast.
                    if(resp==null||resp.status==null) throw new JsonParseException("no status");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A non-zero error_code shows the server's error_message and keeps the
                            // current coupons.
                            if(resp.status.error_code==0){
                                ((CouponListAdapter)((RecyclerView) findViewById(R.id.rv)).getAdapter()).setCoupons(resp.coupons);
                            }else{
                                Toast.makeText(getActivity(),resp.status.error_message,Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    // Runs on the callback thread right after posting, once a status was parsed,
                    // whether or not error_code is 0.
                    TalkieApplication.setCouponUnread(0);
                }catch (Exception e){
                    e.printStackTrace();
                    // Wraps the cause so onFailure's single path clears the dialog and spinner and
                    // shows the network toast.
                    onFailure(call,new IOException(e));
                }finally {
                    // Posted last, so on the main looper it runs after the Runnable that fills the
                    // adapter.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            ((SwipeRefreshLayout)findViewById(R.id.srl)).setRefreshing(false);
                        }
                    });
                }

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        loadCoupons();
    }
}
