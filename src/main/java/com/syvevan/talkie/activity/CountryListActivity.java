/*
 * Shows a paged, pull-to-refresh list of countries fetched over HTTP and returns the Country
 * passed to the adapter's click listener to the caller as the activity result. onCreate builds the
 * views and requests the first page; a swipe requests it again, and reaching the last item
 * requests the page stored in nextPage. Each request calls back on OkHttp's thread, is parsed with
 * Gson there, and posts view work to the main looper, where the adapter, the list's loadState and
 * nextPage are updated together.
 */
package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.adapter.CountryListAdapter;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Country;
import com.syvevan.talkie.net.HttpClient;
import com.syvevan.talkie.widget.pageview.OnLastItemVisibleListener;
import com.syvevan.talkie.widget.pageview.PageRecyclerView;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

public class CountryListActivity extends BaseActivity {
    /**
     * Path of the next page from the last non-empty successful response; null before any such
     * response. It builds the append URL and, on failure, picks END when empty or IDLE otherwise.
     */
    private String nextPage;

    /**
     * Gson fills next and countries by field name; status, with error_code and error_message,
     * comes from BaseResponse.
     */
    private static class CountryListResp extends BaseResponse {
        String next;
        List<Country> countries;
    }

    /**
     * With refresh=true, the first page is requested and replaces the adapter contents. With
     * false, nextPage is requested and appended. The list is marked LOADING until a non-empty
     * success response sets IDLE or END, or a failed request sets IDLE again (END when there is no
     * next page to ask for).
     */
    private void loadCountries(final boolean refresh){
        // A new dialog for each call, captured by the callbacks so each dismisses its own
        // instance.
        final LoadingDialogFragment loadingDialog=new LoadingDialogFragment();
        loadingDialog.show(getSupportFragmentManager(),"loading");
        ((SwipeRefreshLayout)findViewById(R.id.srl)).setRefreshing(true);
        ((PageRecyclerView)findViewById(R.id.rv)).loadState= PageRecyclerView.LoadState.LOADING;

        String url;
        if(refresh){
            // The is_all extra, false when absent, picks which of the two list endpoints serves
            // the first page.
            url=getIntent().getBooleanExtra("is_all",false)
                    ?ApiHost.getBaseUrl()+"/countries"
                    :ApiHost.getBaseUrl()+"/common/country_code/";
        }else{
            // nextPage is appended to the base URL unchanged, so it must be a path: a next of
            // /countries?page=2 requests the base URL followed by /countries?page=2.
            url=ApiHost.getBaseUrl()+nextPage;
        }

        Request.Builder builder=new Request.Builder().url(url);

        HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // OkHttp calls back off the main thread, so view work is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // After a failed first load nextPage is still null, so loadState becomes
                        // END; a swipe still calls loadCountries(true), which reads neither
                        // loadState nor nextPage.
                        loadingDialog.dismiss();
                        ((SwipeRefreshLayout)(findViewById(R.id.srl))).setRefreshing(false);
                        ((PageRecyclerView)findViewById(R.id.rv)).loadState= TextUtils.isEmpty(nextPage)
                                ? PageRecyclerView.LoadState.END: PageRecyclerView.LoadState.IDLE;
                        Toast.makeText(getActivity(),getResources().getString(R.string.network_exception),Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                loadingDialog.dismiss();
                if(response.isSuccessful()){
                    // string() reads and consumes the body on the callback thread, so it can be
                    // read only once.
                    String respStr=response.body().string();
                    Log.e(tag,"country list resp:"+respStr);
                    try{
                        // Parsing runs before posting, so the catch below covers Gson errors
                        // thrown here, not code run later in the posted Runnable.
                        final CountryListResp resp=new Gson().fromJson(respStr,CountryListResp.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if(resp.status.error_code==0){
                                    // An empty or missing list only shows a toast; the adapter,
                                    // nextPage and loadState are left as they were.
                                    if(resp.countries==null||resp.countries.size()==0){
                                        Toast.makeText(getActivity(),"列表为空",Toast.LENGTH_LONG).show();
                                    }else{
                                        if(refresh){
                                            ((CountryListAdapter)((RecyclerView)findViewById(R.id.rv)).getAdapter()).setCountries(resp.countries);
                                        }else{
                                            ((CountryListAdapter)((RecyclerView)findViewById(R.id.rv)).getAdapter()).addCountries(resp.countries);
                                        }
                                        if(TextUtils.isEmpty(resp.next)){
                                            ((PageRecyclerView)findViewById(R.id.rv)).loadState= PageRecyclerView.LoadState.END;
                                        }else{
                                            ((PageRecyclerView)findViewById(R.id.rv)).loadState= PageRecyclerView.LoadState.IDLE;
                                        }
                                        // Stored after loadState is chosen, so an empty next both
                                        // ends paging and leaves nextPage empty for the failure
                                        // check.
                                        nextPage=resp.next;
                                    }
                                }else{
                                    Toast.makeText(getActivity(),resp.status.error_message,Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }catch (Exception e){
                        e.printStackTrace();
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(),"无法解析返回的数据",Toast.LENGTH_LONG).show();
                            }
                        });
                    }finally {
                        // Posted after the result Runnable on the same looper, so it runs after
                        // the list update and stops the spinner after a parse error too.
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                ((SwipeRefreshLayout)(findViewById(R.id.srl))).setRefreshing(false);
                            }
                        });
                    }
                }else{
                    // A non-2xx code such as 500 closes the body and becomes onFailure with HTTP
                    // 500, giving the same reset and network toast as a dropped connection.
                    response.close();
                    onFailure(call,new IOException("HTTP "+response.code()));
                }
            }
        });
    }

    private void initViews(){
        setContentView(R.layout.view_country_list);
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
                // Always the first page, whatever loadState or nextPage hold.
                loadCountries(true);
            }
        });
    }

    private void initList(){
        PageRecyclerView rv=(PageRecyclerView)findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        rv.setAdapter(new CountryListAdapter());
        ((CountryListAdapter)rv.getAdapter()).setOnCountryClickListener(new CountryListAdapter.OnCountryClickListener() {
            @Override
            public void onCountryClick(Country country) {
                // The Country goes back under the COUNTRY extra with RESULT_OK, then the screen
                // closes.
                Intent data=new Intent();
                data.putExtra("com.syvevan.talkie.extra.COUNTRY",country);
                CountryListActivity.this.setResult(RESULT_OK,data);
                getActivity().finish();
            }
        });
        rv.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                loadCountries(false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Views and the adapter must exist before the first load, because the callbacks look up
        // the list and cast its adapter.
        loadCountries(true);
    }
}
