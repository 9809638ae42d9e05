/*
 * Feeds the list of sales shown for a map marker: updateData replaces the array and triggers a
 * redraw, and getView fills a recycled row with the sale's name, organization and an icon-font
 * glyph for its type. The glyph's color is chosen from the sale's favorite status, the current
 * sale-list filter in SettingsService, and the sale's today and tomorrow flags, in that order.
 * Child views are looked up once per inflated row and reused through a ViewHolder kept in the
 * view's tag.
 */
package net.talbeto.talbeto;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.services.SaleService;
import net.talbeto.talbeto.services.SettingsService;

public class MapMarkerListAdapter extends BaseAdapter {
    Context mContext;
    LayoutInflater mInflater;
    /**
     * Null until updateData runs; getCount then reports zero rows.
     */
    Sale[] salesArray;

    public MapMarkerListAdapter(Context context, LayoutInflater inflater) {
        mContext = context;
        mInflater = inflater;
    }

    @Override
    public int getCount() {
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder; // encapsulates references to views, so you don't call
        // findViewById() on each row.

        if (convertView == null) {
            // No convert view (a convert view is scrap), so inflate a new view
            // and set up the holder pattern
            convertView = mInflater.inflate(R.layout.map_marker_list_row, null);
            holder = new ViewHolder();

            // Cache views for row in the holder
            holder.saleIcon = (TextView) convertView
                    .findViewById(R.id.mapRowSaleIcon);
            holder.saleName = (TextView) convertView
                    .findViewById(R.id.mapRowSaleName);
            holder.saleOwner = (TextView) convertView
                    .findViewById(R.id.mapRowSaleOwner);

            // Cache the view holder for easy access later
            convertView.setTag(holder);
        } else {
            // Recycle existing view - similar to a cell in a UITableView
            holder = (ViewHolder) convertView.getTag();
        }

        // Indexes the array directly, so the position must be below getCount.
        Sale aSale = (Sale) getItem(position);

        // Font Awesome
        Typeface typeface = Typeface.createFromAsset(mContext.getResources()
                .getAssets(), "fonts/fontawesome-webfont.ttf");

        // Set title and owner and OTHER FONT ICONS!
        holder.saleName.setText(aSale.name);
        holder.saleOwner.setText(aSale.orgName);
        holder.saleIcon.setTypeface(typeface);
        String saleTypeIcon = SaleService.getInstance().getSaleTypeIconAsString(aSale.type);
        holder.saleIcon.setText(saleTypeIcon);

        // The first match wins. Any favorite status other than Unfavorited takes the accent color.
        // The today and tomorrow filters then color every row alike, so the per-sale flags matter
        // only under other filters. For example, a sale going on tomorrow is drawn in the primary
        // color under the today filter and in red under the days filter. Anything left over is
        // grey.
        if (aSale.favoriteStatus != FavoriteStatus.Unfavorited) {
            holder.saleIcon.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        } else if (SettingsService.getInstance().loadFilteredSaleListSetting() == SettingsService.FilteredSaleList.today) {
            holder.saleIcon.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        } else if (SettingsService.getInstance().loadFilteredSaleListSetting() == SettingsService.FilteredSaleList.tomorrow) {
            holder.saleIcon.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        } else if (aSale.saleGoingOnToday) {
            holder.saleIcon.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        } else if (aSale.saleGoingOnTomorrow) {
            holder.saleIcon.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        } else {
            holder.saleIcon.setTextColor(mContext.getResources().getColor(R.color.colorGrey));
        }
        return convertView;
    }

    /**
     * Passing null empties the list, because getCount treats null as zero rows.
     */
    public void updateData(Sale[] salesArray)
    {
        this.salesArray = salesArray;
        notifyDataSetChanged();

    }

    /**
     * Holds the row's three text views once they have been looked up, so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        public TextView saleName;
        public TextView saleOwner;
        public TextView saleIcon;
    }

}
