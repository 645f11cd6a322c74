/*
 * Feeds a RecyclerView with one row per User, each row showing the user's name and small picture.
 * Tapping a row's picture opens ShowProfileActivity for that user's id. The list lives in
 * mDataset: clearDataset and addDataset fill it, and getItemCount and onBindViewHolder read it.
 * Every position reports the same view type, so onCreateViewHolder always inflates the one row
 * layout and ViewHolder caches its two views.
 */
package com.teldatia.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.teldatia.R;
import com.teldatia.endpoint.objects.User;
import com.teldatia.imageloader.ImageLoader;
import com.teldatia.imageloader.ImageLoaderListener;
import com.teldatia.profile.ShowProfileActivity;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewHottestArtistAdapter extends RecyclerView.Adapter<RecyclerViewHottestArtistAdapter.ViewHolder>{

    private static final String TAG = "HottestUser";

    public static final int ROW_TYPE_HOTTEST_USER = 0;

    Context mContext;
    ArrayList<User> mDataset;
    ImageLoader mImageLoader;

    /**
     * The ImageLoader is created once per adapter and shared by every bound row.
     */
    public RecyclerViewHottestArtistAdapter(Context context) {
        this.mContext = context;
        mImageLoader = new ImageLoader(mContext);
        mDataset = new ArrayList<>();
    }

    /**
     * Neither this nor addDataset notifies the RecyclerView, so the caller must signal the change
     * (for example with notifyDataSetChanged) before rows refresh.
     */
    public void clearDataset() {
        mDataset.clear();
    }

    public void addDataset(List<User> dataset) {
        mDataset.addAll(dataset);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays null for any view type other than ROW_TYPE_HOTTEST_USER, but getItemViewType never
        // produces another.
        ViewHolder vh = null;

        if(viewType == ROW_TYPE_HOTTEST_USER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(viewType), parent, false);
            vh = new ViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final int type = getItemViewType(position);

        if(type == ROW_TYPE_HOTTEST_USER) {
            final User user = mDataset.get(position);

            if(user != null) {

                // A recycled holder still shows the previous user's name and picture, so both are
                // blanked before the new values are set. The transparent picture also fills the
                // wait while the image loads.
                holder.userName.setText("");
                holder.userPicture.setImageResource(android.R.color.transparent);

                holder.userName.setText(user.getName());

                if (user.getPicture() != null) {
                    // The listener hands the view and bitmap back unchanged, so the image is shown
                    // as loaded.
                    mImageLoader.DisplayImage(user.getPicture().getUrlSmall(), holder.userPicture, new ImageLoaderListener() {
                        @Override
                        public ImageView onImageLoaded(ImageView imageView, Bitmap bitmap) {
                            return imageView;
                        }

                        @Override
                        public Bitmap onImageProcessing(ImageView imageView, Bitmap bitmap) {
                            return bitmap;
                        }
                    }, 50);
                }

                // The listener is replaced on every bind, so a recycled row opens the profile of
                // the user now bound, not the earlier one.
                holder.userPicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, ShowProfileActivity.class);
                        intent.putExtra("userId", user.getId());
                        mContext.startActivity(intent);
                    }
                });

            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        SelectableRoundedImageView userPicture;
        TextView userName;

        public ViewHolder(View v) {
            super(v);

            userPicture = (SelectableRoundedImageView) v.findViewById(R.id.user_picture);
            userName = (TextView) v.findViewById(R.id.user_name);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return ROW_TYPE_HOTTEST_USER;
    }

    /**
     * Every view type maps to the same row layout.
     */
    private int getLayoutRes(int viewType) {
        switch (viewType) {
            default:
                return R.layout.recycler_view_hottest_artist_row;
        }
    }
}
