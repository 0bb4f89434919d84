/*
 * Gives the two-column grid built by setupGrid the width of each slot. An image takes one column
 * and an ad slot takes both, so each ad fills a full row between rows of images.
 */
package quanero.apps.weddingcardmaker.activities;

import androidx.recyclerview.widget.GridLayoutManager;

import static quanero.apps.weddingcardmaker.activities.ShapeImagesActivityDownloadMain.ITEM_TYPE_AD;
import static quanero.apps.weddingcardmaker.activities.ShapeImagesActivityDownloadMain.ITEM_TYPE_IMAGE;
import static quanero.apps.weddingcardmaker.activities.ShapeImagesActivityDownloadMain.getImageAdapter;

class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    final ShapeImagesActivityDownloadMain activity;

    GridSpanSizeLookup(ShapeImagesActivityDownloadMain activity) {
        this.activity = activity;
    }

    @Override
    public int getSpanSize(int position) {
        // Reads the view type from the activity's adapter, which prepareImageData creates before
        // setupGrid attaches this lookup.
        switch (getImageAdapter(activity).getItemViewType(position)) {
            case ITEM_TYPE_IMAGE:
                return 1;
            case ITEM_TYPE_AD:
                return 2;
            default:
                // Not reached, since ImageGridAdapter.getItemViewType returns only the two types above.
                return -1;
        }
    }
}
