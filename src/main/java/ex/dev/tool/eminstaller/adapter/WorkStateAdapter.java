/*
 * Feeds a list view with rows built from work_list_item, showing each WorkStateItem's title,
 * summary and state text. The state is shown in green when it equals "Success" in any letter case,
 * and in red otherwise. The adapter holds the caller's list itself, so the count, the items and
 * the rows follow whatever that list holds when it is drawn.
 */
package ex.dev.tool.eminstaller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ex.dev.tool.eminstaller.R;
import ex.dev.tool.eminstaller.adapter.item.WorkStateItem;

import java.util.ArrayList;

public class WorkStateAdapter extends BaseAdapter
{
    private Context mContext;
    private ArrayList<WorkStateItem> mWorkItems;

    public WorkStateAdapter(Context context, ArrayList<WorkStateItem> item)
    {
        super();
        this.mContext = context;
        this.mWorkItems = item;
    }

    /**
     * Only swaps the list; the view redraws once the caller calls notifyDataSetChanged.
     */
    public void setItems(ArrayList<WorkStateItem> item)
    {
        this.mWorkItems = item;
    }

    @Override
    public int getCount()
    {
        return mWorkItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mWorkItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position, so it does not follow an item when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused, and only its texts and color are bound again.
        View view = convertView;
        if(view == null)
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.work_list_item, parent, false);
        }

        final TextView textTitle = view.findViewById(R.id.text_work_title);
        final TextView textSummary = view.findViewById(R.id.text_work_summary);
        final TextView textState = view.findViewById(R.id.text_work_state);

        WorkStateItem item = mWorkItems.get(position);

        textTitle.setText(item.getTitle());
        textSummary.setText(item.getSummary());
        if(item.getState().equalsIgnoreCase("Success")) textState.setTextColor(Color.GREEN);
        else textState.setTextColor(Color.RED);
        textState.setText(item.getState());

        return view;
    }
}
