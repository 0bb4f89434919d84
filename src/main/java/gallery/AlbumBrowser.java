/*
 * Lists the device's image folders from MediaStore and shows the images of the selected folder in
 * a two-column grid. A tapped image goes back to the calling activity as its result. The
 * constructor starts an Rx chain that queries folders on an IO thread. On the main thread, onNext
 * stores the albums, and onComplete fills the grid for the current position and then binds the
 * folder list. Tapping a folder reloads the grid and moves the highlight. The outer class and both
 * adapters share position, the albums list and the saved scroll states, and callers can read the
 * position and scroll states back to pass into a later instance.
 */
package gallery;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;

import quanero.apps.weddingcardmaker.GridLayoutManager.GridLayoutManagerWrapper;
import quanero.apps.weddingcardmaker.GridLayoutManager.LinearLayoutManagerWrapper;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.activities.InvitationEditActivity;
import quanero.apps.weddingcardmaker.custom_gallery.GalleryActivity;
import quanero.apps.weddingcardmaker.media.Media;

public class AlbumBrowser {

    // UI
    private final ConstraintLayout rootLayout;
    private final RecyclerView folderRecycler;
    private final TextView emptyText;
    private final RecyclerView imageRecycler;

    // Data
    private ArrayList<Album> albums;
    /**
     * Content URIs of the images in the folder shown in the grid, newest first; ImageAdapter is
     * given this same list, and a tap reads it by adapter position.
     */
    private ArrayList<Uri> selectedImages;

    // State
    private boolean loading;
    /**
     * Index into albums of the highlighted folder whose images fill the grid; it comes from the
     * caller, is reset to 0 when past the end, and changes on each folder tap.
     */
    private int position;
    /**
     * Index that was highlighted before the latest tap, kept so that row can be redrawn without
     * the highlight; -1 until the first tap.
     */
    private int lastPosition = -1;

    // Context
    private final GalleryActivity activity;

    /**
     * Saved scroll states, from the constructor or from saveGridState and saveFolderState,
     * reapplied whenever a list gets a fresh layout manager.
     */
    private Parcelable gridState;
    private Parcelable folderState;

    // Rx
    private final CompositeDisposable disposables = new CompositeDisposable();

    // ------------------ CONSTRUCTOR ------------------

    public AlbumBrowser(
            ConstraintLayout rootLayout,
            Parcelable gridState,
            Parcelable folderState,
            int position,
            GalleryActivity activity) {

        this.rootLayout = rootLayout;
        this.folderRecycler = rootLayout.findViewById(R.id.folders_recycler_view);
        this.emptyText = rootLayout.findViewById(R.id.textview_no_gallery_image);
        this.imageRecycler = rootLayout.findViewById(R.id.gridGallery);

        this.gridState = gridState;
        this.folderState = folderState;
        this.position = position;
        this.activity = activity;

        // Started last, because its main-thread callbacks read the views, saved states and
        // position assigned above.
        subscribeAlbums();
    }

    // ------------------ ALBUM LOADING ------------------

    private void loadSelectedFolder() {
        // findViewById gives null when the view is absent from the layout, and in that case no
        // images are loaded.
        if (folderRecycler != null) {
            // A saved position past the last album (albums removed meanwhile) falls back to the
            // first one. With no albums the null bucket leaves the grid empty and shows the empty
            // text.
            if (position >= albums.size()) {
                position = 0;
            }
            loadImages(albums.isEmpty() ? null : Album.getBucketId(albums.get(position)));
        }
    }

    /**
     * Runs on the IO thread through fetchAlbums. It reads every image row, newest first by
     * DATE_TAKEN, and makes the first row of each bucket into an album whose cover is that image,
     * so folders are ordered by their newest image. Any exception ends the scan and returns the
     * albums found so far.
     */
    private ArrayList<Album> queryAlbums() {
        ArrayList<Album> albumList = new ArrayList<>();

        try {
            // Set before querying; a folder tap reloads the grid only while this is true, and
            // nothing here sets it back to false.
            loading = true;

            Cursor cursor = rootLayout.getContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.Media.BUCKET_ID
                    },
                    null,
                    null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC "
            );

            // Bucket ids already made into albums. Example: rows in buckets 1, 2, 1 give two
            // albums, with the first and second rows as their covers.
            HashSet<String> buckets = new HashSet<>();

            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {

                    Album album = new Album();
                    cursor.moveToPosition(i);

                    int nameIdx = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    int idIdx = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);

