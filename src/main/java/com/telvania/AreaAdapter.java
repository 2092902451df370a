/*
 * Binds AreaData entries to square grid tiles, sized by each entry's size string and showing
 * either a placeholder drawable or an image loaded by Picasso. The list field starts null, so
 * setList must run before the grid asks for a count; AreaActivity calls it before setAdapter and
 * after each reply.
 */
package com.telvania;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AreaAdapter extends BaseAdapter {
	ArrayList<AreaData> data_areas;
	LayoutInflater layout = null;
    Context context;

	public AreaAdapter(Context c) {
	    context = c;
	    layout = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setList(ArrayList<AreaData> obj) {
    	data_areas = obj;
	}
	
	public int getCount() {
		
		return data_areas.size();
	}

	public Object getItem(int position) {
		return data_areas.get(position);
	}

	public long getItemId(int position) {
		// Returns the id stored on the entry, which AreaActivity sets to the JSON index, not the
		// grid position.
		return data_areas.get(position).getId();
	}

	public View getView(int position, View v, ViewGroup parent) {
    	// A new row is inflated on every call; the recycled view passed in is not used.
    	View row = layout.inflate(R.layout.design_area, parent, false);
    	ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)row.findViewById(R.id.list_area_1).getLayoutParams();
		// size is parsed on every call; "293" makes the tile 293 by 293 pixels.
		params.width= Integer.parseInt(data_areas.get(position).size);
    	params.height= Integer.parseInt(data_areas.get(position).size);
    	row.findViewById(R.id.list_area_1).setLayoutParams(params);

		// The two bare values pick placeholder drawables; any other value is loaded as an image
		// URL.
		if (data_areas.get(position).image.equals("no_man"))
		{
			((ImageView)row.findViewById(R.id.list_area_2)).setImageResource(R.drawable.noimage_man);
		}
		else if (data_areas.get(position).image.equals("no_woman"))
		{
			((ImageView)row.findViewById(R.id.list_area_2)).setImageResource(R.drawable.noimage_wo);
		}
		else
		{
			Picasso.with(context)
					.load(data_areas.get(position).image)
					.into(((ImageView)row.findViewById(R.id.list_area_2)));   
		}		
			
		return row;
	}
}
