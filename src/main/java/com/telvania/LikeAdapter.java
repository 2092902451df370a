/*
 * Builds one row view per LikeData for the list: an avatar, which is a bundled placeholder for the
 * no_man and no_woman markers and otherwise an image loaded by URL with Picasso, three text
 * fields, and two buttons. The buttons take no action of their own; they pass the press to the
 * parent ListView as an item click, so the activity's listener decides what happens. setList must
 * be called before the list first asks for its count.
 */
package com.telvania;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class LikeAdapter extends BaseAdapter {

    /**
     * Shared with the caller, not copied, so the caller's changes show after notifyDataSetChanged.
     */
    ArrayList<LikeData> data_likes;
    LayoutInflater layout = null;
    Context context;

    public LikeAdapter(Context context) {
        super();
        this.context = context;

        layout = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setList(ArrayList<LikeData> data) {

        this.data_likes = data;
    }

    @Override
    public int getCount() {

        // data_likes is null until setList is called, and this line then throws.
        return data_likes.size();
    }

    @Override
    public Object getItem(int position) {
        return data_likes.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Returns the id set by LikeActivity, which restarts at 0 for each page loaded.
        return data_likes.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // Each call inflates a new row; the convertView passed in is overwritten rather than
        // reused.
        convertView = layout.inflate(R.layout.design_like, parent, false);

        if(data_likes.get(position).image.equals("no_man")){
            image_2 img_1 = convertView.findViewById(R.id.list_like_1);
            img_1.setImageResource(R.drawable.noimage_man);
        }else if(data_likes.get(position).image.equals("no_woman")){
            image_2 img_1 = convertView.findViewById(R.id.list_like_1);
            img_1.setImageResource(R.drawable.noimage_wo);
        }else{
            Picasso.with(context)
                    .load(data_likes.get(position).image)
                    .into((image_2) convertView.findViewById(R.id.list_like_1));
        }

        TextView t1 = convertView.findViewById(R.id.list_like_2);
        t1.setText(data_likes.get(position).age);

        TextView t2 = convertView.findViewById(R.id.list_like_3);
        t2.setText(data_likes.get(position).pref);

        TextView t3 = convertView.findViewById(R.id.list_like_4);
        t3.setText(data_likes.get(position).name);

        ImageButton img_btn1 = convertView.findViewById(R.id.list_like_5);
        // The button's own view and id are passed on, so the listener can tell the two buttons
        // apart by view.getId(); this cast requires the parent to be a ListView.
        img_btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((ListView) parent).performItemClick(view, position, R.id.list_like_5);

            }
        });

        // Forwards the press the same way, using the list_like_6 id.
        ImageButton img_btn2 = convertView.findViewById(R.id.list_like_6);
        img_btn2.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {

                ((ListView) parent).performItemClick(view, position, R.id.list_like_6);

            }
        });

        return convertView;
    }
}
