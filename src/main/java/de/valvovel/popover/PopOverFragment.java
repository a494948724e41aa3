package de.valvovel.popover;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * popOver fragment is a generic dialog showing a list of images in the app.
 * The user can react via a dismiss button and up to two additional buttons.
 */
public class PopOverFragment extends DialogFragment {

    /**
     * Bundle keys for the factory arguments; onCreate reads them back under the same names.
     */
    private static final String EXTRA_IMAGE_RESOURCE_LIST = "de.valvovel.onboarding.EXTRA_IMAGE_RESOURCE_LIST";
    private static final String EXTRA_DISMISS_BUTTON_TEXT_ID = "de.valvovel.onboarding.EXTRA_DISMISS_BUTTON_TEXT_ID";
    private static final String EXTRA_ADDITIONAL_BUTTON_LABEL_ID = "de.valvovel.onboarding.EXTRA_ADDITIONAL_BUTTON_LABEL_ID";
    private static final String EXTRA_DISABLE_AUTO_SCROLL = "de.valvovel.onboarding.EXTRA_DISABLE_AUTO_SCROLL";

    /**
     * Delays are in milliseconds. This is the pause between automatic page steps.
     */
    private static final long ANIM_VIEWPAGER_DELAY = 5000;              // 5 Sekunden
    /**
     * This longer pause applies once the user lifts a finger after swiping, so the chosen page
     * stays visible before sliding resumes.
     */
    private static final long ANIM_VIEWPAGER_DELAY_USER_VIEW = 15000;   // 15 Sekunden

    private ArrayList<Integer> imageResourcesList;
    private ArrayList<Integer> additionalButtonLabelIDs;
    private int dismissButtonLabelID;

    private Context context;

    private ViewPager mViewPager;
    private PageIndicator mIndicator;
    private Runnable animateViewPager;
    private Handler handler;
    private boolean stopSliding = false;
    private boolean disableAutoScroll = false;

