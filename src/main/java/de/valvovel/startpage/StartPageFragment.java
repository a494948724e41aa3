/*
 * Shows a start page built from a StartPageAssetList whose file path arrives as a fragment
 * argument. An image switcher cycles through the slider images every four seconds while the
 * fragment is started, and an optional animated image slides from a start to an end position once
 * the first layout is measured. The slider position survives recreation through the saved instance
 * state. Tapping the animated image toggles its audio, and the player is released on completion,
 * on a second tap or when the fragment is destroyed. The animation's start and end set and clear a
 * flag that holds queued runnables until the animation finishes.
 */
package de.valvovel.startpage;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import de.valvovel.datamanager.AssetList;
import de.valvovel.datamanager.StartPageAssetList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StartPageFragment extends Fragment implements MediaPlayer.OnCompletionListener {

    private static final String TAG = StartPageFragment.class.getCanonicalName();

    /**
     * Holds the asset list's absolute path, and onCreate rebuilds the list from that path instead
     * of the bundle carrying the list object.
     */
    private static final String EXTRA_IMAGE_SLIDER_ASSETS = "de.valvovel.startpage.EXTRA_IMAGE_SLIDER_ASSETS";
    private static final String EXTRA_CURRENT_IMAGE_INDEX = "de.valvovel.startpage.EXTRA_CURRENT_IMAGE_INDEX";
    /**
     * This is in milliseconds, as postDelayed expects, and is used both for the first switch and
     * for every later one.
     */
    private static final int SWITCH_INTERVAL = 4000; // 4 seconds

    /**
     * The runnable reposts itself on this handler, and onStop removes it so the loop halts while
     * the fragment is stopped.
     */
    Runnable mAutoscrollRunnable;
    Handler mAutoscrollHandler;

    private StartPageAssetList imageSliderAssets = null;
    /**
     * Index of the slider image on screen. It is restored in onCreate, saved in
     * onSaveInstanceState and wraps to 0 after the last image.
     */
    private int mCurrentImageIndex = 0;

    /**
     * Non-null only while audio is loaded or playing; the tap handler uses its null state to
     * choose between starting and stopping.
     */
    private MediaPlayer mMediaPlayer;

    private ImageSwitcher imageSwitcher;
    private ImageView animatedImageView;
    private View rootView;

    /**
     * Set between the animator's start and end callbacks; while true, enqueueOrRun parks runnables
     * in the queue below.
     */
    private boolean mIsRunningAnimation = false;
    private List<Runnable> mOnAnimationFinishedQueue = new ArrayList<>();

    /**
     * The AssetList must be non-null, since its absolute path is read at once.
     */
    public static StartPageFragment newInstance(AssetList imageSliderAssets) {
        StartPageFragment fragment = new StartPageFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_IMAGE_SLIDER_ASSETS, imageSliderAssets.getAbsolutePath());
        fragment.setArguments(args);
        return fragment;
    }

    public StartPageFragment() {
        // A Handler built without arguments posts to the looper of the thread that constructs the
        // fragment.
        mAutoscrollHandler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the list file is missing, the exception leaves imageSliderAssets null and also skips
        // restoring the index, so onCreateView and setupAutoscroll treat the page as empty.
        try {
            if (getArguments() != null) {
                    imageSliderAssets = new StartPageAssetList(getArguments().getString(EXTRA_IMAGE_SLIDER_ASSETS));
            }
            if((savedInstanceState != null) && (savedInstanceState.containsKey(EXTRA_CURRENT_IMAGE_INDEX))) {
                mCurrentImageIndex = savedInstanceState.getInt(EXTRA_CURRENT_IMAGE_INDEX);
            }
        }
        catch (FileNotFoundException e){
            Log.e(TAG, "StartPageAssetList not found");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_CURRENT_IMAGE_INDEX, mCurrentImageIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_start_page, container, false);
        // Without its list the page stays empty.
        if (imageSliderAssets == null)
            return rootView;

        //image animation
        animatedImageView = rootView.findViewById(R.id.image_emma);

        // Only a list with an animated image shows it; otherwise the view is GONE and the pre-draw
        // listener starts no animation.
        if(imageSliderAssets.animatedImageAsset != null) {
            animatedImageView.setVisibility(View.VISIBLE);
            animatedImageView.setImageBitmap(BitmapFactory.decodeFile(imageSliderAssets.animatedImageAsset.getAbsolutePath()));
            animatedImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAnimatedImageClicked();
                }
            });
        } else {
            animatedImageView.setVisibility(View.GONE);
        }

        //image slider
        imageSwitcher = rootView.findViewById(R.id.image_switcher);
        // A turned page keeps the image that onCreate restored.
        setImageSwitcherImage(mCurrentImageIndex);

        // Set in/out flipping animations
        imageSwitcher.setInAnimation(getActivity(), R.anim.slide_in_right);
        imageSwitcher.setOutAnimation(getActivity(), R.anim.slide_out_left);

        // A pre-draw listener fires after layout, so makeAnimation can read real widths and
        // heights. Removing it first keeps the animation from restarting on later frames, and
        // returning true lets this first frame draw.
        final ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    rootView.getViewTreeObserver().removeOnPreDrawListener(this);

                    // Animate the image to its place
                    if (imageSliderAssets.animatedImageAsset != null) {
                        makeAnimation();
                    }

                    return true;
                }
            });
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start builds a fresh runnable and waits a full interval before the first switch.
        setupAutoscroll();
    }

    @Override
    public void onStop() {
        // Dropping the pending post ends the self-reposting loop.
        mAutoscrollHandler.removeCallbacks(mAutoscrollRunnable);
        super.onStop();
    }

    private void setImageSwitcherImage(int index) {
        // An index outside the list, such as 3 for a list of 3 images, or any index for an empty
        // list, is logged and the current image stays.
        if((index < 0) || (index >= imageSliderAssets.imageSliderAssets.size())) {
            Log.e(TAG, String.format(
                    "setImageSwitcherImage() got index '%d' out of bounds [0, %d)",
                    index, imageSliderAssets.imageSliderAssets.size()));
            return;
        }

        StartPageAssetList.ImageSliderAsset imageAsset = imageSliderAssets.imageSliderAssets.get(index);
        // A missing image file is logged and skipped rather than shown as a blank slide.
        if ((imageAsset == null) || (!imageAsset.exists())) {
            Log.e(TAG, String.format(
                    "setImageSwitcherImage() could not find image %d on path '%s'",
                    index,
                    (imageAsset == null) ? "null" : imageAsset.getPath() ));
            return;
        }

        Drawable drawable = Drawable.createFromPath(imageAsset.getAbsolutePath());
        imageSwitcher.setImageDrawable(drawable);
    }

    private void setupAutoscroll() {
        // With zero or one slider image there is nothing to cycle, so no runnable is created or
        // posted.
        if ((imageSliderAssets == null) || (imageSliderAssets.imageSliderAssets == null) || (imageSliderAssets.imageSliderAssets.size() <= 1)) {
            return;
        }

        mAutoscrollRunnable = new Runnable() {
                @Override
                public void run() {

                    // the fragment may no longer be attached to an activity
                    if(getActivity() != null) {
                        // The switch changes views, so it is routed through the activity's UI
                        // thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setNextImage();
                            }
                        });

                        // Reposting after each switch gives one switch per interval. Once the
                        // fragment is detached nothing is reposted and the loop ends.
                        mAutoscrollHandler.postDelayed(mAutoscrollRunnable, SWITCH_INTERVAL);
                    }
                }
            };

            mAutoscrollHandler.postDelayed(mAutoscrollRunnable, SWITCH_INTERVAL);
        }

    private void setNextImage(){
        // Advances cyclically, so with 3 images the index goes 0, 1, 2, 0.
        mCurrentImageIndex++;
        if(mCurrentImageIndex >= imageSliderAssets.imageSliderAssets.size()){
            mCurrentImageIndex = 0;
        }
        setImageSwitcherImage(mCurrentImageIndex);
    }

    private void makeAnimation(){
        // These are laid-out sizes in pixels, and every translation below is an offset from the
        // image's layout position.
        int animImageWidth = this.animatedImageView.getWidth();
        int animImageHeight = this.animatedImageView.getHeight();
        int screenWidth = this.rootView.getWidth();
        int screenHeight = this.rootView.getHeight();

        // calculate starting point
        float startTranslationX = getStartTranslationX(animImageWidth, screenWidth);
        float startTranslationY = getStartTranslationY(animImageHeight, screenHeight);
        // calculate ending point
        float endTranslationX = getEndTranslationX(animImageWidth, screenWidth);
        float endTranslationY = getEndTranslationY(animImageHeight, screenHeight);

        // instantly move the image to the start translation
        this.animatedImageView.setTranslationX(startTranslationX);
        // The start point is applied before the animator runs, so during the start delay the image
        // already sits there rather than at its layout position.
        this.animatedImageView.setTranslationY(startTranslationY);

        // Rotation and scale come from the asset and stay fixed while the image moves.
        this.animatedImageView.setRotation(imageSliderAssets.animatedImageAsset.rotation);

        this.animatedImageView.setScaleX(imageSliderAssets.animatedImageAsset.scale);
        this.animatedImageView.setScaleY(imageSliderAssets.animatedImageAsset.scale);

        // Animations
        ObjectAnimator animTransX = ObjectAnimator.ofFloat(animatedImageView, "translationX", startTranslationX, endTranslationX);
        // Both axes share one duration, delay and interpolator, so they progress by the same
        // fraction and the image travels in a straight line.
        ObjectAnimator animTransY = ObjectAnimator.ofFloat(animatedImageView, "translationY", startTranslationY, endTranslationY);

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(animTransX, animTransY);
        // AnimatorSet takes both delay and duration in milliseconds.
        animatorSet.setStartDelay(imageSliderAssets.animatedImageAsset.delay);
        animatorSet.setDuration(imageSliderAssets.animatedImageAsset.duration);
        animatorSet.setInterpolator(new DecelerateInterpolator()); // start fast, end slow

        // Only start and end are forwarded, to set and clear mIsRunningAnimation and to flush the
        // queued runnables.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                StartPageFragment.this.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                StartPageFragment.this.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });


        animatorSet.start();
    }


    void onAnimatedImageClicked() {
        // The first tap creates, prepares and starts a player; a tap while one exists stops and
        // releases it, so taps toggle playback.
        if(mMediaPlayer == null) {
            // Without an audio asset, taps do nothing.
            if(imageSliderAssets.animatedImageAsset.audioAsset == null)
                return;

            mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setDataSource(imageSliderAssets.animatedImageAsset.audioAsset.getAbsolutePath());
                mMediaPlayer.prepare();
            } catch (IOException e) {
                Log.e(TAG, "Could not start playback of audio for animated image as asset file was not found", e);
                mMediaPlayer.release();
                mMediaPlayer = null;
                return;
            }

            // On completion the player is released, so the next tap plays the audio from the
            // beginning.
            mMediaPlayer.setOnCompletionListener(this);

            if(mMediaPlayer != null) {
                mMediaPlayer.start();
            } else {
                Log.e(TAG, "Error creating media player");
            }
        } else {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Audio started by a tap ends when the page goes.
        if (mMediaPlayer != null) {
            // Releasing frees the native player even if audio is still playing.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Releasing and nulling puts the tap handler back in its start state.
        if(mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * The runnable runs now, or waits for onAnimationEnd if an animation is in progress.
     */
    private void enqueueOrRun(Runnable runnable) {
        if(mIsRunningAnimation) {
            mOnAnimationFinishedQueue.add(runnable);
        } else {
            runnable.run();
        }
    }

    public void onAnimationStart() {
        mIsRunningAnimation = true;
    }

    public void onAnimationEnd() {
        mIsRunningAnimation = false;

        // Queued runnables run in the order they were added. The list is cleared only after the
        // loop, because clearing it while iterating would break the iteration.
        for(Runnable runnable : mOnAnimationFinishedQueue) {
            runnable.run();
        }
        mOnAnimationFinishedQueue.clear();
    }

    /**
     * Each coordinate mixes image size and screen size: an image factor of -1 and a screen factor
     * of 0.5, with a 200 px image on a 1080 px screen, give -200 + 540 = 340 px.
     */
    public float getStartTranslationX(int animImageWidth, int screenWidth) {
        return imageSliderAssets.animatedImageAsset.start_x.image * animImageWidth + imageSliderAssets.animatedImageAsset.start_x.screen * screenWidth;
    }
    public float getStartTranslationY(int animImageHeight, int screenHeight) {
        return imageSliderAssets.animatedImageAsset.start_y.image * animImageHeight + imageSliderAssets.animatedImageAsset.start_y.screen * screenHeight;
    }
    public float getEndTranslationX(int animImageWidth, int screenWidth) {
        return imageSliderAssets.animatedImageAsset.end_x.image * animImageWidth + imageSliderAssets.animatedImageAsset.end_x.screen * screenWidth;
    }
    public float getEndTranslationY(int animImageHeight, int screenHeight) {
        return imageSliderAssets.animatedImageAsset.end_y.image * animImageHeight + imageSliderAssets.animatedImageAsset.end_y.screen * screenHeight;
    }

}
