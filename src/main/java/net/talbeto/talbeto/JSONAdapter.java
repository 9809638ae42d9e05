/*
 * Binds an array of sales to list rows: updateData swaps in a new array and asks the list to
 * redraw, and getView fills a recycled row for each position through a ViewHolder cached in the
 * view's tag. Each row gets a Picasso thumbnail, an icon-font sale-type glyph, distance, address,
 * date and time text, and favorite and viewed markers. Hidden sales have their text greyed and
 * their loaded image turned grayscale. Date and time text depends on the sale-list filter read
 * from SettingsService each time a row is bound, and the type icon color depends on the sale's
 * featured flags.
 */
package net.talbeto.talbeto;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.services.SaleService;
import net.talbeto.talbeto.services.SettingsService;

public class JSONAdapter extends BaseAdapter {
    Context mContext;
    LayoutInflater mInflater;
    /**
     * Null until updateData is first called. getCount then reports zero, and getItem indexes the
     * array directly, so positions must stay below getCount.
     */
    Sale[] salesArray;
    /**
     * Read once at construction and used both as the Picasso placeholder and as the image for rows
     * without a picture.
     */
    int noImageResourceId;

    public JSONAdapter(Context context, LayoutInflater inflater) {
        mContext = context;
        mInflater = inflater;
        noImageResourceId = GlobalApplication.getNoImageResourceId(context);
    }

