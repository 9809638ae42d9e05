/*
 * Shows one sale picture full-size in a zoomable TouchImageView, with its description and a single
 * action button. onCreateView reads everything from the fragment arguments, decides whether the
 * button means buy, bid or nothing, and stores the address it will open in buttonUrlString. When
 * Picasso delivers the bitmap, the shared Target overlays a sold, buy or bid badge chosen from the
 * same argument flags. A click logs third-party sale links through LogService and then opens the
 * stored address in a browser.
 */
package net.talbeto.talbeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.MalformedURLException;
import java.net.URL;

import net.talbeto.talbeto.services.ATGService;
import net.talbeto.talbeto.services.LogService;

public class PictureGalleryFragment extends Fragment {

    TouchImageView img;
    /**
     * Set from the arguments in onCreateView and read later by the Target when the bitmap arrives,
     * so they must be assigned before the load starts.
     */
    boolean isSold = false;

    Activity mActivity;
    int noImageResourceId;

    /**
     * Written only by SetButtonToBuy or SetButtonToAuction. It stays null when the button is
     * hidden.
     */
    String buttonUrlString;
    boolean canBuy = false;
    boolean canBid = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        noImageResourceId = GlobalApplication.getNoImageResourceId(context);

        // Stays null when the fragment is attached to a non-Activity context, and that null is
        // what TouchImageView receives.
        if (context instanceof Activity) {
            this.mActivity = (Activity)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.picture_gallery_fragment,
                container, false);

        TextView pictureInfoTextView;
        FrameLayout pictureInfoFrame = (FrameLayout) rootView.findViewById(R.id.picture_frame_layout);
        final Button btnBuy = (Button) rootView.findViewById(R.id.contactButton);

        // Arguments must be set before the view is created; missing int and boolean keys read as 0
        // and false.
        String pictureUrl = getArguments().getString("PICTURE_URL");
        String description = getArguments().getString("DESCRIPTION");
        String atgLotUrl = getArguments().getString("GLOBAL_ATG_LOT_URL");
        this.isSold = getArguments().getBoolean("IS_SOLD");
        this.canBuy = getArguments().getBoolean("CAN_BUY");
        this.canBid = getArguments().getBoolean("CAN_BID");
        final int orgId = getArguments().getInt("ORG_ID");
        final int subscriberId = getArguments().getInt("SUBSCRIBER_ID");
        final int saleId = getArguments().getInt("SALE_ID");
        final int pictureId = getArguments().getInt("SALE_PICTURE_ID");
        final String saleUrl = getArguments().getString("SALE_URL");
        boolean hasStarted = getArguments().getBoolean("HAS_STARTED");

        // Buying needs a positive org or subscriber id, the buy flag, a started sale, and an
        // unsold picture. Bidding needs a sale URL, the bid flag and an unsold picture, plus
        // either a started sale or a lot URL. For example, an unstarted sale with a lot URL still
        // shows a bid button.
        boolean buyExists = orgId > 0 || subscriberId > 0;
        boolean canBuyIsTrue = buyExists && this.canBuy && hasStarted && !this.isSold;
        boolean canBidIsTrue = this.canBid && saleUrl != null && !this.isSold && (hasStarted || !TextUtils.isEmpty(atgLotUrl));

        pictureInfoTextView = rootView.findViewById(R.id.description_text_view);
        pictureInfoTextView.setText(description);

        // Buy is tested first, so when both are possible the button offers buy.
        if (canBuyIsTrue) {
            SetButtonToBuy(btnBuy, orgId, subscriberId, saleId, pictureId, saleUrl, atgLotUrl); // When sale url exists (then on buy) else on contact
        } else if (canBidIsTrue) {
            SetButtonToAuction(btnBuy, saleUrl, atgLotUrl);
        } else {
            btnBuy.setVisibility(View.INVISIBLE);
        }

