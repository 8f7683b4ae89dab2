/*
 * Renders EventViewFilter entries as list rows with an icon, a name and a count bubble. A recycled
 * row is reused when supplied, otherwise the row layout is inflated. A highlighted filter shows
 * its name in the bold text view and hides the normal one, and the reverse for others. A literal
 * name is preferred over the name resource, and the bubble shows the cached event count but stays
 * invisible at zero.
 */
package com.motorola.blur.tasks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.blur.util.widgets.CountIndicator;

import java.util.List;

public class EventViewFilterAdapter extends ArrayAdapter<EventViewFilter> {

    /**
     * Used to inflate rows when no recycled view is supplied.
     */
    private Context mContext;
    
    public EventViewFilterAdapter (Context context, List<EventViewFilter> objects) {
        super(context, R.layout.filter_picker_entry, objects);
        init(context);
    }

    public EventViewFilterAdapter (Context context) {
        super(context, R.layout.filter_picker_entry);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    @Override
    public View getView (int position, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(mContext, R.layout.filter_picker_entry, null);
        }

        if (view != null) {
            EventViewFilter filter = getItem(position);
            ImageView icon = (ImageView)view.findViewById(R.id.icon);
            if (icon != null) {
                icon.setImageResource(filter.getIconResID());
            }
            
            TextView normalName = (TextView)view.findViewById(R.id.name);
            TextView boldName = (TextView)view.findViewById(R.id.boldname);
            
            TextView name = normalName;
            
            // Both name views exist in the row; exactly one is made visible so recycled rows do
            // not keep a previous row's highlight.
            if(filter.getHighLight()) {
            	normalName.setVisibility(View.GONE);
            	boldName.setVisibility(View.VISIBLE);
            	name = boldName;
            } else {
            	normalName.setVisibility(View.VISIBLE);
            	boldName.setVisibility(View.GONE);
            	name = normalName;
            }

            if (name != null) {
            	// A literal name set through the string constructor wins over the name resource.
            	if (filter.getStringName() != null)
            		name.setText(filter.getStringName());
            	else
            		name.setText(filter.getNameResID());
            	
            	name.setTextColor(getContext().getResources().getColor(50724871));
            }
            
            CountIndicator countIndicator = (CountIndicator)view.findViewById(R.id.count_bubble);
            if (countIndicator != null) {
                int count = filter.getEventCount();
                countIndicator.setText(Integer.toString(count));
                // INVISIBLE rather than GONE keeps the bubble's space in the layout when the count
                // is zero.
                countIndicator.setVisibility((count > 0)?View.VISIBLE:View.INVISIBLE);
            }
        }
        return view;
    }
    
}