    @Override
    public int getCount() {
        // Before any updateData call this returns 0, so the list draws no rows and never calls
        // getView.
        int count = 0;
        if (this.salesArray != null) {
            count = this.salesArray.length;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return this.salesArray[position];
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids change whenever the array is reordered or
        // replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder; // encapsulates references to views, so you don't call
        // findViewById() on each row.
        final Sale aSale = (Sale) getItem(position);

        // Only a fresh view has its child views looked up. A recycled view keeps the holder
        // created when it was first inflated, so every field set below must be set on every call.
        if (convertView == null) {
            // No convert view (a convert view is scrap), so inflate a new view
            // and set up the holder pattern
            convertView = mInflater.inflate(R.layout.sale_row, null);
            holder = new ViewHolder();
            holder.separator = (TextView) convertView
                    .findViewById(R.id.saleRowSeparator);

            // Cache views for row in the holder
            holder.thumbnailImageView = (ImageView) convertView
                    .findViewById(R.id.saleImage);
            holder.titleTextView = (TextView) convertView
                    .findViewById(R.id.saleName);
            holder.authorTextView = (TextView) convertView
                    .findViewById(R.id.ownerName);
            holder.saleTypeTextView = (TextView) convertView
                    .findViewById(R.id.saleType);
            holder.saleMilesTextView = (TextView) convertView
                    .findViewById(R.id.saleMiles);
            holder.saleAddress = (TextView) convertView
                    .findViewById(R.id.address);
            holder.saleMonthDayNumber = (TextView) convertView
                    .findViewById(R.id.saleDate);
            holder.saleDayAndTime = (TextView) convertView
                    .findViewById(R.id.saleTime);
            holder.favHeart = (TextView) convertView
                    .findViewById(R.id.favHeart);
            holder.favHeartBackground = (TextView) convertView
                    .findViewById(R.id.favHeartBackground);
            holder.favHasNotes = (ImageView)convertView
                    .findViewById(R.id.favHasNotes);

            holder.viewedMarker = convertView.findViewById(R.id.viewedMarker);
            // Captured before any code changes the title color, so the layout's own colors can be
            // restored on a recycled row that a hidden sale previously greyed.
            holder.textColors = holder.titleTextView.getTextColors();

            // Cache the view holder for easy access later
            convertView.setTag(holder);
        } else {
            // Recycle existing view - similar to a cell in a UITableView
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches are needed because a recycled row would otherwise keep the previous sale's
        // separator state.
        if (aSale.needSeparator) {
            holder.separator.setVisibility(View.VISIBLE);
        } else {
            holder.separator.setVisibility(View.GONE);
        }

        // Set images
        if (aSale.mainPicture != null && !aSale.mainPicture.equals("")) {
            // Copied into finals so the asynchronous callback can read them after getView has
            // returned.
            final boolean hidden = aSale.hidden;
            final ViewHolder finalHolder = holder;
            Picasso.with(mContext).load(aSale.mainPicture)
                    .placeholder(noImageResourceId)
                    .into(holder.thumbnailImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Grayscale is applied only after Picasso has set the loaded image,
                            // because convertToBitmap reads whatever drawable the view currently
                            // shows.
                            if (hidden) {
                                convertToBitmap(finalHolder.thumbnailImageView);
                            }
                        }
                        @Override
                        public void onError() {
                        }
                    });
        } else {
            // Cancels any load still aimed at this recycled ImageView, so an image for the row's
            // previous sale cannot arrive later and replace the placeholder.
            Picasso.with(mContext).cancelRequest(holder.thumbnailImageView);
            holder.thumbnailImageView.setImageResource(noImageResourceId);
        }

        // Every text view is colored in both branches; otherwise grey from a hidden sale would
        // carry over to the next sale bound to this row.
        if (aSale.hidden) {
            // Color the text grey
            holder.titleTextView.setTextColor(Color.parseColor("#CCCCCC"));
            holder.authorTextView.setTextColor(Color.parseColor("#CCCCCC"));
            holder.saleMonthDayNumber.setTextColor(Color.parseColor("#CCCCCC"));
            holder.saleDayAndTime.setTextColor(Color.parseColor("#CCCCCC"));
            holder.saleMilesTextView.setTextColor(Color.parseColor("#CCCCCC"));
            holder.saleAddress.setTextColor(Color.parseColor("#CCCCCC"));
        } else {
            holder.titleTextView.setTextColor(holder.textColors);
            holder.authorTextView.setTextColor(holder.textColors);
            holder.saleMonthDayNumber.setTextColor(holder.textColors);
            holder.saleDayAndTime.setTextColor(holder.textColors);
            holder.saleMilesTextView.setTextColor(holder.textColors);
            holder.saleAddress.setTextColor(holder.textColors);
        }

        // Set titles and type and address and OTHER FONT ICONS!
        holder.titleTextView.setText(aSale.name);
        holder.authorTextView.setText(aSale.orgName);

        // Font Awesome
        Typeface typeface = Typeface.createFromAsset(mContext.getResources()
                .getAssets(), "fonts/fontawesome-webfont.ttf");
        holder.saleTypeTextView.setTypeface(typeface);
        String saleTypeIcon = SaleService.getInstance().getSaleTypeIconAsString(aSale.type);
        holder.saleTypeTextView.setText(saleTypeIcon);
        // When several featured flags are set, getSaleTypeIconColor picks one by priority,
        // national first.
        holder.saleTypeTextView.setTextColor(getSaleTypeIconColor(aSale.isLocallyFeatured, aSale.isNationallyFeaturedThisWeek, aSale.isRegionallyFeaturedThisWeek));

        String saleAddress = aSale.partialSaleAddress;

        // Set distance and truncated address
        holder.saleMilesTextView.setText(getAndFormatDistance(aSale._distance));
        holder.saleAddress.setText(saleAddress);

        // Set Month and Day
        holder.saleMonthDayNumber.setText(Html.fromHtml(getFormattedDayNumber(aSale)));
        holder.saleDayAndTime.setText(getFormattedDayTime(aSale));

        // Favorites
        holder.favHeart.setTypeface(typeface);
        holder.favHeartBackground.setTypeface(typeface);
        holder.favHeart.setVisibility(View.INVISIBLE);  // have to invisible them all first
        holder.favHeartBackground.setVisibility(View.INVISIBLE);
        holder.favHasNotes.setVisibility(View.INVISIBLE);

        // The marker shows only while the sale has not been viewed; both states are set because
        // rows are recycled.
        if (aSale.viewed) {
            holder.viewedMarker.setVisibility(View.INVISIBLE);
        } else {
            holder.viewedMarker.setVisibility(View.VISIBLE);
        }

        // All three markers were hidden just above, so Unfavorited changes nothing, and any status
        // without a case leaves all of them hidden.
        switch(aSale.favoriteStatus) {
            case Favorited:
                holder.favHeart.setVisibility(View.VISIBLE);
                holder.favHeartBackground.setVisibility(View.VISIBLE);
                break;
            case HasNotes:
                holder.favHasNotes.setVisibility(View.VISIBLE);
                break;
            case Unfavorited:
                holder.favHeart.setVisibility(View.INVISIBLE);
                holder.favHeartBackground.setVisibility(View.INVISIBLE);
                holder.favHasNotes.setVisibility(View.INVISIBLE);
                break;
        }
        return convertView;
    }

    /**
     * Uses the tomorrow variant only under the tomorrow filter. Today, days and fav all use
     * formattedMonthDay, and the result is parsed as HTML by the caller.
     */
    private String getFormattedDayNumber(Sale aSale) {
        String dayNumber = aSale.formattedMonthDay;

        if (SettingsService.getInstance().loadFilteredSaleListSetting() == SettingsService.FilteredSaleList.tomorrow) {
            dayNumber = aSale.formattedMonthDayTomorrow;
        }
        return dayNumber;
    }

