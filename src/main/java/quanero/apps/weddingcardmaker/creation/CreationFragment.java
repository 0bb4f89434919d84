/*
 * Shows the app's saved card images from MediaStore in a two-column grid, where a tap opens an
 * image for sharing and a long press starts selecting several images for deletion. onCreateView
 * either restores mediaList and selectedMedia from MediaRepository or calls loadMediaAsync, which
 * queries MediaStore on an io thread and attaches ImageAdapter on the main thread. ImageAdapter,
 * the delete dialog handlers and onActivityResult all share mediaList, selectedMedia and the
 * deleteMode flag, and each change of selection state is reported through SelectionListener. setup
 * must run before onCreateView, and deletions that need the user's consent are completed in
 * onActivityResult.
 */
package quanero.apps.weddingcardmaker.creation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import quanero.apps.weddingcardmaker.GridLayoutManager.GridLayoutManagerWrapper;
import quanero.apps.weddingcardmaker.MediaFileUtils;
import quanero.apps.weddingcardmaker.MediaRepository;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.SingleFileScanner;
import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;
import quanero.apps.weddingcardmaker.media.Media;
import util.DeviceCheck;

public class CreationFragment extends Fragment {

    /**
     * Backing list for ImageAdapter: an index here is the adapter position, so every removal is
     * followed by notifyItemRemoved with that same index.
     */
    private final ArrayList<Media> mediaList = new ArrayList<>();
    /**
     * Items picked for deletion. They are found in mediaList with indexOf and contains, so each
     * must be an entry of mediaList or equal to one.
     */
    public final ArrayList<Media> selectedMedia = new ArrayList<>();
    /**
     * Holds the subscription that loadMediaAsync adds.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    public RecyclerView gridView;
    private ImageView noImageView;
    private ProgressBar progressBar;
    /**
     * Layout-manager state passed in through setup. A non-null value is one of the conditions that
     * selects the restore path in onCreateView.
     */
    private Parcelable savedState;
    /**
     * Confirmation dialog, built in onCreateView, that asks before the images in selectedMedia are
     * deleted.
     */
    private Dialog deleteDialog;

    /**
     * Both references point at the host activity. They are set in onCreateView and set to null in
     * onDestroyView, so code that runs after the view is gone finds null here.
     */
    private WeakReference<CreationDisplay> creationDisplayRef;
    private WeakReference<Context> contextRef;

    private ImageAdapter adapter;
    private SelectionListener selectionListener;
    /**
     * True while long-press selection is active. In this mode a tap toggles the item's selection
     * instead of starting the share flow.
     */
    private boolean deleteMode;
    /**
     * Read in onBindViewHolder to size each card from the screen width.
     */
    private DisplayMetrics displayMetrics;

    public static CreationFragment newInstance() {
        return new CreationFragment();
    }

    /**
     * Emits a single item whose only job is to trigger the map step in loadMediaAsync;
     * queryMediaStore ignores its value.
     */
    private static Observable<String> stringSingle() {
        return Observable.just("");
    }