        // Only sale URLs that ATGService does not recognize are logged as third-party clicks. The
        // browser always opens buttonUrlString, not saleUrl directly.
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != saleUrl && !ATGService.isAtgUrl(saleUrl)) {
                    LogService.logThirdPartyClick(saleId, orgId, subscriberId, saleUrl);
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(buttonUrlString));
                startActivity(browserIntent);
            }
        });

        img = new TouchImageView(rootView.getContext(), mActivity);
        img.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The Target is a field rather than an inline object, so it stays referenced for as long
        // as the fragment does while the load is pending.
        Picasso.with(rootView.getContext()).load(pictureUrl)
                .placeholder(noImageResourceId)
                .into(target);

        img.setMaxZoom(10f);

        pictureInfoFrame.addView(img);

        return rootView;
    }

    /**
     * Badge priority is sold, then buy, then bid. It uses the raw argument flags, not the button
     * conditions, so a sale whose button is hidden can still get a buy or bid badge.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            // A load that finishes after the page was swiped away has no fragment to draw on.
            if (!isAdded()) return;
            if (isSold) {
                Bitmap bmSold = BitmapFactory.decodeResource(getResources(), R.drawable.sold);
                Bitmap bmNew = createSingleImageFromMultipleImages(bitmap, bmSold);
                img.setImageBitmap(bmNew);
            } else if (canBuy) {
                Bitmap bmBuy = BitmapFactory.decodeResource(getResources(), R.drawable.buy);
                Bitmap bmNew = createSingleImageFromMultipleImages(bitmap, bmBuy);
                img.setImageBitmap(bmNew);
            } else if (canBid) {
                Bitmap bmBid = BitmapFactory.decodeResource(getResources(), R.drawable.bid);
                Bitmap bmNew = createSingleImageFromMultipleImages(bitmap, bmBid);
                img.setImageBitmap(bmNew);
            } else {
                img.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Shows the placeholder in the zoom view while the image is loading.
            img.setImageDrawable(placeHolderDrawable);
        }
    };

    /**
     * Without a sale URL, the button becomes contact-to-buy, pointing at the email page with
     * whichever id is set; orgId wins when positive, and the other id is sent as the literal text
     * null. For example, orgId 5 gives orgId=5 and subscriberId=null. With a sale URL, the label
     * names the URL's formatted host, and the lot URL is opened instead whenever it is non-empty.
     */
    private void SetButtonToBuy(TextView btnBuy, int orgId, int subscriberId, int saleId, int pictureId, String saleUrl, String atgLotUrl) {
        if (saleUrl == null || saleUrl.isEmpty()) {
            btnBuy.setText(R.string.contact_to_buy);

            if (orgId > 0) {
                buttonUrlString = "https://www.listing-portal.example/companies/email.aspx?orgId=" + orgId + "&pictureId=" + pictureId + "&saleId=" + saleId + "&subscriberId=null";
            } else {
                buttonUrlString = "https://www.listing-portal.example/companies/email.aspx?orgId=null&pictureId=" + pictureId + "&saleId=" + saleId + "&subscriberId=" + subscriberId;
            }
        } else {
            try {
                URL url = new URL(saleUrl);

                btnBuy.setText(getString(R.string.buy_on, ATGService.getFormattedDomainFromHost(url.getHost())));
                buttonUrlString = TextUtils.isEmpty(atgLotUrl) ? saleUrl : atgLotUrl;
            } catch (Exception e) {
                // An unreadable sale URL is treated as none: label and target become the contact page.
                SetButtonToBuy(btnBuy, orgId, subscriberId, saleId, pictureId, null, atgLotUrl);
                e.printStackTrace();
            }
        }
    }

    /**
     * A malformed sale URL changes only the label, to the generic auction text. The address to
     * open follows the same rule either way: the lot URL if it is non-empty, otherwise the sale
     * URL.
     */
    private void SetButtonToAuction(TextView btnBid, String saleUrl, String atgLotUrl) {
        try {
            URL url = new URL(saleUrl);
            btnBid.setText(getString(R.string.bid_on, ATGService.getFormattedDomainFromHost(url.getHost())));

        } catch (MalformedURLException e) {
            btnBid.setText(R.string.go_to_auction);
            e.printStackTrace();
        }
        buttonUrlString = TextUtils.isEmpty(atgLotUrl) ? saleUrl : atgLotUrl;
    }

    /**
     * The result takes the first image's size and config. The second image is drawn at the
     * top-left without scaling, so any part of it beyond the first image's bounds is cut off.
     */
    private Bitmap createSingleImageFromMultipleImages(Bitmap firstImage, Bitmap secondImage) {
        // Draws the second image over the first
        Bitmap result = Bitmap.createBitmap(firstImage.getWidth(), firstImage.getHeight(), firstImage.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(firstImage, 0f, 0f, null);
        canvas.drawBitmap(secondImage, 0f, 0f, null);
        return result;
    }

    /**
     * Callback carrying a single boolean describing the zoom state of the picture.
     */
    public interface PictureGalleryFragmentListener {
        void pictureZoomed(boolean mIsIn);
    }
}