                    String bucketName = cursor.getString(nameIdx);
                    album.setBucketName(bucketName);

                    // The _ID column, read as an int, is appended to the external images URI to
                    // give the cover's content URI.
                    int thumbId = cursor.getInt(
                            cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                    );

                    Uri thumbUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            thumbId
                    );

                    album.setCoverUri(thumbUri);
                    Album.setBucketId(album, cursor.getString(idIdx));

                    // Keep only the newest image of each bucket as its cover. Buckets are told
                    // apart by id, since two folders may share a display name.
                    if (buckets.add(Album.getBucketId(album))) {
                        albumList.add(album);
                    }
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return albumList;
    }

    /**
     * Queries one bucket's images, newest first, into a fresh selectedImages list, then rebuilds
     * the grid with a new layout manager and adapter. A null bucket id skips the query, so the
     * list stays empty and the empty text shows. Any exception is printed, and the views keep
     * whatever state they had reached.
     */
    private void loadImages(String bucketId) {
        try {
            Cursor cursor = null;

            if (bucketId != null) {
                cursor = rootLayout.getContext().getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.BUCKET_ID + "=?",
                        new String[]{bucketId},
                        MediaStore.Images.Media.DATE_TAKEN + " DESC"
                );
            }

            // A new list on each call, so an earlier adapter keeps the old list it was given.
            selectedImages = new ArrayList<>();

            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    Uri fullUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            id
                    );

                    Media media = new Media();
                    media.setUri(fullUri.toString());
                    media.setId(id);

                    // Each entry is the image's content URI under the external images collection.
                    selectedImages.add(
                            ContentUris.withAppendedId(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    cursor.getInt(
                                            cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                                    )
                            )
                    );
                }
                cursor.close();
            }

            // Shown by default; switched back below when the folder has no images.
            emptyText.setVisibility(View.GONE);
            imageRecycler.setVisibility(View.VISIBLE);

            // Two columns; the cell size itself comes from ImageAdapter, based on the screen size.
            GridLayoutManagerWrapper layoutManager =
                    new GridLayoutManagerWrapper(activity, 2);

            imageRecycler.setLayoutManager(layoutManager);

            // gridState changes only in saveGridState, so every reload, including one after a
            // folder tap, reapplies the last saved scroll state to the new layout manager.
            if (gridState != null) {
                imageRecycler.getLayoutManager().onRestoreInstanceState(gridState);
            }

            ImageAdapter adapter =
                    new ImageAdapter(rootLayout.getContext(), selectedImages);

            imageRecycler.setLayoutAnimation(
                    AnimationUtils.loadLayoutAnimation(
                            rootLayout.getContext(),
                            R.anim.learn_layout_animation_fall_down
                    )
            );

            imageRecycler.setAdapter(adapter);
            // Turning off change animations stops the cross-fade when an item is rebound through
            // notifyItemChanged.
            if (imageRecycler.getItemAnimator() != null) {
                ((SimpleItemAnimator) imageRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
            }

            // An empty folder, or a null bucket id, hides the grid while keeping its space
            // (INVISIBLE) and shows the empty text.
            if (selectedImages == null || selectedImages.size() <= 0) {
                emptyText.setVisibility(View.VISIBLE);
                imageRecycler.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------ RX LOGIC ------------------

    private ArrayList<Album> fetchAlbums(String ignored) {
        // Mapping function for the single emitted string, which it ignores; returns the
        // queryAlbums list, or the empty list assigned first if that call throws.
        ArrayList<Album> result = null;
        try {
            result = new ArrayList<>();
            result = queryAlbums();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Emits one empty string and then completes, so the chain runs fetchAlbums exactly once.
     */
    private static Observable<String> startWithEmpty() {
        return Observable.just("");
    }

    private void subscribeAlbums() {
        try {
            // Query albums in the background and bind the folder list on the main thread
            disposables.add(
                    startWithEmpty()
                            .map(this::fetchAlbums)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableObserver<ArrayList<Album>>() {

                                @Override
                                protected void onStart() {
                                    super.onStart();
                                }

                                @Override
                                public void onNext(ArrayList<Album> albums) {
                                    // The received list is copied into a fresh list held by the
                                    // field, which the folder adapter later shares by reference.
                                    AlbumBrowser.this.albums = new ArrayList<>();
                                    AlbumBrowser.this.albums.addAll(albums);
                                }

                                @Override
                                public void onComplete() {
                                    try {
                                        // Completion follows onNext, so albums is set by now. The grid
                                        // is filled before the folder list is bound.
                                        loadSelectedFolder();

                                        // The adapter holds this same albums list, so a row's
                                        // adapter position picks the same album here and in the
                                        // click handler.
                                        AlbumAdapter adapter =
                                                new AlbumAdapter(
                                                        rootLayout.getContext(),
                                                        AlbumBrowser.this.albums
                                                );

                                        LinearLayoutManagerWrapper layoutManager =
                                                new LinearLayoutManagerWrapper(
                                                        rootLayout.getContext(),
                                                        RecyclerView.VERTICAL,
                                                        false
                                                );

                                        // The new layout manager receives the saved folder scroll
                                        // state before the adapter is attached.
                                        folderRecycler.setLayoutManager(layoutManager);

                                        if (folderState != null) {
                                            folderRecycler.getLayoutManager()
                                                    .onRestoreInstanceState(folderState);
                                        }

                                        folderRecycler.setLayoutAnimation(
                                                AnimationUtils.loadLayoutAnimation(
                                                        rootLayout.getContext(),
                                                        R.anim.learn_layout_animation_fall_down1
                                                )
                                        );

                                        folderRecycler.setAdapter(adapter);
                                        if (folderRecycler.getItemAnimator() != null) {
                                            ((SimpleItemAnimator) folderRecycler.getItemAnimator())
                                                    .setSupportsChangeAnimations(false);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                }
                            })
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------ GETTERS / STATE ------------------

    public int getPosition() {
        // AlbumAdapter reads this to choose the highlighted row, and callers can read it to keep
        // the selection.
        return position;
    }

    /**
     * Stores and returns the folder list's current scroll state; it calls the layout manager
     * directly, so it expects onComplete to have bound the folder list.
     */
    public Parcelable saveFolderState() {
        folderState = folderRecycler.getLayoutManager().onSaveInstanceState();
        return folderState;
    }

    /**
     * Stores and returns the grid's scroll state; it expects loadImages to have set a layout
     * manager already.
     */
    public Parcelable saveGridState() {
        gridState = imageRecycler.getLayoutManager().onSaveInstanceState();
        return gridState;
    }

    // ------------------ ADAPTERS ------------------

    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageHolder> {

        private final Context context;
        private ArrayList<Uri> images;
        private final int thumbWidth;
        private final int thumbHeight;

        public ImageAdapter(Context context, ArrayList<Uri> images) {
            this.context = context;
            this.images = new ArrayList<>();
            // Keeps the list passed in, which is the outer selectedImages.
            this.images = images;
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // Cell size from the screen. Example: 1080 x 2340 pixels gives 1080 / 2.8 = 385 after
            // truncation by 2340 / 5 = 468 pixels.
            thumbWidth = (int) ((double) width / 2.8);
            thumbHeight = height / 5;
        }

        /**
         * Returns the tapped image's content URI as the img_uri string extra with RESULT_OK and
         * closes the gallery; the intent names the edit activity class as its component.
         */
        private void onImageClicked(ImageHolder holder, View v) {
            Uri uri = selectedImages.get(holder.getAdapterPosition());
            Intent intent = new Intent(context.getApplicationContext(), InvitationEditActivity.class);
            intent.putExtra("img_uri", uri.toString());
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }

        @Override
        public void onBindViewHolder(ImageHolder holder, int position) {
            try {
                // Loads the URI at the holder's current adapter position, with the memory cache in
                // use, a loading placeholder and a zoom-in transition.
                Glide.with(this.context)
                        .load(this.images.get(holder.getAdapterPosition()))
                        .apply(RequestOptions.skipMemoryCacheOf(false).placeholder(R.drawable.loadingsquare))
                        .transition(GenericTransitionOptions.with(R.anim.zoomin_recycle))
                        .into(holder.getImageView());
                // The listener is set again on every bind and reads the position at tap time, so a
                // recycled holder opens the image it currently shows.
                holder.getCardView().setOnClickListener(v -> {
                    onImageClicked(holder, v);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.grid_collage_row_multiphoto_item, parent, false);
            return new ImageHolder(v);
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        private class ImageHolder extends RecyclerView.ViewHolder {
            private final ImageView imageView;
            private final CardView cardView;

            public ImageHolder(View item) {
                super(item);
                imageView = item.findViewById(R.id.imageView1);
                cardView = item.findViewById(R.id.grid_relative);
                // Every cell gets the fixed size computed in the adapter constructor.
                item.setLayoutParams(new RelativeLayout.LayoutParams(thumbWidth, thumbHeight));
            }

            public CardView getCardView() {
                return cardView;
            }

            public ImageView getImageView() {
                return imageView;
            }
        }
    }

    /**
     * Binds each album's cover and name into the folder list and highlights the row at the outer
     * position.
     */
    private class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumHolder> {

        Context context;
        ArrayList<Album> albums;

        public AlbumAdapter(Context context, ArrayList<Album> albums) {
            this.context = context;
            LayoutInflater.from(context);
            this.albums = new ArrayList<>();
            // Keeps the list passed in, which is the outer albums list.
            this.albums = albums;
        }

        /**
         * Reloads the grid for the tapped folder while loading is set, then moves the selection.
         * Example: with folder 2 selected, tapping folder 5 sets lastPosition to 2 and position to
         * 5, and both rows are rebound, so row 5 gets the selected background and row 2 the
         * unselected one.
         */
        private void onAlbumClicked(AlbumHolder holder, View v) {
            try {
                if (loading) {
                    loadImages(Album.getBucketId(AlbumBrowser.this.albums.get(holder.getAdapterPosition())));
                }

                lastPosition = position;
                position = holder.getAdapterPosition();

                // Redraw the newly selected and the previously selected folder
                notifyItemChanged(position);
                notifyItemChanged(lastPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBindViewHolder(AlbumHolder holder, int position) {
            try {
                // Cover and name come from the album at the holder's adapter position.
                Glide.with(context)
                        .load(Album.getCoverUri(albums.get(holder.getAdapterPosition())))
                        .into(holder.getImageView());

                holder.getNameView().setText(Album.getBucketName(albums.get(holder.getAdapterPosition())));

                holder.getFolderBack().setOnClickListener(v -> {
                    onAlbumClicked(holder, v);
                });

                // The position parameter hides the outer field, so the selection test reads the
                // field through getPosition.
                if (AlbumBrowser.this.getPosition() == position) {
                    holder.getFolderBack().setBackgroundResource(R.drawable.selected_folder_background);
                    holder.getImageBackLayout().setBackgroundResource(R.drawable.white_background);
                    holder.getNameView().setTextColor(Color.BLACK);
                } else {
                    // The two branches differ only in the folder background; the text colour and
                    // image frame are the same in both.
                    holder.getFolderBack().setBackgroundResource(R.drawable.unselected_folder_background);
                    holder.getNameView().setTextColor(Color.BLACK);
                    holder.getImageBackLayout().setBackgroundResource(R.drawable.white_background);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.grid_collage_row_album_item, parent, false);
            return new AlbumHolder(v);
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }

        private class AlbumHolder extends RecyclerView.ViewHolder {
            private final ImageView imageView;
            private final TextView nameView;
            private final LinearLayout folderBack;
            private final LinearLayout imageBackLayout;

            public AlbumHolder(View item) {
                super(item);
                imageView = item.findViewById(R.id.imageView1);
                nameView = item.findViewById(R.id.albumName);
                folderBack = item.findViewById(R.id.folder_back);
                imageBackLayout = item.findViewById(R.id.image_back_lay);
            }

            public LinearLayout getFolderBack() {
                return folderBack;
            }

            public ImageView getImageView() {
                return imageView;
            }

            public LinearLayout getImageBackLayout() {
                return imageBackLayout;
            }

            public TextView getNameView() {
                return nameView;
            }
        }
    }

    public void onStop() {
    }

    // ------------------ MODEL ------------------

    private static class Album {

        /**
         * Bucket id, used as the dedupe key in queryAlbums and as the selection argument in
         * loadImages.
         */
        private String bucketId;
        private String bucketName;
        /**
         * Content URI of the newest image in the bucket, shown as the folder's cover.
         */
        private Uri coverUri;

        public void setBucketName(String bucketName) {
            this.bucketName = bucketName;
        }

        public void setCoverUri(Uri coverUri) {
            this.coverUri = coverUri;
        }

        static String getBucketId(Album a) {
            return a.bucketId;
        }

        static String getBucketName(Album a) {
            return a.bucketName;
        }

        static Uri getCoverUri(Album a) {
            return a.coverUri;
        }

        static void setBucketId(Album a, String id) {
            a.bucketId = id;
        }
    }
}
