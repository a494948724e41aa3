package de.valvovel.mediaplayer;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import de.valvovel.datamanager.MediaAssetList;

import java.util.ArrayList;

/**
 * Adapter class to manage the ImageViews and TextViews in a view pager of the ImageSlider
 */
public class ImageSliderAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private OnImageSliderAction onImageSliderAction;

    private ArrayList<MediaAssetList.ImageAsset> imageAssets;

    /**
     * Constructor for ImageSliderAdapter
     *
     * @param context Context used to inflate the page views
     * @param imageAssets list of image assets with image, title and copyright
     */
    public ImageSliderAdapter(Context context, ArrayList<MediaAssetList.ImageAsset> imageAssets) {
        this.context = context;
        this.imageAssets = imageAssets;
    }

    /**
     * @return Size of the image list
     */
    @Override
    public int getCount() {
        // The list is held by reference, not copied. If the caller changes it,
        // notifyDataSetChanged must be called before the pager reads the new size.
        return imageAssets.size();
    }

    /**
     * Verifies, that the currently displayed view is the same as the object associated with the view
     *
     * @param view The view object to verify, this is normally a view that appears in the viewpager
     * @param object The page object to verify. There should be corresponding view in the viewpager
     * @return true if the view and object is from the same key
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The cast only succeeds because instantiateItem returns the inflated view itself, so the
        // root of image_item must stay a LinearLayout. Page and key are then compared by identity.
        return view == ((LinearLayout) object);
    }

    /**
     * Removes the view from the view pager
     *
     * @param container The containing View from which the page will be removed.
     * @param position The position of the page to be removed
     * @param object The same object that was returned by instantiateItem(View, int)
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Receives the same view that instantiateItem returned, so the cast matches the layout
        // root.
        container.removeView((LinearLayout) object);
    }

    /**
     * Creates a new view object
     *
     * @param container The containing View in which the page will be inserted
     * @param position The position of the received view
     * @return Returns an Object representing the new page, can be only a view, but could use any kind of object
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The inflater is fetched again on every page and is only assigned here.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        MediaAssetList.ImageAsset asset = imageAssets.get(position);
        // attachToRoot is false, so inflate returns the page view rather than the container. The
        // view is attached explicitly with addView below.
        View view = layoutInflater.inflate(R.layout.image_item, container, false);

        ((ImageView) view.findViewById(R.id.image_asset)).setImageURI(Uri.fromFile(asset));
        ((TextView) view.findViewById(R.id.image_title)).setText(asset.title);
        ((TextView) view.findViewById(R.id.image_copyright)).setText(asset.copyright);

        container.addView(view);

        return view;
    }

    /**
     * Tells the listener the page that is shown. ViewPager instantiates neighbouring pages ahead,
     * so instantiateItem does not tell the current page.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if(onImageSliderAction != null) {
            onImageSliderAction.onChangeImage(position, getCount());
        }
    }

    /**
     * Set the OnImageSliderAction for this class
     *
     * @param onImageSliderAction listener notified when a page is instantiated
     */
    public void setOnImageSliderAction(OnImageSliderAction onImageSliderAction) {
        this.onImageSliderAction = onImageSliderAction;
    }

    /**
     * Interface definition for callbacks to be invoked
     * when the image in the image slider is changed.
     */
    public interface OnImageSliderAction {
        /**
         * Called when the image changes
         *
         * @param currentPage Number of the current page
         * @param totalPages Number of overall pages
         */
        void onChangeImage(int currentPage, int totalPages);
    }
}
