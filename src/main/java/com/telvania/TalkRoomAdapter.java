/*
 * Turns a list of TalkRoomData records into chat-room rows for a ListView. setList must run before
 * the list asks for a count, because data_rooms stays null until then. getView picks one of three
 * layouts per row from the record's type and message. Type "2" with message "PHOTO_NO" gives a
 * photo row, any other type "2" gives the other party's text row, and every other type gives the
 * user's own row. Taps on avatars, photos and attachments go back to the ListView through
 * performItemClick, with the tapped view's id as the item id.
 */
package com.telvania;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TalkRoomAdapter extends BaseAdapter {

    Context context;
    LayoutInflater layout = null;
    /**
     * Holds the caller's list by reference, so the caller's list is what the adapter reads, not a
     * copy.
     */
    ArrayList<TalkRoomData> data_rooms;

    public TalkRoomAdapter(Context c) {

        context = c;

        // The inflater is looked up once here and reused by every getView call.
        layout = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public void setList(ArrayList<TalkRoomData> _data) {
        data_rooms = _data;
    }

    /**
     * Requires setList to have run first, because the size is read from data_rooms.
     */
    public int getCount() {
        return data_rooms.size();
    }

    public Object getItem(int position) {
        return data_rooms.get(position);
    }

    /**
     * The row id comes from the record's own id, set through setId, not from the position.
     */
    public long getItemId(final int position) {
        return data_rooms.get(position).getId();
    }

    /**
     * convertView is never reused: each call inflates a fresh layout, so no view can carry a
     * listener or visibility from another row. type, message, user_image and attach are compared
     * with equals, so each one the chosen branch reads must be non-null.
     */
    public View getView(final int position, View convertView, final ViewGroup parent) {

        View view;

        // The PHOTO_NO test must stay ahead of the plain type "2" test, or photo rows would fall
        // into the text layout.
        if (data_rooms.get(position).type.equals("2") && data_rooms.get(position).message.equals("PHOTO_NO")) {
            view = layout.inflate(R.layout.design_room_3, parent, false);

            // "no_man" and "no_woman" pick bundled placeholder drawables, and any other value is
            // handed to Picasso as an image source.
            if (data_rooms.get(position).user_image.equals("no_man")) {
                ((ImageView) view.findViewById(R.id.list_room3_1)).setImageResource(R.drawable.noimage_man);
            } else if (data_rooms.get(position).user_image.equals("no_woman")) {
                ((ImageView) view.findViewById(R.id.list_room3_1)).setImageResource(R.drawable.noimage_wo);
            } else {
                Picasso.with(context).load(data_rooms.get(position).user_image).into(((ImageView) view.findViewById(R.id.list_room3_1)));
            }
            ((TextView) view.findViewById(R.id.list_room3_2)).setText(data_rooms.get(position).user_name);
            ((TextView) view.findViewById(R.id.list_room3_4)).setText(data_rooms.get(position).time);

            // parent is cast to ListView, so this adapter only works inside a ListView. For
            // example, tapping the avatar of row 3 reports position 3 with id R.id.list_room3_1.
            view.findViewById(R.id.list_room3_1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ListView) parent).performItemClick(v, position, R.id.list_room3_1);
                }
            });
            // Nothing is set on the photo view here; it only gets a click handler that reports its
            // own id.
            view.findViewById(R.id.list_room3_3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ListView) parent).performItemClick(v, position, R.id.list_room3_3);
                }
            });

        } else if (data_rooms.get(position).type.equals("2")) {
            // 相手
            view = layout.inflate(R.layout.design_room_2, parent, false);

            if (data_rooms.get(position).user_image.equals("no_man")) {
                ((ImageView) view.findViewById(R.id.list_room2_1)).setImageResource(R.drawable.noimage_man);
            } else if (data_rooms.get(position).user_image.equals("no_woman")) {
                ((ImageView) view.findViewById(R.id.list_room2_1)).setImageResource(R.drawable.noimage_wo);
            } else {
                Picasso.with(context).load(data_rooms.get(position).user_image).into(((ImageView) view.findViewById(R.id.list_room2_1)));
            }
            ((TextView) view.findViewById(R.id.list_room2_2)).setText(data_rooms.get(position).user_name);
            ((TextView) view.findViewById(R.id.list_room2_3)).setText(data_rooms.get(position).message);
            // Only attach "image" shows the attachment view. Any other value hides it with GONE,
            // so it takes no space in the row.
            if (data_rooms.get(position).attach.equals("image")) {
                view.findViewById(R.id.list_room2_4).setVisibility(View.VISIBLE);
                view.findViewById(R.id.list_room2_4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListView) parent).performItemClick(v, position, R.id.list_room2_4);
                    }
                });
            } else {
                view.findViewById(R.id.list_room2_4).setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.list_room2_5)).setText(data_rooms.get(position).time);

            view.findViewById(R.id.list_room2_1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ListView) parent).performItemClick(v, position, R.id.list_room2_1);
                }
            });
        } else {
            // 自分
            view = layout.inflate(R.layout.design_room_1, parent,false);

            // On the user's own rows, the "PHOTO_NO" marker is replaced by a fixed notice instead
            // of being shown as text.
            if (data_rooms.get(position).message.equals("PHOTO_NO")) {
                ((TextView) view.findViewById(R.id.list_room1_1)).setText("(画像を添付しました。)");
            } else {
                ((TextView) view.findViewById(R.id.list_room1_1)).setText(data_rooms.get(position).message);
            }
            ((TextView) view.findViewById(R.id.list_room1_2)).setText(data_rooms.get(position).time);
        }
        return view;

    }
}
