/*
 * Shows one sale's pictures as swipeable pages, starting at the index passed in the intent, with a
 * position count in the title and an optional timed slideshow. The sale is looked up by id through
 * SaleService, and an empty marker object makes the screen go back before any views are set up.
 * The adapter builds one fragment per entry in the sale's picture array. mPictureIndex is the
 * shared position that the page listener, the slideshow runnable and the share text read or move.
 * Zooming in a fragment turns paging off through the listener callback, and pausing stops the
 * slideshow and resets the play item.
 */
package net.talbeto.talbeto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Date;

import net.talbeto.talbeto.CustomViewPager;
import net.talbeto.talbeto.GlobalApplication;
import net.talbeto.talbeto.PictureGalleryFragment;
import net.talbeto.talbeto.R;
import net.talbeto.talbeto.entities.Sale;
import net.talbeto.talbeto.services.SaleService;

public class PictureGalleryActivity extends AppCompatActivity implements PictureGalleryFragment.PictureGalleryFragmentListener {

    /**
     * Custom pager whose swiping can be switched off while a picture is zoomed.
     */
    private CustomViewPager mPager;

    private PagerAdapter mPagerAdapter;

    /**
     * Current page, kept in step with the pager by the page listener and by the slideshow
     * runnable.
     */
    private int mPictureIndex;

    private Sale mSale;

    private ShareActionProvider mShareActionProvider;

    /**
     * The Play/Pause menu item; menuPlayClick uses its title as the slideshow state.
     */
    private MenuItem mPlayButton;

    /**
     * Created with the activity, so slideshow steps run on the main thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views created
        // afterwards.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_gallery);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        if (intent != null) {

            Bundle extras = intent.getExtras();

            // A missing int key reads as 0, so a missing PICTURE_INDEX opens the first picture.
            int saleId = extras.getInt("SALE_ID");

            mSale = SaleService.getInstance().getSaleBySaleId(saleId);

            mPictureIndex = extras.getInt("PICTURE_INDEX");
        }

        if (mSale.isEmptyObject)
        {
            onBackPressed();
            return;
        }

        mPager = (CustomViewPager)findViewById(R.id.picture_gallery_pager);

        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

        mPager.setAdapter(mPagerAdapter);

        // Set after the adapter so the index has pages to land on. The listener is added only
        // below and does not see this change, so setMenuTitle is called by hand.
        mPager.setCurrentItem(mPictureIndex);

        setMenuTitle();

        mPager
                .addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        mPictureIndex = position;

                        setMenuTitle();
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                                               int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
    }

    protected void onPause() {
        super.onPause();

        if (mPlayButton != null) {
            // Reset to Play so the next tap restarts the slideshow, matching the callback removed
            // below.
            mPlayButton.setTitle("Play");
            mPlayButton.setIcon(R.drawable.play_button);
        }

        handler.removeCallbacks(runnableCode);
    }

    private void setMenuTitle()
    {
        // For example, index 2 of 5 pictures shows 3 of 5.
        getSupportActionBar().setTitle(String.valueOf(mPictureIndex + 1) + " of " + String.valueOf(mSale.salePictures.length));
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter may destroy and recreate pages, so everything a page needs
            // goes into its arguments bundle.
            Fragment fragment = new PictureGalleryFragment();
            Bundle bundle = new Bundle();
            bundle.putString("PICTURE_URL", mSale.salePictures[position].url);
            bundle.putString("DESCRIPTION", mSale.salePictures[position].description);

            bundle.putBoolean("IS_SOLD", mSale.salePictures[position].sold);
            // CAN_BUY and CAN_BID each depend on one exact type value; any other type leaves both
            // false and skips the extra ids below.
            bundle.putBoolean("CAN_BUY", mSale.type == 16384);
            bundle.putBoolean("CAN_BID", mSale.type == 64);

            // Computed each time a page is created, so the flag reflects the clock at that moment.
            bundle.putBoolean("HAS_STARTED", getSaleHasStarted());

            bundle.putString("SALE_URL", mSale.auctionUrl);
            bundle.putString("GLOBAL_ATG_LOT_URL", mSale.salePictures[position].globalAtgLotUrl);

            if (mSale.type == 16384 || mSale.type == 64) {
                setOnlineEstateSaleButtonData(bundle, position);
            }

            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // Zero pages when the sale or its picture array is missing.
            return mSale != null && mSale.salePictures != null ?
                    mSale.salePictures.length : 0;
        }
    }

    @Override
    public void pictureZoomed(boolean zoomed) {

        if (zoomed) mPager.setPagingEnabled(false);
        else mPager.setPagingEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // No menu is made for an empty sale, so mPlayButton stays null and onPause skips its
        // reset.
        if (mSale.isEmptyObject)
        {
            return false;
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.play_share_menu, menu);

        mPlayButton = menu.findItem(R.id.menu_play);

        return true;
    }

    private boolean getSaleHasStarted()
    {
        // Only the first date entry is used; a start equal to the current time counts as not
        // started.
        Date startDate = mSale.dates[0].startDate;
        Date currNow = new Date();

        return startDate.before(currNow);
    }

    private void setOnlineEstateSaleButtonData(Bundle bundle, int pictureIndex) {
        bundle.putInt("ORG_ID", mSale.orgId);
        bundle.putInt("SUBSCRIBER_ID", mSale.subscriberId);
        bundle.putInt("SALE_ID", mSale.id);
        bundle.putInt("SALE_PICTURE_ID", mSale.salePictures[pictureIndex].id);
    }

    private void menuPlayClick() {
        // The title text is the state: Play means the slideshow is stopped.
        if (mPlayButton.getTitle().equals("Play")) {
            mPlayButton.setTitle("Pause");
            mPlayButton.setIcon(R.drawable.pause_button);

            // Removing first keeps only one pending callback, so repeated taps cannot stack up
            // slideshows. Posting runs the first step at once, which advances one picture
            // immediately.
            handler.removeCallbacks(runnableCode);
            handler.post(runnableCode);

            GlobalApplication.getInstance().logClick("Slideshow_Play_Button");
        } else {
            mPlayButton.setTitle("Play");
            mPlayButton.setIcon(R.drawable.play_button);
            handler.removeCallbacks(runnableCode);
        }
    }

    // Slideshow step: advances to the next picture, wrapping around, every 4 seconds
    private Runnable runnableCode = new Runnable() {
        // Wraps after the last picture: with 3 pictures, index 2 goes to 0. setCurrentItem fires
        // the page listener, which updates the title.
        @Override
        public void run() {
            mPictureIndex++;

            if (mPictureIndex > mSale.salePictures.length - 1)
                mPictureIndex = 0;

            mPager.setCurrentItem(mPictureIndex);

            // Reposts itself, so the loop runs until menuPlayClick or onPause removes it.
            handler.postDelayed(runnableCode, 4000);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_play:
                menuPlayClick();
                return true;
            case R.id.menu_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TITLE, "Check out this item on Marketplace");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Item on Marketplace");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getTextToShare());

                startActivity(Intent.createChooser(shareIntent, "Share using"));

                // Breaks instead of returning true, so the share case also reaches the superclass
                // call.
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private String getTextToShare()
    {
        String url = "";

        if (mSale != null)
        {
            // Built from the sale's location, its id and the current picture's id; any spaces,
            // such as those in a city name, then become hyphens.
            url = "https://www.marketplace.example/" + mSale.stateCode + "/" + mSale.cityName + "/" + mSale.postalCodeNumber + "/" + mSale.id + "/" + mSale.salePictures[mPictureIndex].id;
            url = url.replace(" ", "-");
        }

        return url;
    }
}
