/*
 * Loads a JSON array from Connection.getMyComments, builds one Comment per element and hands the
 * list to a CommentsAdapter shown in a ListView with an empty view. A fetch runs on resume while
 * the list is empty and on each pull-to-refresh gesture. A loading dialog covers the request and
 * is dismissed in both the success and error callbacks. Parse failures are recorded to Crashlytics
 * and shown as a connection error, a 401 goes to treat401Code, and a positive click on the dialog
 * tagged connectionErrorOnDialog closes the screen.
 */
package com.solvebex.laso.activities;

import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.Analytics;
import com.solvebex.laso.R;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.models.Comment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CommentsActivity extends BaseMenuActivity {
    /**
     * Created in onCreate; its item count decides in onResume whether a fetch is needed.
     */
    private CommentsAdapter mAdapter;
    private SwipeRefreshLayout pullToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comments);

        ListView vListView = findViewById(R.id.list);
        vListView.setEmptyView(findViewById(android.R.id.empty));
        mAdapter = new CommentsAdapter(this);
        vListView.setAdapter(mAdapter);

        Analytics.logEvent("page_my_comments", null);

        pullToRefresh = findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getComments();
            }
        });

        vListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only while the first row is visible, so dragging down
                // inside a scrolled list scrolls it instead of starting a refresh.
                pullToRefresh.setEnabled(firstVisibleItem == 0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an empty list triggers a fetch, so returning to the screen with comments already
        // shown keeps them without a new request.
        if (mAdapter.getCount() == 0) {
            getComments();
        }
    }

    private void getComments() {
        // The swipe spinner is stopped because the loading dialog shows progress for this request
        // instead.
        if (pullToRefresh.isRefreshing()) {
            pullToRefresh.setRefreshing(false);
        }
        showLoadingDialog();
        Connection.getMyComments(getApplicationContext(), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                dismissLoadingDialog();
                try {
                    List<Comment> datas = new ArrayList<Comment>(response.length());
                    for (int i = 0; i < response.length(); i++) {
                        datas.add(new Comment(response.getJSONObject(i)));
                    }
                    // Replaces the adapter's whole contents; an empty array leaves the list empty
                    // so the empty view shows.
                    mAdapter.recreateData(datas);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    showConnectionError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                // An error without a network response only dismisses the dialog and shows nothing
                // to the user.
                if (error != null && error.networkResponse != null) {
                    if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) { //Sesión caducada
                        treat401Code();
                    } else {
                        showConnectionError();
                    }
                }
            }
        });
    }

    @Override
    public void onDialogPositiveClick(final DialogFragment dialog) {
        String tag = dialog.getTag();
        // The tag is checked for null first because a dialog shown without a tag returns null
        // here; the base handling still runs after finish is requested.
        if (tag != null && tag.equals("connectionErrorOnDialog")) {
            finish();
        }

        super.onDialogPositiveClick(dialog);
    }
}