    /**
     * Drops from mediaList every item whose id matches an entry of the deleted_list extra. Items
     * are matched by id because they come back inside an Intent and are not the same objects as
     * the entries of mediaList.
     */
    private void removeDeletedMedia(Intent data) {
        try {
            ArrayList<Media> list = data.getParcelableArrayListExtra("deleted_list");
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    long id = list.get(i).getId();
                    // Linear scan for the id. A result of -1 means the id is not in the list, and
                    // that entry is skipped.
                    int position = -1;
                    for (int k = 0; k < mediaList.size(); k++) {
                        if (mediaList.get(k).getId() == id) {
                            position = k;
                            break;
                        }
                    }
                    if (position > -1) {
                        mediaList.remove(position);
                        adapter.notifyItemRemoved(position);
                        // Rebinds the items from the gap onward so that their positions refresh.
                        // Example: removing index 2 from five items notifies a removal at 2 and a
                        // change starting at 2.
                        adapter.notifyItemRangeChanged(position, mediaList.size());
                    }
                }
                if (mediaList.size() == 0) {
                    noImageView.setVisibility(View.VISIBLE);
                }
                list.clear();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Run through a delayed post from onDeleteConfirmed. The isShowing check skips a dialog that
     * is already closed.
     */
    private void dismissDialog() {
        if (deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
    }

    /**
     * Click handler for the dialog's yes button; the view argument is not used. The dialog is
     * closed at the end of every path, including the one that has just started a consent screen.
     */
    private void onDeleteConfirmed(View v) {
        // A single image goes through deleteMedia; several images take either the batch request or
        // the per-item loop, depending on DeviceCheck.isAtLeastR().
        try {
            if (selectedMedia.size() == 1) {
                try {
                    // The index is taken before deleteMedia so that the adapter can be notified at
                    // the right position afterwards.
                    int index = mediaList.indexOf(selectedMedia.get(0));
                    IntentSender intentSender = MediaFileUtils.deleteMedia(creationDisplayRef.get(), selectedMedia.get(0));
                    // A null sender means the file is already gone, so the list is updated here. A
                    // non-null sender needs the user's consent first, and onActivityResult finishes the removal
                    // under request 40046.
                    if (intentSender == null) {
                        try {
                            String uri = mediaList.get(index).getUri();
                            mediaList.remove(index);
                            adapter.notifyItemRemoved(index);
                            adapter.notifyItemRangeChanged(index, mediaList.size());
                            selectedMedia.clear();
                            Toast.makeText(creationDisplayRef.get(), getString(R.string.file_delete), Toast.LENGTH_SHORT).show();
                            deleteMode = false;
                            selectionListener.onCardSelectionChanged(false);
                            if (mediaList.size() == 0) {
                                noImageView.setVisibility(View.VISIBLE);
                            }
                            // The uri was read before the removal because the entry is gone from
                            // mediaList by this point.
                            new SingleFileScanner(contextRef.get(), uri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else
                        startIntentSenderForResult(intentSender, 40046, null, 0,0,0,null);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (selectedMedia.size() > 1) {
                try {
                    if (DeviceCheck.isAtLeastR()) {
                        // Nothing is removed from mediaList here. The batch result arrives in onActivityResult
                        // under 40047, which removes every selected item.
                        IntentSender intentSender = MediaFileUtils.deleteMediaBatch(creationDisplayRef.get(), selectedMedia);
                        if (intentSender != null)
                            startIntentSenderForResult(intentSender, 40047, null, 0,0,0,null);
                    } else {
                        for (int i = 0; i < selectedMedia.size(); i++) {
                            // Each item is looked up again because earlier removals in this loop
                            // shift the later positions. Example: with items selected at positions
                            // 1 and 3, removing position 1 moves the second item to position 2.
                            int index = mediaList.indexOf(selectedMedia.get(i));
                            IntentSender intentSender = MediaFileUtils.deleteMedia(creationDisplayRef.get(), selectedMedia.get(i));
                            // An item whose call returns a sender stays in mediaList; only items
                            // that give a null result are removed here.
                            if (intentSender == null) {
                                String uri = mediaList.get(index).getUri();
                                mediaList.remove(index);
                                adapter.notifyItemRemoved(index);
                                adapter.notifyItemRangeChanged(index, mediaList.size());
                                new SingleFileScanner(contextRef.get(), uri);
                            }
                        }
                        selectedMedia.clear();
                        // The toast uses the application context of the activity.
                        Toast.makeText(creationDisplayRef.get().getApplicationContext(), getString(R.string.file_delete), Toast.LENGTH_SHORT).show();
                        deleteMode = false;
                        selectionListener.onCardSelectionChanged(false);
                        if (mediaList.size() == 0) {
                            noImageView.setVisibility(View.VISIBLE);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Repeated after both branches so that the empty image appears even when an exception
            // cut a branch short.
            if (mediaList.size() == 0) {
                noImageView.setVisibility(View.VISIBLE);
            }

            // Posted on the main looper to close the dialog 100 ms later, whichever branch ran
            // above.
            new Handler(Looper.getMainLooper()).postDelayed(this::dismissDialog, 100);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The no button and the dialog's close icon (onDialogDismissClicked) only close the dialog.
     * The selection and deleteMode stay as they were.
     */
    private void onDeleteCancelled(View v) {
        try {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDialogDismissClicked(View v) {
        try {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills mediaList through queryMediaStore, then updates the views in the onNext callback. The
     * Boolean it receives is always false and is ignored.
     */
    private void loadMediaAsync() {
        try {
            // The map step runs queryMediaStore on an io thread, and the result is handled on the
            // main thread. The subscription is kept in subscriptions.
            subscriptions.add(stringSingle()
                    .map(this::queryMediaStore)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<Boolean>() {
                        @Override
                        protected void onStart() {
                            super.onStart();
                            try {
                                // Called when the subscription starts, before the query result
                                // arrives, so the spinner is visible while the list loads.
                                if (progressBar.getVisibility() == View.GONE) {
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNext(Boolean b) {
                            try {
                                progressBar.setVisibility(View.GONE);
                                // When DeviceCheck.isAtLeastR() is true the list is reversed, so
                                // the DATE_TAKEN DESC order of the query becomes oldest-first.
                                if (DeviceCheck.isAtLeastR()) {
                                    Collections.reverse(mediaList);
                                }
                                if (mediaList.size() > 0) {
                                    noImageView.setVisibility(View.GONE);
                                    gridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(contextRef.get(), R.anim.learn_layout_animation_fall_down));
                                    // The adapter is attached only when the query found items.
                                    // With an empty result no adapter is attached here, and the
                                    // empty image is shown instead.
                                    gridView.setAdapter(adapter);
                                } else {
                                    if (noImageView != null) {
                                        noImageView.setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onComplete() {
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

    /**
     * Refills mediaList from MediaStore with images whose bucket name matches either of the two
     * spellings, newest DATE_TAKEN first. The value returned is false in every case. A null cursor
     * leaves mediaList empty, and an exception during the loop leaves it partly filled.
     */
    private Boolean queryMediaStore(String s) {
        try {
            mediaList.clear();
            Context context = contextRef.get();
            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=? OR " +
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=? ";
            String[] selectionArgs = new String[]{"Wedding Card Maker", "WEDDING CARD MAKER"};
            // Only _ID and DISPLAY_NAME are requested; the image uri is rebuilt from the id below.
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME},
                    selection,
                    selectionArgs,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");


            if (cursor != null) {
                try {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        // moveToPosition walks each index from 0 to getCount() - 1, so every row
                        // is read once.
                        cursor.moveToPosition(i);
                        String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                        // The content uri is the images collection uri with the id appended; for
                        // example, id 57 gives that uri followed by /57.
                        Uri fileUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                        final Media mediaObject = new Media();
                        mediaObject.setUri(fileUri.toString());
                        mediaObject.setName(displayName);
                        mediaObject.setId(id);
                        mediaList.add(mediaObject);
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Registers both lists with MediaRepository. onCreateView reads them back when a saved state is
     * supplied, instead of querying again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        try {
            MediaRepository.getInstance().setSelectedCardMedia(selectedMedia);
            MediaRepository.getInstance().setSavedCardMedia(mediaList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Returns false after it clears an active selection, and true when there was no selection to
     * clear. Each card that was selected is rebound so that its tick disappears.
     */
    public boolean handleBackPress() {
        if (deleteMode) {
            try {
                for (final Media media : selectedMedia) {
                    // The positions are taken before the clear. The rebind happens later, when
                    // selectedMedia is already empty, so onBindViewHolder hides the tick.
                    adapter.notifyItemChanged(mediaList.indexOf(media));
                }
                selectedMedia.clear();
                deleteMode = false;
                selectionListener.onCardSelectionChanged(false);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    // 40046 and 40047 are the system delete confirmations for one and several images
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12345 is the request code ShareAfterAdListener uses to open the share screen. The
        // removal is delayed 250 ms and matches items by id.
        if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
            if (data.getExtras() != null) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> removeDeletedMedia(data), 250);
            }
            // This check runs before the delayed removal, so it sees the list as it was.
            // removeDeletedMedia shows the empty image itself if it empties the list.
            if (adapter.getItemCount() == 0) {
                noImageView.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 40046 && resultCode == Activity.RESULT_OK) {
            try {
                // deleteMedia is called again now that consent has been given. Only a null result
                // removes the item; a non-null result leaves both the list and the selection
                // unchanged.
                IntentSender intentSender = MediaFileUtils.deleteMedia(creationDisplayRef.get(), selectedMedia.get(0));
                if (intentSender == null) {
                    try {
                        int index = mediaList.indexOf(selectedMedia.get(0));
                        mediaList.remove(index);
                        adapter.notifyItemRemoved(index);
                        adapter.notifyItemRangeChanged(index, mediaList.size());
                        selectedMedia.clear();
                        Toast.makeText(creationDisplayRef.get(), getString(R.string.file_delete), Toast.LENGTH_SHORT).show();
                        deleteMode = false;

                        selectionListener.onCardSelectionChanged(false);
                        if (mediaList.size() == 0) {
                            noImageView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 40047 && resultCode == Activity.RESULT_OK) {
            try {
                // indexOf is repeated for each item because every removal shifts the positions
                // that follow it.
                for (int i = 0; i < selectedMedia.size(); i++) {
                    int index = mediaList.indexOf(selectedMedia.get(i));
                    mediaList.remove(index);
                    adapter.notifyItemRemoved(index);
                    adapter.notifyItemRangeChanged(index, mediaList.size());
                }
                selectedMedia.clear();
                Toast.makeText(creationDisplayRef.get(), getString(R.string.file_delete), Toast.LENGTH_SHORT).show();
                deleteMode = false;
                selectionListener.onCardSelectionChanged(false);
                if (mediaList.size() == 0) {
                    noImageView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapter for the grid. It keeps no data of its own: its methods read mediaList,
     * selectedMedia, deleteMode, displayMetrics and contextRef from the enclosing fragment.
     */
    class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

        private ImageAdapter() {
        }

        /**
         * Outside delete mode, a tap passes a ShareAfterAdListener for this holder to
         * showInterstitial. Inside delete mode, it toggles the item in selectedMedia and leaves
         * delete mode once nothing is selected.
         */
        private void onItemClick(final ImageViewHolder holder, final View view) {
            try {
                if (!deleteMode) {
                    try {
                        // isAdded skips the ad and share flow when the tap arrives while the
                        // fragment is not attached.
                        if (CreationFragment.this.isAdded()) {
                            WeddingCardMakerApplication.getInstance().getAdsManager().showInterstitial(new ShareAfterAdListener(CreationFragment.this, ImageAdapter.this, holder), 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        // The position is read from the holder at click time rather than captured
                        // at bind time, so it stays correct after earlier removals.
                        if (selectedMedia.contains(mediaList.get(holder.getAdapterPosition()))) {
                            selectedMedia.remove(mediaList.get(holder.getAdapterPosition()));
                            selectionListener.onCardSelectionChanged(true);
                            // The content description uses a 1-based position, so the first card
                            // reads "1 image unselected from deletion."
                            holder.cardView.setContentDescription((holder.getAdapterPosition() + 1) + " image unselected from deletion.");
                        } else {
                            selectedMedia.add(mediaList.get(holder.getAdapterPosition()));
                            selectionListener.onCardSelectionChanged(true);
                            holder.cardView.setContentDescription((holder.getAdapterPosition() + 1) + " image selected for delete.");
                        }
                        this.notifyItemChanged(holder.getAdapterPosition());
                        // Removing the last selected item ends delete mode. Example: with one item
                        // selected, tapping it sends true to the listener, the size drops to 0,
                        // and then false is sent.
                        if (selectedMedia.size() == 0) {
                            deleteMode = false;
                            selectionListener.onCardSelectionChanged(false);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A long press always turns on delete mode and adds the item at most once. Returning true
         * consumes the event, so the click listener does not also fire.
         */
        private boolean onItemLongClick(final ImageViewHolder holder, final View view) {
            try {
                deleteMode = true;
                if (!selectedMedia.contains(mediaList.get(holder.getAdapterPosition()))) {
                    selectedMedia.add(mediaList.get(holder.getAdapterPosition()));
                }
                selectionListener.onCardSelectionChanged(true);
                this.notifyItemChanged(holder.getAdapterPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        @SuppressLint("ResourceType")
        public void onBindViewHolder(final ImageViewHolder holder, @SuppressLint("RecyclerView") final int position) {

            try {
                final ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) holder.cardView.getLayoutParams();
                // Each card is made square, with a side of the screen width divided by 2.05 so
                // that two fit in a row. Example: a screen 1080 px wide gives (int)(1080 / 2.05) =
                // 526 px.
                lp.width = (int) (displayMetrics.widthPixels / 2.05F);
                lp.height = (int) (displayMetrics.widthPixels / 2.05F);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Loads the content uri with the memory cache left on, a white placeholder and the
                // zoom-in transition. The listeners are set on every bind because holders are
                // reused for other items.
                Glide.with(contextRef.get()).load(Uri.parse(mediaList.get(position).getUri())).apply(RequestOptions.skipMemoryCacheOf(false).placeholder(new ColorDrawable(CreationFragment.this.getResources().getColor(R.color.white_color))))
                        .transition(GenericTransitionOptions.with(R.anim.zoomin_recycle)).into(holder.imageView);
                holder.cardView.setOnClickListener(view -> onItemClick(holder, view));
                holder.cardView.setOnLongClickListener(view -> onItemLongClick(holder, view));
                // The tick shows whether the item is in selectedMedia, which is why each selection
                // change calls notifyItemChanged.
                if (selectedMedia.contains(mediaList.get(holder.getAdapterPosition()))) {
                    holder.tickSymbol.setVisibility(View.VISIBLE);
                } else {
                    holder.tickSymbol.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = CreationFragment.this.getLayoutInflater().inflate(R.layout.image_adapter_creations, parent, false);
            return new ImageViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return mediaList.size();
        }

        /**
         * Holds the card, its image and the selection tick from the image_adapter_creations
         * layout.
         */
        class ImageViewHolder extends RecyclerView.ViewHolder {
            private final ImageView tickSymbol;
            private final ImageView imageView;
            private final CardView cardView;

            ImageViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.creation_imageView);
                tickSymbol = itemView.findViewById(R.id.tick_symbol);
                cardView = itemView.findViewById(R.id.card);
            }
        }
    }

    /**
     * Sends the current deleteMode to the listener again. Before setup has set a listener, it does
     * nothing.
     */
    public void updateSelectionState() {
        try {
            if (selectionListener != null) {
                selectionListener.onCardSelectionChanged(deleteMode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With cancel true, it clears the selection the same way handleBackPress does. Otherwise it
     * opens the confirmation dialog, whose yes button leads to onDeleteConfirmed.
     */
    public void handleDeleteRequest(boolean cancel) {
        try {
            if (cancel) {
                // Handle cancel action
                for (final Media media : selectedMedia) {
                    adapter.notifyItemChanged(mediaList.indexOf(media));
                }
                selectedMedia.clear();
                deleteMode = false;
                selectionListener.onCardSelectionChanged(false);
            } else {
                // Show confirmation dialog
                if (!deleteDialog.isShowing()) {
                    deleteDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    /**
     * Must be called before the view is created, because onCreateView uses both the listener and the saved
     * state.
     */
    public void setup(SelectionListener listener, Parcelable savedInstanceState) {
        this.selectionListener = listener;
        this.savedState = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.creation_display, container, false);


        try {

            progressBar = view.findViewById(R.id.progress_bar);
            noImageView = view.findViewById(R.id.noImage);
            noImageView.setImageResource(R.drawable.no_images);
            displayMetrics = getResources().getDisplayMetrics();

            // The cast requires the host activity to be a CreationDisplay. Any other host throws
            // here, and the outer catch then skips the rest of the setup, leaving adapter and
            // deleteDialog null.
            creationDisplayRef = new WeakReference<>((CreationDisplay) getActivity());
            contextRef = new WeakReference<>(getActivity());

            gridView = view.findViewById(R.id.grid_view);
            gridView.setHasFixedSize(true);

            // Two-column grid. On the restore path, savedState is applied to this manager.
            LinearLayoutManager linearLayoutManager = new GridLayoutManagerWrapper(contextRef.get(), 2);
            ((SimpleItemAnimator) Objects.requireNonNull(gridView.getItemAnimator())).setSupportsChangeAnimations(false);
            gridView.setLayoutManager(linearLayoutManager);
            adapter = new ImageAdapter();

            // With a saved state, the lists are restored from MediaRepository and nothing is
            // queried. A stored selection puts the fragment back into delete mode. After process
            // death the repository is new and holds no list (and an empty one has nothing to
            // restore), so MediaStore is queried instead.
            ArrayList<Media> restoredList = MediaRepository.getInstance().getSavedCardMedia();
            if (savedState != null && restoredList != null && !restoredList.isEmpty()) {
                // The scroll state is restored before the adapter is attached below.
                linearLayoutManager.onRestoreInstanceState(savedState);
                try {
                    ArrayList<Media> selectedList = MediaRepository.getInstance().getSelectedCardMedia();
                    ArrayList<Media> savedList = MediaRepository.getInstance().getSavedCardMedia();
                    ArrayList<Media> deletedList = MediaRepository.getInstance().getDeletedMedia();

                    // The same instance remaking its view finds its own lists there, which hold
                    // the items already.
                    if (savedList != null && savedList.size() > 0) {
                        if (savedList != mediaList) {
                            mediaList.addAll(savedList);
                        }
                        if (selectedList != null && selectedList.size() > 0) {
                            if (selectedList != selectedMedia) {
                                selectedMedia.addAll(selectedList);
                            }
                            deleteMode = true;
                            selectionListener.onCardSelectionChanged(true);
                        }
                        gridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(contextRef.get(), R.anim.learn_layout_animation_fall_down));
                        gridView.setAdapter(adapter);
                        noImageView.setVisibility(View.GONE);
                    }
                    // Items listed by MediaRepository.getDeletedMedia are removed by id, as in
                    // removeDeletedMedia. That list is then cleared so the same items are not
                    // handled again.
                    if (deletedList != null && deletedList.size() > 0) {

                        for (int i = 0; i < deletedList.size(); i++) {
                            long id = deletedList.get(i).getId();
                            int position = -1;
                            for (int k = 0; k < mediaList.size(); k++) {
                                if (mediaList.get(k).getId() == id) {
                                    position = k;
                                    break;
                                }
                            }
                            if (position > -1) {
                                mediaList.remove(position);
                                adapter.notifyItemRemoved(position);
                                adapter.notifyItemRangeChanged(position, mediaList.size());
                            }
                        }

                        if (mediaList.size() == 0) {
                            noImageView.setVisibility(View.VISIBLE);
                        }
                        deletedList.clear();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    loadMediaAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The dialog is rebuilt each time the view is created and uses the activity as its
            // context. Its buttons call back into this fragment.
            deleteDialog = new Dialog(contextRef.get());
            deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater layoutInflater = (LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogLayout = Objects.requireNonNull(layoutInflater).inflate(R.layout.delete_conformation_dialog, null);
            deleteDialog.setContentView(dialogLayout);
            deleteDialog.setCancelable(true);

            // The transparent window background means only the inflated layout is drawn, centred
            // on the screen.
            Objects.requireNonNull(deleteDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            deleteDialog.getWindow().setGravity(Gravity.CENTER);
            final Button yesBtn = dialogLayout.findViewById(R.id.yes);
            final Button noBtn = dialogLayout.findViewById(R.id.no);
            final ImageView cancelDialog = dialogLayout.findViewById(R.id.cancel_conformationDialog);

            yesBtn.setOnClickListener(v -> onDeleteConfirmed(v));
            noBtn.setOnClickListener(v -> onDeleteCancelled(v));
            cancelDialog.setOnClickListener(v -> onDialogDismissClicked(v));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Only the weak references are cleared here. mediaList and selectedMedia are kept, and
        // onCreateView checks by reference so it does not add them to themselves when the
        // repository returns these same lists.
        super.onDestroyView();

        try {
            if (creationDisplayRef != null) {
                creationDisplayRef.clear();
                creationDisplayRef = null;
            }
            if (contextRef != null) {
                contextRef.clear();
                contextRef = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by ShareAfterAdListener; the value is null after onDestroyView.
     */
    WeakReference<Context> getContextRef() {
        return contextRef;
    }

    /**
     * Returns the live list itself, so the share screen is given the current items.
     */
    ArrayList<Media> getMediaList() {
        return mediaList;
    }

    /**
     * Called with true while a selection is active or changing, and with false when delete mode
     * ends.
     */
    interface SelectionListener {
        void onCardSelectionChanged(boolean isDeletionMode);
    }

}