    /**
     * Use this factory method to create a new instance of this dialog.
     *
     * @param imageResourceID    id of configuration image
     * @param dismissButtonLabelID id of text shown in the single button.
     * @return A new instance of fragment PopOverFragment.
     */
    public static PopOverFragment newInstance(int imageResourceID, int dismissButtonLabelID) {
        PopOverFragment fragment = new PopOverFragment();
        ArrayList<Integer> list = new ArrayList<>();
        list.add(imageResourceID);
        Bundle args = new Bundle();
        args.putIntegerArrayList(EXTRA_IMAGE_RESOURCE_LIST, list);
        args.putInt(EXTRA_DISMISS_BUTTON_TEXT_ID, dismissButtonLabelID);
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Use this factory method to create a new instance of this dialog.
     *
     * @param imageResourceID      id of configuration image
     * @param dismissButtonLabelID id of text shown in the single button.
     * @param additionalButtonLabels additional button labels
     * @return A new instance of fragment PopOverFragment.
     */
    public static PopOverFragment newInstance(int imageResourceID, int dismissButtonLabelID, int[] additionalButtonLabels) {
        PopOverFragment fragment = new PopOverFragment();
        ArrayList<Integer> list = new ArrayList<>();
        list.add(imageResourceID);
        Bundle args = new Bundle();
        args.putIntegerArrayList(EXTRA_IMAGE_RESOURCE_LIST, list);
        args.putInt(EXTRA_DISMISS_BUTTON_TEXT_ID, dismissButtonLabelID);
        // A null or empty array leaves the key absent, so onCreate keeps additionalButtonLabelIDs
        // null and no extra buttons are shown.
        if (additionalButtonLabels != null && additionalButtonLabels.length > 0) {
            ArrayList<Integer> additionalButtonLabelIDs = new ArrayList<>(additionalButtonLabels.length);
            for (int labelID : additionalButtonLabels) {
                additionalButtonLabelIDs.add(labelID);
            }
            args.putIntegerArrayList(EXTRA_ADDITIONAL_BUTTON_LABEL_ID, additionalButtonLabelIDs);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of this dialog.
     *
     * @param imageResourceIDs     list of image id of config files
     * @param dismissButtonLabelID id of text shown in the single button.
     * @return A new instance of fragment PopOverFragment.
     */
    public static PopOverFragment newInstance(ArrayList<Integer> imageResourceIDs, int dismissButtonLabelID) {
        PopOverFragment fragment = new PopOverFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList(EXTRA_IMAGE_RESOURCE_LIST, imageResourceIDs);
        args.putInt(EXTRA_DISMISS_BUTTON_TEXT_ID, dismissButtonLabelID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of this dialog.
     * This method can disable the auto scroll of the view pager. The user can still
     * swipe left / right.
     *
     * @param imageResourceIDs     list of image id of config files
     * @param dismissButtonLabelID id of text shown in the single button.
     * @param disableAutoScroll    disables auto scroll of view pager
     * @return A new instance of fragment PopOverFragment.
     */
    public static PopOverFragment newInstance(ArrayList<Integer> imageResourceIDs, int dismissButtonLabelID, boolean disableAutoScroll) {
        PopOverFragment fragment = new PopOverFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList(EXTRA_IMAGE_RESOURCE_LIST, imageResourceIDs);
        args.putInt(EXTRA_DISMISS_BUTTON_TEXT_ID, dismissButtonLabelID);
        args.putBoolean(EXTRA_DISABLE_AUTO_SCROLL, disableAutoScroll);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of this dialog.
     *
     * @param imageResourceIDs       list of image id of config files
     * @param dismissButtonLabelID   id of text shown in the single button.
     * @param additionalButtonLabels additional button label IDs
     * @return A new instance of fragment PopOverFragment.
     */
    public static PopOverFragment newInstance(ArrayList<Integer> imageResourceIDs, int dismissButtonLabelID, int[] additionalButtonLabels) {
        PopOverFragment fragment = new PopOverFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList(EXTRA_IMAGE_RESOURCE_LIST, imageResourceIDs);
        args.putInt(EXTRA_DISMISS_BUTTON_TEXT_ID, dismissButtonLabelID);
        if (additionalButtonLabels != null && additionalButtonLabels.length > 0) {
            ArrayList<Integer> additionalButtonLabelIDs = new ArrayList<>(additionalButtonLabels.length);
            for (int labelID : additionalButtonLabels) {
                additionalButtonLabelIDs.add(labelID);
            }
            args.putIntegerArrayList(EXTRA_ADDITIONAL_BUTTON_LABEL_ID, additionalButtonLabelIDs);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of this dialog.
     * This method can disable the auto scroll of the view pager. The user can still
     * swipe left / right.
     *
     * @param imageResourceIDs       list of image id of config files
     * @param dismissButtonLabelID   id of text shown in the single button.
     * @param additionalButtonLabels additional button label IDs
     * @param disableAutoScroll      disables auto scroll of view pager
     * @return A new instance of fragment PopOverFragment.
     */
    public static PopOverFragment newInstance(ArrayList<Integer> imageResourceIDs, int dismissButtonLabelID, int[] additionalButtonLabels, boolean disableAutoScroll) {
        PopOverFragment fragment = new PopOverFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList(EXTRA_IMAGE_RESOURCE_LIST, imageResourceIDs);
        args.putInt(EXTRA_DISMISS_BUTTON_TEXT_ID, dismissButtonLabelID);
        args.putBoolean(EXTRA_DISABLE_AUTO_SCROLL, disableAutoScroll);
        if (additionalButtonLabels != null && additionalButtonLabels.length > 0) {
            ArrayList<Integer> additionalButtonLabelIDs = new ArrayList<>(additionalButtonLabels.length);
            for (int labelID : additionalButtonLabels) {
                additionalButtonLabelIDs.add(labelID);
            }
            args.putIntegerArrayList(EXTRA_ADDITIONAL_BUTTON_LABEL_ID, additionalButtonLabelIDs);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public PopOverFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Factories without the boolean leave auto scroll enabled through the false default below.
        if (getArguments() != null) {
            imageResourcesList = getArguments().getIntegerArrayList(EXTRA_IMAGE_RESOURCE_LIST);
            dismissButtonLabelID = getArguments().getInt(EXTRA_DISMISS_BUTTON_TEXT_ID);
            disableAutoScroll = getArguments().getBoolean(EXTRA_DISABLE_AUTO_SCROLL, false);
            if (getArguments().containsKey(EXTRA_ADDITIONAL_BUTTON_LABEL_ID)) {
                additionalButtonLabelIDs = getArguments().getIntegerArrayList(EXTRA_ADDITIONAL_BUTTON_LABEL_ID);
            }
        }
    }

    @Override
    public void onResume() {
        // The adapter and the slide task are rebuilt on every resume. The first automatic step
        // comes ANIM_VIEWPAGER_DELAY after the dialog is visible again.
        mViewPager.setAdapter(new ImageSlideAdapter(context, imageResourcesList));
        mIndicator.setViewPager(mViewPager);
        // Auto start of viewpager
        runnable(imageResourcesList.size());
        // handler stays null when auto scroll is disabled or the list is empty, because runnable()
        // then creates nothing.
        if (handler != null)
            handler.postDelayed(animateViewPager, ANIM_VIEWPAGER_DELAY);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Drops the pending step so the pager does not advance while paused; onResume schedules a
        // fresh one.
        if (handler != null)
            handler.removeCallbacks(animateViewPager);
        super.onPause();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A tap outside does not close the dialog, so it normally ends through a button and the
        // listener gets an index.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onboarding, container, false);
        mIndicator = rootView.findViewById(R.id.indicator);

        // The page indicator is made visible only when there is more than one image.
        if (imageResourcesList != null && imageResourcesList.size() > 1) {
            ((View) mIndicator).setVisibility(View.VISIBLE);
        }

        mViewPager = rootView.findViewById(R.id.view_pager);

        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keeps parent views from taking over the horizontal swipe.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (handler != null) {
                            // The first move stops auto sliding. A step already running sees
                            // stopSliding and does not reschedule, so the chain ends.
                            if (!stopSliding) {
                                stopSliding = true;
                                handler.removeCallbacks(animateViewPager);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // With no images there is nothing to slide, so auto sliding is not
                        // restarted.
                        if (imageResourcesList == null || imageResourcesList.size() == 0) {
                            break;
                        }
                        stopSliding = false;
                        // drop a still pending slide step before a new one is scheduled
                        if (handler != null)
                            handler.removeCallbacks(animateViewPager);
                        runnable(imageResourcesList.size());
                        if (handler != null)
                            handler.postDelayed(animateViewPager, ANIM_VIEWPAGER_DELAY_USER_VIEW);
                        break;
                }
                // Returning false lets the ViewPager still handle the event, so swiping keeps
                // working.
                return false;
            }
        });

        // The first label goes to add_button_1 and reports index 1. The second label goes to
        // add_button_2 and reports index 2. Labels after the second are ignored.
        Button addButton2 = rootView.findViewById(R.id.add_button_2);
        Button addButton1 = rootView.findViewById(R.id.add_button_1);
        // Both extra buttons start hidden and are shown only when a label exists for them.
        addButton1.setVisibility(View.GONE);
        addButton2.setVisibility(View.GONE);
        if (additionalButtonLabelIDs != null && additionalButtonLabelIDs.size() > 0) {
            addButton1.setVisibility(View.VISIBLE);
            addButton1.setText(additionalButtonLabelIDs.get(0));
            addButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionIndexedButtonClick(1);
                }
            });
            if (additionalButtonLabelIDs.size() > 1) {
                addButton2.setVisibility(View.VISIBLE);
                addButton2.setText(additionalButtonLabelIDs.get(1));
                addButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionIndexedButtonClick(2);
                    }
                });
            }
        }

        // The dismiss button always reports index 0 to the listener.
        Button dismissButton = rootView.findViewById(R.id.dismiss_button);
        dismissButton.setText(dismissButtonLabelID);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionIndexedButtonClick(0);
            }
        });

        return rootView;
    }

    /**
     * Stops and drops the slide task before dismissing, so no queued step runs against the pager
     * afterwards. The listener is set between onAttach and onDetach.
     */
    private void actionIndexedButtonClick(int buttonIndex) {
        if (handler != null && animateViewPager != null) {
            handler.removeCallbacks(animateViewPager);
            animateViewPager = null;
            handler = null;
        }
        mListener.onPopOverDidDismiss(buttonIndex);
        dismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // The host activity must implement PopOverDismissListener; otherwise attaching throws.
        if (activity instanceof PopOverDismissListener) {
            mListener = (PopOverDismissListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnBoardingDismissListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the activity reference so the fragment does not keep a detached activity.
        mListener = null;
    }

    private PopOverDismissListener mListener;

    /**
     * buttonIndex is 0 for dismiss, and 1 or 2 for the first or second additional button.
     */
    public interface PopOverDismissListener {
        void onPopOverDidDismiss(int buttonIndex);
    }

    /**
     * Only creates the handler and task; callers post it. For size 0, or with auto scroll
     * disabled, the fields keep their previous values. new Handler() binds to the calling thread's
     * looper.
     */
    public void runnable(final int size) {
        if (size > 0 && !disableAutoScroll) {
            handler = new Handler();
            animateViewPager = new Runnable() {
                @Override
                public void run() {
                    if (!stopSliding) {
                        // size is captured when the task is built. For 3 images the pages go
                        // 0→1→2→0. The wrap back to 0 jumps without smooth scrolling.
                        if (mViewPager.getCurrentItem() == size - 1) {
                            mViewPager.setCurrentItem(0);
                        } else {
                            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                        }
                        // The task reschedules itself every ANIM_VIEWPAGER_DELAY until stopSliding
                        // is set or its callbacks are removed.
                        handler.postDelayed(animateViewPager, ANIM_VIEWPAGER_DELAY);
                    }
                }
            };
        }
    }
}
