/*
 * Searches teachers by name as the user types and shows the hits with the same list adapter used
 * for one-to-one classes. Text from searchEdit passes a 250 ms debounce and empty text is skipped.
 * Each remaining query calls zdApi.queryPersonalList, and a successful answer replaces listData. A
 * separate text watcher only toggles the clear icon, and a tapped result opens the teacher page
 * the same way OneToOneActivity does.
 */
package com.syrivik.student.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.syrivik.student.R;
import com.syrivik.student.adapter.OneToOneListAdapter;
import com.syrivik.student.base.BaseActivity;
import com.syrivik.student.model.OneToOneResult;
import com.syrivik.student.ui.activity.web.WebActivity;
import com.syrivik.student.utils.LoginPreferences;
import com.syrivik.student.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class SearchClassActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @BindView(R.id.search_edit)
    EditText searchEdit;
    @BindView(R.id.search_close_iv)
    ImageView searchCloseIv;
    @BindView(R.id.search_list)
    ListView searchList;

    /**
     * Holds the current results; each successful search replaces it rather than appending.
     */
    private List<OneToOneResult.ResultBean> listData = new ArrayList<>();
    private OneToOneListAdapter listAdapter;
    /**
     * Never changed in this class, so each search asks for the first 20 results at offset 0.
     */
    private int page = 0;


    public static void goStart(Context context) {
        Intent intent = new Intent(context, SearchClassActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_search_class;
    }

    @Override
    public void doBusiness(Context mContext) {
        setToolbarTitle("搜索课程");
        // This watcher only controls the clear icon; searching is driven by the Rx stream set up
        // below.
        searchEdit.addTextChangedListener(new TextWatcherImpl(searchEdit));
        listAdapter = new OneToOneListAdapter(this, listData);
        searchList.setAdapter(listAdapter);
        searchList.setOnItemClickListener(this);
        // Started after the adapter is set, since onNext writes into listData and notifies
        // listAdapter.
        initSearchDatas();
    }

    private void initSearchDatas() {
        // textChanges emits the current text on subscribe, so the initially empty field gives an
        // empty query that is skipped. debounce waits for a 250 ms pause in typing, so typing "ab"
        // quickly sends a single query for "ab".
        RxTextView.textChanges(searchEdit)
                .debounce(250, TimeUnit.MILLISECONDS)
                .flatMap(new Func1<CharSequence, Observable<OneToOneResult>>() {
                    @Override
                    public Observable<OneToOneResult> call(CharSequence charSequence) {
                        // An empty query is skipped without ending the stream
                        if (charSequence.length() < 1) return Observable.empty();
                        // A failed request is reported and skipped, so the next input still searches
                        return zdApi.queryPersonalList(getListParams(charSequence.toString()))
                                .onErrorResumeNext(e -> {
                                    showToast("数据请求失败");
                                    return Observable.empty();
                                });
                    }
                })
                .subscribe(new Subscriber<OneToOneResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast("数据请求失败");
                    }

                    @Override
                    public void onNext(OneToOneResult oneToOneResult) {
                        // A success code replaces the results, and codes 32, 64 and 128 clear the
                        // saved login info and leave the list as is. Any other code is ignored.
                        if (STATE_SUCCESS.equals(oneToOneResult.getCode())) {
                            listData.clear();
                            listData.addAll(oneToOneResult.getResult());
                            listAdapter.notifyDataSetChanged();
                        } else if (oneToOneResult.getCode() == 32 ||
                                oneToOneResult.getCode() == 64 ||
                                oneToOneResult.getCode() == 128) {
                            LoginPreferences.clearLoginInfo();
                        }
                    }
                });
    }

    /**
     * Clearing the text emits an empty query, which the stream skips, so the last results stay
     * listed while the watcher hides the icon.
     */
    @OnClick({R.id.search_close_iv})
    void setOnClickEvents(View view) {
        switch (view.getId()) {
            case R.id.search_close_iv:
                searchEdit.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * Builds the search body: 20 results from offset page * 20, matched on nick. Returns null if a
     * JSON call throws.
     */
    private JSONObject getListParams(String teacher_name) {
        try {
            JSONObject params = new JSONObject();
            params.put("num", 20);
            params.put("offset", page * 20);
            params.put("nick", teacher_name);
            return params;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * position indexes listData directly. The tap opens the teacher page with request code 1 and
     * the login token, and sets the row's share page, nickname and head photo.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WebActivity.start(this, "https://tutor.example:8008/appview/logic/Student/Course.teacherInfo?sid=" + UserUtils.getToken() + "&id=" + listData.get(position).getId(), 1);
        WebActivity.setShareUrl("http://tutor.example:8008/appview/logic/Student/Course.shareInfo?&id=" + listData.get(position).getId(),
                listData.get(position).getNick(), listData.get(position).getHeadPhoto());
    }

    /**
     * Shows the clear icon while searchEdit has text and hides it when the field is empty, reading
     * searchEdit's own length after each change.
     */
    public class TextWatcherImpl implements TextWatcher {
        private View mView;

        public TextWatcherImpl(View view) {
            mView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (searchEdit.length() > 0) {
                searchCloseIv.setVisibility(View.VISIBLE);
            } else {
                searchCloseIv.setVisibility(View.GONE);
            }
        }
    }
}
