/*
 * Fills a ranking list in which each row comes from one map in the list given to the constructor
 * and shows a cup and rank, an avatar, a name, the mileage and travel counts. Rows are recycled
 * through a ViewHolder stored as the view's tag, so getView inflates the layout only when no
 * reusable view is passed in; otherwise it only binds the new values.
 */
package com.telmefen.android.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmefen.android.R;
import com.telmefen.android.view.RoundImageView;

import java.util.List;
import java.util.Map;

public class UserTopAdapter extends BaseAdapter
{
    private Context context;
    private List<Map<String, Object>> data;
    /**
     * Used only to load each row's avatar into its RoundImageView.
     */
    private Utils utils = new Utils();
    public UserTopAdapter(Context context, List<Map<String, Object>> data)
    {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount()
    {
        // A null list gives zero rows, so no row is ever asked for.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position, not the row's map, so callers that need row data must read the
        // list.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Each map must hold Integer values under rank, mileSum, travelSum, citySum and
        // destinationSum, because a missing one fails when it is unboxed.
        Map<String, Object> map = data.get(position);
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.fragment_usertop_item, null);
            holder = new ViewHolder();
            holder.cupImage = (ImageView) convertView
                    .findViewById(R.id.usertop_item_cup);
            holder.cupRank = (TextView) convertView
                    .findViewById(R.id.usertop_item_cup_rank);
            holder.userCover = (RoundImageView) convertView
                    .findViewById(R.id.usertop_item_usercover);
            holder.userName = (TextView) convertView
                    .findViewById(R.id.usertop_item_username);
            holder.mileSum = (TextView) convertView
                    .findViewById(R.id.usertop_item_mile);
            holder.info = (TextView) convertView
                    .findViewById(R.id.usertop_item_info);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // rank chooses the cup. Above 3, the number is shown over cup_4; 1 and 2 get their own
        // cups; any other value, including 3, gets cup_3.
        int rank = (Integer) map.get("rank");
        if (rank > 3)
        {
            // Visibility is set in both branches because a recycled row keeps whatever state its
            // previous rank left.
            holder.cupRank.setVisibility(View.VISIBLE);
            holder.cupRank.setText("" + rank);
            holder.cupImage.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.cup_4));
        }
        else
        {
            holder.cupRank.setVisibility(View.INVISIBLE);
            if (rank == 1)
            {
                holder.cupImage.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.cup_1));
            }
            else if (rank == 2)
            {
                holder.cupImage.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.cup_2));
            }
            else
            {
                holder.cupImage.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.cup_3));
            }
        }
        String userCover = (String) map.get("userCover");
        String userName = (String) map.get("userName");
        int mileSum = (Integer) map.get("mileSum");
        int travelSum = (Integer) map.get("travelSum");
        int citySum = (Integer) map.get("citySum");
        int destinationSum = (Integer) map.get("destinationSum");

        holder.userName.setText(userName);
        holder.mileSum.setText(mileSum + " 公里");
        // Example: travelSum 5, citySum 3 and destinationSum 12 give "5旅程 | 3城市 | 12景点".
        holder.info.setText(String.format("%s旅程 | %s城市 | %s景点", travelSum, citySum,
                destinationSum));
        utils.displayImage(userCover,80,holder.userCover);
        return convertView;
    }

    /**
     * Caches the six child views once per inflated row, so rebinding a recycled row skips
     * findViewById.
     */
    class ViewHolder
    {
        ImageView cupImage;
        TextView cupRank;
        RoundImageView userCover;
        TextView userName;
        TextView mileSum;
        TextView info;
    }
}
