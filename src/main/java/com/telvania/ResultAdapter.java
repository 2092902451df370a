/*
 * Turns ResultData rows into list item views showing a photo, city, sex sign, name and age. The
 * owner calls setList with its list before attaching the adapter, and calls it again whenever the
 * list is replaced, followed by notifyDataSetChanged. Count, items and ids are all read straight
 * from that list.
 */
package com.telvania;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ResultAdapter extends BaseAdapter {
    Context context;
    /**
     * Shared with the activity through setList. It must be set before the ListView asks for a
     * count, because getCount reads it directly.
     */
    ArrayList<ResultData> data_results;
    LayoutInflater layout = null;

    public ResultAdapter(Context context) {
        this.context = context;
        this.layout = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setList(ArrayList<ResultData> data) {
        this.data_results = data;
    }
    @Override
    public int getCount() {
        return data_results.size();
    }

    @Override
    public Object getItem(int position) {
        return data_results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the id stored in the row, which ResultActivity sets to the row's index in the
        // response array.
        return data_results.get(position).getId();
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is ignored, hence the ViewHolder
        // lint suppression.
        View view = layout.inflate(R.layout.design_result,parent,false);

        // The two placeholder markers map to bundled images. Any other value is a full URL that
        // Picasso loads asynchronously into the same image view.
        if (data_results.get(position).image.equals("no_man")) {
            image_4 list_result_1 = view.findViewById(R.id.list_result_1);
            list_result_1.setImageResource(R.drawable.noimage_man);
        } else if (data_results.get(position).image.equals("no_woman")) {
            image_4 list_result_1 = view.findViewById(R.id.list_result_1);
            list_result_1.setImageResource(R.drawable.noimage_wo);
        } else {
            Picasso.with(context)
                    .load(data_results.get(position).image)
                    .into((image_4)view.findViewById(R.id.list_result_1));
        }

        TextView list_result_2 = view.findViewById(R.id.list_result_2);
        list_result_2.setText(data_results.get(position).city);

        TextView list_result_3 = view.findViewById(R.id.list_result_3);
        list_result_3.setText(data_results.get(position).sex);

        TextView list_result_4 = view.findViewById(R.id.list_result_4);
        list_result_4.setText(data_results.get(position).name);

        TextView list_result_5 = view.findViewById(R.id.list_result_5);
        list_result_5.setText(data_results.get(position).age);

        return view;
    }
}
