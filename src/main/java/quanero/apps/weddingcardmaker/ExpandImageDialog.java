/*
 * Shows media full screen inside a dialog: either one TouchImageView loaded from imageUri, or a
 * LoopingViewPager backed by a PreviewPagerAdapter over the images list, opened at the given
 * position. While the pager is shown, each page selection updates position and resets the zoom of
 * a nearby page found by its view tag. When the fragment detaches, the last selected position goes
 * to the DismissListener one time. The close button uses the host activity's back handling when an
 * activity is attached, and calls dismiss() otherwise.
 */
package quanero.apps.weddingcardmaker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import quanero.apps.weddingcardmaker.media.Media;

/**
 * Shows either one image from a Uri or a swipeable pager of media. setSingleImage, and setData or
 * setImageUri, must be called before onCreateView builds the view, since these fields are only read there.
 */
public class ExpandImageDialog extends DialogFragment {

    /**
     * Set only in onAttach, and only for an Activity context; onDetach sets it back to null.
     */
    private Activity activity;
    /**
     * Holds the page index given to setData, then the index of each page the user selects, so
     * getPosition and the dismiss report both return the latest page.
     */
    private int position;
    private LoopingViewPager viewPager;
    private ArrayList<Media> images;
    private ExpandImageDialog.DismissListener dismissListener;
    private Uri imageUri;
    private boolean singleImage;

    public int getPosition() {
        return position;
    }

    /**
     * Only stores the list reference, so later changes the caller makes to mediaList are seen by
     * the pager adapter.
     */
    public void setData(ArrayList<Media> mediaList, int position, ExpandImageDialog.DismissListener dismissListener) {
        try {
            this.images = mediaList;
            this.position = position;
            this.dismissListener = dismissListener;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public void setSingleImage(boolean singleImage) {
        this.singleImage = singleImage;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null for a non-Activity context, which sends close clicks to dismiss().
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }

    }

    /**
     * The current page is written under the key "POSITION".
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("POSITION", this.position);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature has to run before the window gets its content, which DialogFragment
        // sets after onCreateDialog returns; doing it here removes the title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment places the returned view in the dialog
        // window.
        View rootView = inflater.inflate(R.layout.dialog_expand_image, container, false);
        try {
            TouchImageView shareImageView = rootView.findViewById(R.id.share_image_view);
            this.viewPager = rootView.findViewById(R.id.images_viewpager);
            FrameLayout viewPagerLay = rootView.findViewById(R.id.view_pager_lay);
            ProgressBar progressBar = rootView.findViewById(R.id.progressBar);

            if (!singleImage) {
                viewPagerLay.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                shareImageView.setVisibility(View.GONE);
                // this.activity is passed as the adapter's context, and it is null if the host
                // context was not an Activity.
                PreviewPagerAdapter pagerAdapter = new PreviewPagerAdapter(this.activity, this.images, true, true, false);
                this.viewPager.setAdapter(pagerAdapter);
                // Runs after setAdapter, because without an adapter there are no pages to move to.
                this.viewPager.setCurrentItem(this.position);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int position) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        try {
                            // Set before the tag lookup, so the position stays updated even if the
                            // lookup or the zoom reset throws.
                            ExpandImageDialog.this.position = position;
                            // tag of the page whose image view is reset
                            int pos = position > ExpandImageDialog.this.images.size() ? ExpandImageDialog.this.images.size() : position - 1;
                            // The tag is a boxed Integer and findViewWithTag compares with equals.
                            // With 5 images, page 3 gives tag 2, page 5 gives tag 4 and page 6
                            // gives tag 5, so the tag is one below the page until the page index
                            // goes past the list size.
                            View view = ExpandImageDialog.this.viewPager.findViewWithTag(pos);
                            if (view != null) {
                                try {
                                    TouchImageView imageView = view.findViewById(R.id.preview_touch_image);
                                    // Sets that page's image back to its unzoomed state;
                                    // invalidate then redraws it.
                                    imageView.resetZoom();
                                    imageView.invalidate();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                try {
                    progressBar.setVisibility(View.GONE);
                    viewPagerLay.setVisibility(View.GONE);
                    shareImageView.setVisibility(View.VISIBLE);
                    // Reached only when setSingleImage(true) was called; the pager layout is
                    // hidden and the progress bar is removed.
                    shareImageView.setImageURI(this.imageUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // close button
            rootView.findViewById(R.id.bt_close).setOnClickListener(v -> onCloseClicked(v));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        // The report is made after super.onDetach, using the last value of position.
        super.onDetach();
        try {
            // Called at most once: clearing the listener keeps a repeat onDetach from reporting again.
            if (dismissListener != null) {
                dismissListener.onDismiss(position);
                dismissListener = null;
            }
            // With activity cleared, later close clicks take the dismiss() branch.
            activity = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the activity's back handling when an activity is attached; after detach, or for a
     * non-Activity host, it calls dismiss() directly.
     */
    private void onCloseClicked(View view) {
        try {
            if (activity != null) {
                activity.onBackPressed();
            } else {
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Receives the page index that was current when the dialog detached.
     */
    public interface DismissListener {
        void onDismiss(int position);
    }

}
