package quanero.apps.weddingcardmaker.activities;

import androidx.recyclerview.widget.GridLayoutManager;

import static quanero.apps.weddingcardmaker.activities.ShapeImagesActivityDownloadMain.ITEM_TYPE_AD;
import static quanero.apps.weddingcardmaker.activities.ShapeImagesActivityDownloadMain.ITEM_TYPE_IMAGE;
import static quanero.apps.weddingcardmaker.activities.ShapeImagesActivityDownloadMain.getImageAdapter;

/**
 * Two-span grid: images take one column and ad slots take the full row.
 */
class GridSpanSizeLookup extends GridLayoutManager.c_2 {
    final ShapeImagesActivityDownloadMain activity;

    GridSpanSizeLookup(ShapeImagesActivityDownloadMain activity) {
        this.activity = activity;
    }

    @Override
    public int f(int position) {
        switch (getImageAdapter(activity).f(position)) {
            case ITEM_TYPE_IMAGE:
                return 1;
            case ITEM_TYPE_AD:
                return 2;
            default:
                // Not reached, since ImageGridAdapter.f returns only the two types above.
                return -1;
        }
    }
}
