// Stand-in for the home screen's widget menu (no registry serves it): it takes the widget id from
// the intent's data URI, lets the subclass add the items, lists them and starts the chosen one.
package com.motorola.blur.home.widget;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractEmptyClickActivity extends ListActivity {

    public static class EmptyClickItem {
        public int iconId;
        public int textId;
        public Intent intent;
    }

    private final List<EmptyClickItem> mItems = new ArrayList<EmptyClickItem>();

    protected abstract void addEmptyClickItems(int appWidgetId, List<EmptyClickItem> items);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        int appWidgetId = data == null ? 0 : Integer.parseInt(data.getLastPathSegment());
        addEmptyClickItems(appWidgetId, mItems);
        setListAdapter(new ArrayAdapter<EmptyClickItem>(this, android.R.layout.simple_list_item_1, mItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                EmptyClickItem item = getItem(position);
                view.setText(item.textId);
                view.setCompoundDrawablesWithIntrinsicBounds(item.iconId, 0, 0, 0);
                return view;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        startActivity(mItems.get(position).intent);
        finish();
    }
}
