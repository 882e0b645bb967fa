/*
 * Shows one student's scores and a paged, pull-to-refresh list of that student's evaluations.
 * onCreate builds the views, reads the student from the intent, fills the three score fields and
 * requests the first page; a swipe requests it again and reaching the last item requests nextPage.
 * Each response is parsed with Gson on OkHttp's callback thread, and the adapter, the list's
 * loadState and nextPage are updated together in a Runnable posted to the main looper.
 */
package com.syvevan.talkie.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.adapter.EvaluationListAdapter;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Evaluation;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.net.HttpClient;
import com.syvevan.talkie.widget.pageview.OnLastItemVisibleListener;
import com.syvevan.talkie.widget.pageview.PageRecyclerView;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

public class EvaluationListActivity extends BaseActivity {
    /**
     * Set from the STUDENT intent extra by loadStudent; showStudentScores and the first-page URL
     * both dereference it.
     */
    private User student;
    /**
     * Path from the last non-empty successful page's next; null until then, which makes a failure
     * set END.
     */
    private String nextPage;

    /**
     * Gson fills next and evaluations by field name; status comes from BaseResponse.
     */
    private static class EvaluationResp extends BaseResponse{
        String next;
        List<Evaluation> evaluations;
    }

    /**
     * With refresh=true, the first page is requested and replaces the adapter contents. With
     * false, nextPage is requested and appended. The list is marked LOADING until a non-empty
     * success response sets IDLE or END, or a failure sets IDLE again (END without a nextPage).
     */
    private void loadEvaluations(final boolean refresh){
        final LoadingDialogFragment loadingDialog=new LoadingDialogFragment();
        loadingDialog.show(getSupportFragmentManager(),"loading");
        ((SwipeRefreshLayout)findViewById(R.id.srl)).setRefreshing(true);
        ((PageRecyclerView)findViewById(R.id.rv)).loadState= PageRecyclerView.LoadState.LOADING;

        String url;
        if(refresh){
            // A student with id 42 gives the base URL followed by
            // /users/42/evaluations/?shift=student; the shift value is always student here.
            url=ApiHost.getBaseUrl()+"/users/"+student.id+"/evaluations/?shift="+"student";
        }else{
            // next is appended to the base URL unchanged, so it must be a path rather than a full
            // URL.
            url=ApiHost.getBaseUrl()+nextPage;
        }

        Request.Builder builder=new Request.Builder().url(url);
        HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Callbacks arrive off the main thread, so all view changes are posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        ((SwipeRefreshLayout)findViewById(R.id.srl)).setRefreshing(false);
                        ((PageRecyclerView)findViewById(R.id.rv)).loadState= TextUtils.isEmpty(nextPage)? PageRecyclerView.LoadState.END: PageRecyclerView.LoadState.IDLE;
                        Toast.makeText(getActivity(),getText(R.string.network_exception),Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()){
                    // string() reads and consumes the body on the callback thread.
                    String resStr=response.body().string();
                    Log.e(tag,"evaluation list resp:"+resStr);
                    try{
                        // Parsing here, before posting, means the catch covers Gson errors only,
                        // not exceptions thrown later in the posted Runnable.
                        final EvaluationResp resp=new Gson().fromJson(resStr,EvaluationResp.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if(resp.status.error_code==0){
                                    // An empty or missing list only shows a toast; the adapter,
                                    // nextPage and loadState are left as they were.
                                    if(resp.evaluations==null||resp.evaluations.size()==0){
                                        Toast.makeText(getActivity(),"列表为空",Toast.LENGTH_LONG).show();
                                    }else{
                                        if(refresh){
                                            ((EvaluationListAdapter)((RecyclerView)findViewById(R.id.rv)).getAdapter()).setEvaluations(resp.evaluations);
                                            // The unread count is cleared only after a successful,
                                            // non-empty first page, not on appends.
                                            TalkieApplication.setEvaluationUnread(0);
                                        }else{
                                            ((EvaluationListAdapter)((RecyclerView)findViewById(R.id.rv)).getAdapter()).addEvaluations(resp.evaluations);
                                        }
                                        if(TextUtils.isEmpty(resp.next)){
                                            ((PageRecyclerView)findViewById(R.id.rv)).loadState= PageRecyclerView.LoadState.END;
                                        }else{
                                            ((PageRecyclerView)findViewById(R.id.rv)).loadState= PageRecyclerView.LoadState.IDLE;
                                        }
                                        // Updated after loadState, so an empty next both ends
                                        // paging and makes a later failure choose END.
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
                        // Posted after the result Runnable on the same looper, so the spinner
                        // stops after the list update, and also after a parse error.
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                ((SwipeRefreshLayout)findViewById(R.id.srl)).setRefreshing(false);
                            }
                        });
                    }
                }else{
                    // A non-2xx code such as 404 closes the body and reuses onFailure with HTTP
                    // 404, so it resets like a network error.
                    response.close();
                    onFailure(call,new IOException("HTTP "+response.code()));
                }
            }
        });
    }

    private void loadStudent(){
        // Must run before showStudentScores and loadEvaluations, which both read student.
        student=(User)getIntent().getSerializableExtra("com.syvevan.talkie.extra.STUDENT");
    }

    private void initViews(){
        setContentView(R.layout.view_evaluation_list);
        initTitleBar();
        initPlaceholder();
        initRefresh();
        initList();
    }

    private void initPlaceholder(){
    }

    private void showStudentScores(){
        ((TextView)findViewById(R.id.tvFluency)).setText(student.fluency);
        ((TextView)findViewById(R.id.tvPronunciation)).setText(student.pronunciation);
        ((TextView)findViewById(R.id.tvListening)).setText(student.listening);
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
                // Always requests the first page, replacing the list whatever loadState or
                // nextPage hold.
                loadEvaluations(true);
            }
        });
    }

    private void initList(){
        PageRecyclerView rv=(PageRecyclerView)findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(new EvaluationListAdapter(getActivity()));
        rv.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Reached only while IDLE, after a page whose `next` was not empty.
                loadEvaluations(false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views come first, since showStudentScores and the callbacks look up views and the
        // adapter.
        initViews();
        loadStudent();
        showStudentScores();
        loadEvaluations(true);
    }
}
