/*
 * Shows a list of classes passed in by the caller as a JSON array string in the "data" intent
 * extra. initView creates the adapter and attaches it before loadClasses fills it, and the left
 * button finishes the screen.
 */
package hk.calberio.kdg.community;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.adapter.ClassListAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class ClassListActivity extends BaseActivity implements View.OnClickListener{
    private ListView listView;
    private ClassListAdapter adapter;
    private void loadClasses(){
        try {
            // Malformed JSON is caught and logged, and the adapter keeps whatever items it was
            // created with.
            String data = getIntent().getStringExtra("data");
            JSONArray classList = new JSONArray(data);
            adapter.setItems(classList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void initView(){
        findViewById(R.id.btn_left).setOnClickListener(this);

        listView = (ListView)findViewById(R.id.listview);
        // The adapter must exist before loadClasses runs, since that method writes into it.
        adapter = new ClassListAdapter(this);
        listView.setAdapter(adapter);
        loadClasses();
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_left:
                // btn_left is the only view given this listener, so it is the only case handled.
                finish();
        }
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_class_list2);
        
        this.initView();
    }
    
}
