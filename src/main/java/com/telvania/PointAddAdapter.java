/*
 * Turns a list of PointAddData into ListView rows. setAddPoint stores the caller's list, and
 * getCount, getItem, getItemId and getView all read it. It must therefore be called before the
 * adapter is attached, and the caller must refresh the adapter after changing the list.
 */
package com.telvania;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Row adapter for PointAddActivity. The row holds no clickable child, so taps reach the ListView's
 * item click.
 */
public class PointAddAdapter extends BaseAdapter {
    Context context;
    ArrayList<PointAddData> data_points;
    /**
     * Inflater fetched once in the constructor from the given context.
     */
    LayoutInflater layout = null;

    public PointAddAdapter(Context context) {
        this.context = context;
        this.layout = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // 参照をそのまま保持する
    public void setAddPoint(ArrayList<PointAddData> data) {
        this.data_points = data;
    }

    @Override
    public int getCount() {
        return data_points.size();
    }

    @Override
    public Object getItem(int position) {
        return data_points.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's own id, not its position.
        return data_points.get(position).getId();
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused.
        View view = layout.inflate(R.layout.design_point, parent, false);

        ImageView list_point_1 = view.findViewById(R.id.list_point_1);
        TextView list_point_2 = view.findViewById(R.id.list_point_2);

        // 購入確認の行は画像が空なので文字で表示する
        if (data_points.get(position).code.equals("999")) {
            // Code 999 hides the image and shows text instead. Other rows leave the text view as
            // the layout sets it.
            list_point_1.setVisibility(View.GONE);
            list_point_2.setText("購入の確認");
            list_point_2.setVisibility(View.VISIBLE);
        } else if (!data_points.get(position).picture.equals("")) {
            // pictureはサーバーが送るURLのまま読み込む
            Picasso.with(context)
                    .load(data_points.get(position).picture)
                    .into(list_point_1);
        }

        // A row whose code is not 999 and whose picture is empty is returned with no image loaded.
        return view;
    }
}
