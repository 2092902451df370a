/*
 * Builds one conversation-list row per TalkUserData record for a ListView, and setList must run
 * before getCount. Each row shows an avatar, time, unread label, name and latest message. The
 * avatar uses placeholder drawables for "no_man" and "no_woman" and otherwise loads through
 * Picasso into the circle-clipped image_1 view. read "2" shows the unread label, and type "1"
 * greys the message text.
 */
package com.telvania;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TalkUserAdapter extends BaseAdapter {
    Context context;
    LayoutInflater layout = null;
    ArrayList<TalkUserData> data_users;

    public TalkUserAdapter(Context c) {
        context = c;
        layout = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setList(ArrayList<TalkUserData> _data) {
        data_users = _data;
    }

    public int getCount() {
        return data_users.size();
    }

    public Object getItem(int position) {
        return data_users.get(position);
    }

    public long getItemId(int position) {
        return data_users.get(position).getId();
    }

    /**
     * convertView is ignored, and a new row is inflated on every call.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = layout.inflate(R.layout.design_talk_user , parent, false);

        // The avatar view is cast to image_1, so the layout must declare list_user_1 as that
        // class.
        if (data_users.get(position).user_image.equals("no_man")) {
            ((image_1) view.findViewById(R.id.list_user_1)).setImageResource(R.drawable.noimage_man);
        } else if (data_users.get(position).user_image.equals("no_woman")) {
            ((image_1) view.findViewById(R.id.list_user_1)).setImageResource(R.drawable.noimage_wo);
        } else {
            Picasso.with(context).load(data_users.get(position).user_image).into(((image_1) view.findViewById(R.id.list_user_1)));
        }
        ((TextView) view.findViewById(R.id.list_user_2)).setText(data_users.get(position).time);
        // Only read "2" shows the unread label. Any other value clears the text.
        if (data_users.get(position).read.equals("2")) {
            ((TextView) view.findViewById(R.id.list_user_3)).setText("未読");
        } else {
            ((TextView) view.findViewById(R.id.list_user_3)).setText("");
        }
        ((TextView) view.findViewById(R.id.list_user_4)).setText(data_users.get(position).user_name);
        ((TextView) view.findViewById(R.id.list_user_5)).setText(data_users.get(position).message);
        // The grey colour is set only for type "1". Other rows keep the layout's default colour,
        // because views are never reused here.
        if (data_users.get(position).type.equals("1")) {
            ((TextView) view.findViewById(R.id.list_user_5)).setTextColor(Color.GRAY);
        }

        return view;
    }
}
