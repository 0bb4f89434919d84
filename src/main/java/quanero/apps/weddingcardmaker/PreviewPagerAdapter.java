/*
 * Fills pager pages with images from a list of Media items, each loaded from its getUrl() string.
 * With keepViews, pages use a zoomable TouchImageView loaded by Picasso. Otherwise a plain
 * ImageView is loaded by Glide with the expand button hidden when fixedSize is set, or by Picasso
 * with the button shown. Expand clicks go to the ExpandListener, and binding errors are printed
 * rather than rethrown.
 */
package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import quanero.apps.weddingcardmaker.media.Media;

public class PreviewPagerAdapter extends RecyclingPagerAdapter<Media> {

    //---------- Listener Vars ----------
    private ExpandListener expandListener;

    public PreviewPagerAdapter(Context context, ArrayList<Media> items, boolean loop, boolean keepViews, boolean fixedSize) {
        super(context, items, loop, keepViews, fixedSize);
    }

    @Override
    protected View createView(int viewType, ViewGroup container, int position) {
        // The layout must match bindView, which looks up preview_touch_image only when keepViews
        // is set and preview_image/expand_image otherwise.
        int layoutId = keepViews ? R.layout.item_view_pager_fragment : R.layout.item_view_pager;
        View view = LayoutInflater.from(context).inflate(layoutId, container, false);

        return view;
    }

    public void setExpandListener(ExpandListener expandListener) {
        this.expandListener = expandListener;
    }

    @Override
    protected void bindView(View convertView, int position, int viewType) {
        try {
            if (keepViews) {
                TouchImageView image = convertView.findViewById(R.id.preview_touch_image);
                image.setTag(position);

                Picasso.get().load(items.get(position).getUrl()).
                        into(image);
            } else {
                ImageView image = convertView.findViewById(R.id.preview_image);
                ImageView expandView = convertView.findViewById(R.id.expand_image);

                if (fixedSize) {
                    expandView.setVisibility(View.GONE);
                    Glide.
                            with(context).
                            load(Uri.parse(items.get(position).getUrl())).
                            into(image);
                } else {
                    expandView.setVisibility(View.VISIBLE);

                    Picasso.get().load(Uri.parse(items.get(position).getUrl())).into(image);
                }

                // The click listener is attached even when the button is hidden.
                expandView.setOnClickListener(this::onExpandClicked);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onExpandClicked(View v) {
        try {
            // With no listener set, this call throws and the catch below only prints the error.
            expandListener.onExpand();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /********************
     * Listener Classes *
     ********************/
    public interface ExpandListener {
        void onExpand();
    }
}
