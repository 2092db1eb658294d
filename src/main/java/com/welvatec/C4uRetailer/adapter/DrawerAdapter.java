/*
 * Backs the drawer list with two parallel arrays, so position i shows titles[i] with the icon
 * resource icons[i]. Rows are recycled through a ViewHolder stored in each view's tag.
 */
package com.welvatec.C4uRetailer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;

/**
 * Populates Navigation Drawer Menu list with items.
 */
public class DrawerAdapter extends BaseAdapter
{
    private String[] titles;
    private Integer[] icons;
    private Context context;

    public DrawerAdapter(Context context, String[] titles, Integer[] icons)
    {
        this.context = context;
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public int getCount()
    {
        // A null title array gives an empty list instead of failing.
        return titles != null ? titles.length : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return titles != null ? titles[position] : null;
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position itself, so it matches the index into both arrays.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // The first time a row view is built, its child views are looked up and cached in a holder
        // kept as the view's tag; recycled views skip findViewById.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.drawer_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.drawer_item_title);
            holder.icon = (ImageView) convertView.findViewById(R.id.drawer_item_icon);
            holder.sideIcon = (ImageView) convertView.findViewById(R.id.drawer_side_icon);
            convertView.setTag(holder);
        }
        // icons must be at least as long as titles, since both are read at the same index.
        String title = titles[position];
        Integer icon = icons[position];
        // When either entry is null the row is not rebound and keeps whatever it showed before.
        if (title != null && icon != null)
        {
            holder = (ViewHolder) convertView.getTag();
            holder.title.setText(title);
            holder.icon.setImageResource(icon);
        }
        return convertView;
    }

    /**
     * Caches a row's child views so that binding a recycled row needs no lookups.
     */
    static class ViewHolder
    {
        TextView title;
        ImageView icon, sideIcon;
    }
}
