/*
 * Feeds XDevice entries to a list view, one row per device showing its name and its distance to
 * the central. Rows are recycled, and their two text views are cached in a ViewHolder stored as
 * the row's tag.
 */
package com.dalrira.e1196.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrira.e1196.R;
import com.dalrira.e1196.XDevice;

import java.util.ArrayList;

public class XDeviceListAdapter extends BaseAdapter {

    private LayoutInflater m_layoutInflater = null;
    /**
     * Kept by reference, not copied, so changes the owner makes to this list appear on the next
     * redraw.
     */
    private ArrayList<XDevice> m_listXDevices = null;

    public XDeviceListAdapter(Context context, ArrayList<XDevice> listDevice) {
        m_listXDevices = listDevice;
        m_layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only swaps the reference; the rows refresh after notifyDataSetChanged is called.
     */
    public void setXDeviceList(ArrayList<XDevice> listDevice) {
        m_listXDevices = listDevice;
    }

    public int getCount() {
        return m_listXDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return m_listXDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the device.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            // Inflated without attaching to a parent, leaving the list view to attach it. A
            // recycled row skips this and reuses its cached holder.
            convertView =
                    m_layoutInflater.inflate(R.layout.item_xdevice, null, false);
            viewHolder = new ViewHolder();

            viewHolder.mNameText = (TextView) convertView
                    .findViewById(R.id.xdevice_name_text);
            viewHolder.mDistanceText = (TextView) convertView
                    .findViewById(R.id.xdevice_distance_text);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        XDevice device = m_listXDevices.get(position);
        viewHolder.mNameText.setText(device.getDeviceName());
        // Concatenating with an empty string gives the distance's string form for display.
        viewHolder.mDistanceText.setText("" + device.getDistanceToCentral());

        return convertView;
    }

    private class ViewHolder {
        public TextView mNameText = null;
        public TextView mDistanceText = null;
    }
}