    private String getFormattedDayTime(Sale aSale) {
        String dayTime = "";
        // These two type codes skip the filter entirely and always show the online-only text.
        if (aSale.type == 64 || aSale.type == 16384) {
            // Just show Check Site
            return aSale.formattedOnlineOnlyDayTime;
        }
        // Under today or tomorrow, a null field leaves the empty string. Days and fav share one
        // fallback chain: for example, with no today text but tomorrow text set, the tomorrow text
        // is used, and only when both are null does the future text appear. A filter value without
        // a case also returns the empty string.
        switch (SettingsService.getInstance().loadFilteredSaleListSetting()) {
            case today:
                if (aSale.formattedTodayDayTime != null) {
                    dayTime = aSale.formattedTodayDayTime;
                }
                break;
            case tomorrow:
                if (aSale.formattedTomorrowDayTime != null) {
                    dayTime = aSale.formattedTomorrowDayTime;
                }
                break;
            case days:
                if (aSale.formattedTodayDayTime != null) {
                    dayTime = aSale.formattedTodayDayTime;
                } else if (aSale.formattedTomorrowDayTime != null){
                    dayTime = aSale.formattedTomorrowDayTime;
                } else {
                    dayTime = aSale.formattedFutureDayTime;
                }
                break;
            case fav:
                if (aSale.formattedTodayDayTime != null) {
                    dayTime = aSale.formattedTodayDayTime;
                } else if (aSale.formattedTomorrowDayTime != null){
                    dayTime = aSale.formattedTomorrowDayTime;
                } else {
                    dayTime = aSale.formattedFutureDayTime;
                }
                break;
        }
        return dayTime;
    }

    /**
     * Replaces the array reference as a whole; passing null empties the list, because getCount
     * treats null as zero rows.
     */
    public void updateData(Sale[] salesArray)
    {
        this.salesArray = salesArray;
        notifyDataSetChanged();

    }
    /**
     * Priority is national, then regional, then local. For example, a sale flagged both locally
     * and nationally gets the national color, and one with no flag set keeps the listRowSaleType
     * resource color. Each Boolean is unboxed, so none may be null.
     */
    private int getSaleTypeIconColor(Boolean isLocallyFeatured, Boolean isNationallyFeatured, Boolean isRegionallyFeatured) {
        int featuredType = ContextCompat.getColor(mContext, R.color.listRowSaleType);

        if (isNationallyFeatured)
          featuredType = 0xFF3969B1;
        else if (isRegionallyFeatured)
          featuredType = 0xFF94B54B;
        else if (isLocallyFeatured)
          featuredType = 0xFFF57F4F;

        return featuredType;
    }

    /**
     * Values under 10 keep one decimal and larger ones are rounded: 3.456 gives "3.5 mi", and 12.7
     * gives "13 mi". The branch tests the raw value, so 9.96 gives "10.0 mi". The distance must
     * not be null, since the comparison unboxes it.
     */
    private String getAndFormatDistance(Double distance) {
        String distanceString;
        if (distance < 10){
            distanceString = String.format("%.1f", distance);
        } else {
            distanceString= String.format("%.0f", distance);
        }

        distanceString = distanceString + " mi";
        return distanceString;
    }

    /**
     * Requires the view to currently hold a BitmapDrawable. Draws that bitmap into a new ARGB_8888
     * bitmap of the same size through a zero-saturation filter, sets the copy on the view, and
     * returns the same view. The source bitmap is not changed.
     */
    private ImageView convertToBitmap(ImageView view) {
        // getDrawable
        Bitmap src = ((BitmapDrawable)view.getDrawable()).getBitmap();

        int h = src.getHeight();
        int w = src.getWidth();

        Bitmap dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();

        // A saturation of 0 converts the image to grayscale
        cm.setSaturation(0);

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);

        // Drawn at the origin onto a destination of identical size, so the image is neither scaled
        // nor cropped.
        canvas.drawBitmap(src, 0, 0, paint);

        view.setImageBitmap(dest);

        return view;
    }

    /**
     * One holder per inflated row, stored as the row's tag. textColors keeps the row's default
     * text colors for restoring after greying.
     */
    private static class ViewHolder {
        public ImageView thumbnailImageView;
        public TextView titleTextView;
        public TextView authorTextView;
        public TextView saleTypeTextView;
        public TextView saleMilesTextView;
        public TextView saleAddress;
        public TextView saleMonthDayNumber;
        public TextView saleDayAndTime;
        public TextView favHeart;
        public TextView favHeartBackground;
        public ImageView favHasNotes;
        public TextView separator;
        public View viewedMarker;
        public ColorStateList textColors;
    }

}
