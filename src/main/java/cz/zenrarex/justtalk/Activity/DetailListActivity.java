/*
 * Shows a list of users fetched from the API. The API method, an optional code and username, and
 * the title all come from the launching intent's extras. onCreate reads those extras into fields,
 * prepares the RecyclerView and its adapter, then calls initTask(), which takes its request from
 * getInitTaskSetup(), so those fields must already be set when initTask() runs. Each returned
 * item's "author" map becomes one User in the adapter.
 */
package cz.zenrarex.justtalk.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.Adapter.DetailListAdapter;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Task.InitTaskSetup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetailListActivity extends Activity {

    public final static String DETAIL_LIST_METHOD = "DL_METHOD";
    public final static String DETAIL_LIST_USERNAME = "DL_USERNAME";
    public final static String DETAIL_LIST_UNIQUE_CODE = "DL_UNIQUE_CODE";
    public final static String DETAIL_LIST_ACTIVITY_NAME = "DL_ANAME";

    private ApiTaskMethod method;
    private String username;
    private String code;

    private DetailListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_detail_list);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The extra must hold the exact name of an ApiTaskMethod constant; Enum.valueOf throws on
        // an unknown name and on null, so a launcher that omits this extra crashes the screen.
        method = ApiTaskMethod.valueOf(intent.getStringExtra(DETAIL_LIST_METHOD));

        // An absent extra becomes an empty string, which getInitTaskSetup() then leaves out of the
        // request parameters.
        username = intent.getExtras().getString(DETAIL_LIST_USERNAME, "");
        code = intent.getExtras().getString(DETAIL_LIST_UNIQUE_CODE, "");

        ((TextView) findViewById(R.id.title_settings)).setText(intent.getIntExtra(DETAIL_LIST_ACTIVITY_NAME, R.string.title_activity_detail_list));


        RecyclerView recyclerView = findViewById(R.id.detail_list);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // specify an adapter
        recyclerView.setAdapter(adapter = new DetailListAdapter(this, new ArrayList<>()));

        /**
         * We will now really init our view. Display giphy and start task.
         */
        toggleGif(true);
        initTask();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void addItemsToAdapter(ApiResponse response) {
        if(response == null) {
            /**
             * Since response is null, Exception has been thrown. Remove items and return!
             */
            adapter.users.clear();
            adapter.notifyDataSetChanged();
            return;
        }

        // With no "objects" key the current list is kept as it is and no change is signalled to
        // the adapter.
        if (!response.data.containsKey("objects")) {
            return;
        }

        for (Map json : (List<Map>) response.data.get("objects")) {
            // Only the nested "author" map of each object is used; any other fields of the object
            // are ignored here.
            User user = new User((Map) json.get("author"));
            adapter.users.add(user);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected InitTaskSetup getInitTaskSetup() {
        HashMap<String, String> params = new HashMap<String, String>(){{
            // The anonymous HashMap initializer reads the fields at call time, so an empty value
            // is skipped: code "" and username "u1" give params {username=u1}.
            if(!code.isEmpty()) {
                put("code", code);
            }

            if(!username.isEmpty()) {
                put("username", username);
            }
        }};

        return new InitTaskSetup(params, method, "");
    }

    @Override
    protected View getListView() {
        return findViewById(R.id.detail_list);
    }
}
