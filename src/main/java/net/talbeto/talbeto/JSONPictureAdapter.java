package net.talbeto.talbeto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import net.talbeto.talbeto.generated.viewModels.SalePicturesAndroidSalePicture;

/**
 * Thumbnail grid of sale pictures, with at most one sold, buy or bid badge over each.
 */
public class JSONPictureAdapter extends BaseAdapter {
    Context mContext;
    LayoutInflater mInflater;
    SalePicturesAndroidSalePicture[] salePicturesArray;


    /**
     * Set through setCanBidOrBuy; both stay false until then.
     */
    private boolean canBuy = false;
    private boolean canBid = false;
    int noImageResourceId;

    public JSONPictureAdapter(Context context, LayoutInflater inflater) {
        mContext = context;
        mInflater = inflater;
        noImageResourceId = GlobalApplication.getNoImageResourceId(context);
    }

    @Override
    public int getCount() {
        int count = 0;
        if (this.salePicturesArray != null) {
            count = this.salePicturesArray.length;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return this.salePicturesArray[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and do not survive updateData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder; // encapsulates references to views, so you don't call
        // findViewById() on each row.
        SalePicturesAndroidSalePicture picture = (SalePicturesAndroidSalePicture) getItem(position);

        if (convertView == null) {
            // No convert view (a convert view is scrap), so inflate a new view
            // and set up the holder pattern
            convertView = mInflater.inflate(R.layout.picture_gridview_thumnails, null);
            holder = new ViewHolder();


            // Cache views for row in the holder
            holder.thumbnailImageView = (ImageView) convertView
                    .findViewById(R.id.thumbnail);
            holder.soldImageView = (ImageView) convertView
                    .findViewById(R.id.soldImageView);
            holder.buyImageView = (ImageView) convertView
                    .findViewById(R.id.buyImageView);

            holder.bidImageView = (ImageView) convertView
                    .findViewById(R.id.bidImageView);

            // Cache the view holder for easy access later
            convertView.setTag(holder);
        } else {
            // Recycle existing view - similar to a cell in a UITableView
            holder = (ViewHolder) convertView.getTag();
            // On recycled cells, badges are hidden first so at most one shows below. Sold outranks
            // buy, and buy outranks bid.
            holder.soldImageView.setVisibility(View.INVISIBLE);
            holder.buyImageView.setVisibility(View.INVISIBLE);
            holder.bidImageView.setVisibility(View.INVISIBLE);
        }

        // A null URL shows the placeholder instead of starting a load.
        if (picture.thumbnailUrl != null) {
            Picasso.with(mContext).load(picture.thumbnailUrl)
                    .placeholder(noImageResourceId)
                    .noFade()
                    .into(holder.thumbnailImageView);
        } else {
            Picasso.with(mContext).cancelRequest(holder.thumbnailImageView);
            holder.thumbnailImageView.setImageResource(noImageResourceId);
        }
        if (picture.sold) {
            holder.soldImageView.setVisibility(View.VISIBLE);
        } else if (canBuy) {
            holder.buyImageView.setVisibility(View.VISIBLE);
        } else if (canBid) {
            holder.bidImageView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }


    /**
     * Type 64 enables bid badges and 16384 enables buy badges; any other type turns both off. Call
     * this before updateData so the redraw picks up the flags.
     */
    public void setCanBidOrBuy(int saleType) {
        canBid = saleType == 64;
        canBuy = saleType == 16384;
    }

    /**
     * Keeps the caller's array, not a copy. Passing null empties the grid.
     */
    public void updateData(SalePicturesAndroidSalePicture[] salePicturesArray)
    {
        this.salePicturesArray = salePicturesArray;
        notifyDataSetChanged();

    }

    private static class ViewHolder {
        public ImageView thumbnailImageView;
        public ImageView soldImageView;
        public ImageView buyImageView;
        public ImageView bidImageView;
    }
}
