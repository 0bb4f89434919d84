/*
 * Shows a two-column grid of the app's saved videos and lets the user open, select and delete
 * them. When restoreState supplied a layout state, onCreateView rebuilds the grid from
 * MediaRepository lists. Otherwise loadMediaAsync queries MediaStore on a background thread. A tap
 * opens MyShareActivityVideo after an interstitial, and a long press enters selection mode, which
 * is reported to the host through SelectionListener. Deletion goes through a confirmation dialog
 * and MediaFileUtils. When deletion needs user consent, the list is updated later in
 * onActivityResult under the matching request code.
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

import util.DeviceCheck;
import quanero.apps.weddingcardmaker.GridLayoutManager.GridLayoutManagerWrapper;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.ads.AdsManager;
import quanero.apps.weddingcardmaker.activities.MyShareActivityVideo;
import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;
import quanero.apps.weddingcardmaker.MediaFileUtils;
import quanero.apps.weddingcardmaker.media.Media;
import quanero.apps.weddingcardmaker.MediaRepository;
import quanero.apps.weddingcardmaker.SingleFileScanner;

/**
 * The host activity must implement CreationDisplay, because onCreateView casts getActivity() to
 * it.
 */
public class VideoCreationFragment extends Fragment {
    /**
     * Public so the host can reach the grid; assigned in onCreateView.
     */
    public RecyclerView gridView;
    /**
     * The adapter's backing list, so its indexes are adapter positions: every removal here is
     * followed by notifyItemRemoved at the same index.
     */
    private final ArrayList<Media> mediaList = new ArrayList<>();
    /**
     * Both weak references are cleared and set to null in onDestroyView.
     */
    private WeakReference<Context> contextRef;
    /**
     * Holds the media query subscription started by loadMediaAsync.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private CreationAdapter adapter;
    /**
     * Read by onBindViewHolder to size each card from the screen width.
     */
    private DisplayMetrics displayMetrics;
    private ProgressBar progressBar;
    private WeakReference<CreationDisplay> activityRef;
    private ImageView noImageView;

    /**
     * Items picked for deletion. They are the same objects held in mediaList, which indexOf and
     * contains compare using equals.
     */
    public final ArrayList<Media> selectedMedia = new ArrayList<>();

    // Track if we are in “selection mode” or not:
    private boolean inSelectionMode = false;

    // The delete confirmation dialog:
    private Dialog deleteDialog;

    /**
     * Returns a bare fragment; restoreState supplies the listener and must be called before the
     * view is created.
     */
    public static VideoCreationFragment newInstance() {
        return new VideoCreationFragment();
    }

    /**
     * Single emitting an empty string, used to start the background media query.
     */
    private static Observable<String> emptySingle() {
        return Observable.just("");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        try {
            // These store references to the live lists, not snapshots. That is how onCreateView
            // can rebuild the grid from the repository when savedLayoutState is set. The selection
            // is kept under the selected-videos slot and the full list under the saved-videos slot
            // (the saved-cards slot holds the cards grid).
            MediaRepository.getInstance().setSelectedVideoMedia(selectedMedia);
            MediaRepository.getInstance().setSavedVideoMedia(mediaList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Returns true when the caller should handle back itself. The selected rows are notified
     * before selectedMedia is cleared, because their positions are looked up from the selected
     * items.
     */
    public boolean handleBackPress() {
        if (inSelectionMode) {
            try {
                // Clear all selections
                for (Media m : selectedMedia) {
                    int pos = mediaList.indexOf(m);
                    adapter.notifyItemChanged(pos);
                }
                selectedMedia.clear();
                inSelectionMode = false;
                listener.onSelectionChanged(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false; // We consumed the back press
        }
        return true; // Let Activity handle back normally
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The adapter count is checked at once here, while the removal posted below runs 250 ms
        // later and does its own empty check.
        if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
            if (data.getExtras() != null) {
                // The removal is posted to the main looper 250 ms later rather than run inside
                // this callback. The grid only changes when the viewer returned a "deleted_list"
                // extra.
                new Handler(Looper.getMainLooper()).postDelayed(() -> removeDeletedMedia(data), 250);
            }

            if (adapter.getItemCount() == 0) {
                noImageView.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 40048 && resultCode == Activity.RESULT_OK) {
            try {
                // The user granted the consent prompt started by onYesClicked for one item.
                // deleteMedia is called again, and the item leaves the grid only if it now returns
                // no sender.
                IntentSender sender = MediaFileUtils.deleteMedia(activityRef.get(), selectedMedia.get(0));
                if (sender == null) {
                    try {
                        // The position is read before the removal, and the range change refreshes
                        // the rows that shifted up behind it.
                        int pos = mediaList.indexOf(selectedMedia.get(0));
                        mediaList.remove(pos);
                        adapter.notifyItemRemoved(pos);
                        adapter.notifyItemRangeChanged(pos, mediaList.size());

                        selectedMedia.clear();
                        Toast.makeText(activityRef.get(), getString(R.string.file_delete), Toast.LENGTH_SHORT).show();

                        inSelectionMode = false;
                        listener.onSelectionChanged(false);

                        // show 'noImageView' if the list is empty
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
        } else if (requestCode == 40049 && resultCode == Activity.RESULT_OK) {
            try {
                // The batch consent from onYesClicked was granted. indexOf is repeated for each
                // item, because every removal shifts the later positions.
                for (int i = 0; i < selectedMedia.size(); i++) {
                    int pos = mediaList.indexOf(selectedMedia.get(i));
                    mediaList.remove(pos);
                    adapter.notifyItemRemoved(pos);
                    adapter.notifyItemRangeChanged(pos, mediaList.size());
                }
                selectedMedia.clear();
                Toast.makeText(activityRef.get(), getString(R.string.file_delete), Toast.LENGTH_SHORT).show();

                inSelectionMode = false;
                listener.onSelectionChanged(false);

                // show 'noImageView' if the list is empty
                if (mediaList.size() == 0) {
                    noImageView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the current selection mode to the host again; unlike most callers, it checks the
     * listener for null.
     */
    public void notifyListener() {
        try {
            if (listener != null) {
                listener.onSelectionChanged(inSelectionMode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the current selection when {@code cancel} is true, otherwise shows the delete confirmation dialog.
     */
    public void onDeleteRequested(boolean cancel) {
        // With cancel true this does the same clearing as handleBackPress; otherwise the dialog is
        // shown only if it is not already showing.
        try {
            if (cancel) {
                for (Media m : selectedMedia) {
                    int pos = mediaList.indexOf(m);
                    adapter.notifyItemChanged(pos);
                }
                selectedMedia.clear();
                inSelectionMode = false;
                listener.onSelectionChanged(false);
            } else {
                if (!deleteDialog.isShowing()) {
                    deleteDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The host learns through this whether items are selected (true) or selection has ended
     * (false).
     */
    interface SelectionListener {
        void onSelectionChanged(boolean mode);
    }

    private SelectionListener listener;

    /**
     * Layout-manager state handed in by restoreState; whether it is null decides which path
     * onCreateView takes.
     */
    private Parcelable savedLayoutState;

    /**
     * Call this before the view is created. A non-null layoutState makes onCreateView restore from
     * MediaRepository instead of querying MediaStore again. The listener is used without a null
     * check in most places.
     */
    public void restoreState(SelectionListener listener, Parcelable layoutState) {
        this.listener = listener;
        this.savedLayoutState = layoutState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment framework adds it to the container.
        View view = inflater.inflate(R.layout.creation_display, container, false);

        try {
            progressBar = view.findViewById(R.id.progress_bar);

            noImageView = view.findViewById(R.id.noImage);
            noImageView.setImageResource(R.drawable.no_images);

            displayMetrics = getResources().getDisplayMetrics();

            // The adapter reads mediaList and selectedMedia directly, so nothing is passed to it.
            adapter = new CreationAdapter();

            // A host that is not a CreationDisplay makes this cast throw, and the surrounding
            // catch only logs it.
            activityRef = new WeakReference<>((CreationDisplay) getActivity());
            contextRef = new WeakReference<>(getActivity());

            gridView = view.findViewById(R.id.grid_view);
            // A fixed size means item changes do not resize the RecyclerView itself.
            gridView.setHasFixedSize(true);

            // Two columns. The manager is kept in a local so its saved state can be restored
            // below.
            LinearLayoutManager layoutManager = new GridLayoutManagerWrapper(contextRef.get(), 2);
            ((SimpleItemAnimator) Objects.requireNonNull(gridView.getItemAnimator())).setSupportsChangeAnimations(false);
            gridView.setLayoutManager(layoutManager);

            // A non-null saved state means restoreState supplied a layout state. The lists then
            // come from MediaRepository instead of a new MediaStore query, unless the repository
            // has no list to give (new after process death, or empty).
            ArrayList<Media> restoredList = MediaRepository.getInstance().getSavedVideoMedia();
            if (savedLayoutState != null && restoredList != null && !restoredList.isEmpty()) {
                // The scroll state is restored before the adapter is attached.
                layoutManager.onRestoreInstanceState(savedLayoutState);

                try {
                    ArrayList<Media> selectedList = MediaRepository.getInstance().getSelectedVideoMedia();
                    ArrayList<Media> deletedList = MediaRepository.getInstance().getDeletedMedia();
                    ArrayList<Media> savedList = MediaRepository.getInstance().getSavedVideoMedia();

                    // The adapter and the fall-down animation are attached only when the restored
                    // list is non-empty. A restored selection puts the fragment back into
                    // selection mode. The same instance remaking its view finds its own lists
                    // there, which hold the items already.
                    if (savedList != null && savedList.size() > 0) {
                        if (savedList != mediaList) {
                            mediaList.addAll(savedList);
                        }
                        if (selectedList != null && selectedList.size() > 0) {
                            if (selectedList != selectedMedia) {
                                selectedMedia.addAll(selectedList);
                            }

                            inSelectionMode = true;
                            listener.onSelectionChanged(true);
                        }
                        gridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(contextRef.get(), R.anim.learn_layout_animation_fall_down));
                        gridView.setAdapter(adapter);

                        noImageView.setVisibility(View.GONE);
                    }

                    // The repository's deleted list holds items to drop from the restored grid,
                    // matched by id. It is cleared afterwards so the same removals are not applied
                    // again.
                    if (deletedList != null && deletedList.size() > 0) {
                        for (int i = 0; i < deletedList.size(); i++) {
                            long id = deletedList.get(i).getId();
                            int listIndex = -1;
                            for (int j = 0; j < mediaList.size(); j++) {
                                if (mediaList.get(j).getId() == id) {
                                    listIndex = j;
                                    break;
                                }
                            }
                            if (listIndex > -1) {
                                mediaList.remove(listIndex);
                                adapter.notifyItemRemoved(listIndex);
                                adapter.notifyItemRangeChanged(listIndex, mediaList.size());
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
                    // A fresh query runs when no layout state was given or the repository had no
                    // list.
                    loadMediaAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The dialog is rebuilt on every view creation and tied to the host context.
            deleteDialog = new Dialog(contextRef.get());
            deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // The dialog layout is inflated without a parent because setContentView attaches it
            // below.
            @SuppressLint("InflateParams")
            View deleteConformationDialog = ((LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.delete_conformation_dialog, null);
            deleteDialog.setContentView(deleteConformationDialog);
            deleteDialog.setCancelable(true);
            // The transparent window background lets the inflated layout's own shape show instead
            // of the default dialog frame.
            Objects.requireNonNull(deleteDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            deleteDialog.getWindow().setGravity(Gravity.CENTER);

            Button yesButton = deleteConformationDialog.findViewById(R.id.yes);
            Button noButton = deleteConformationDialog.findViewById(R.id.no);
            ImageView cancelDialog = deleteConformationDialog.findViewById(R.id.cancel_conformationDialog);

            // Yes runs the deletion; No and the close icon only dismiss the dialog.
            yesButton.setOnClickListener(this::onYesClicked);
            noButton.setOnClickListener(this::onNoClicked);
            cancelDialog.setOnClickListener(this::onCancelClicked);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * The empty string only starts the chain, and queryVideos fills mediaList before the
     * subscriber runs. Subscriptions are added to disposables.
     */
    private void loadMediaAsync() {
        try {
            // subscribeOn moves the query onto an io thread, and observeOn brings onNext back to
            // the main thread, where the views are touched.
            disposables.add(VideoCreationFragment.emptySingle()
                    .map(empty -> queryVideos(empty))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<Boolean>() {

                        @Override
                        protected void onStart() {
                            // The progress bar is shown only if it is currently gone, so repeated
                            // starts don't toggle it.
                            super.onStart();
                            try {
                                if (progressBar.getVisibility() == View.GONE) {
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNext(Boolean value) {
                            try {
                                // The progress bar is hidden before the list work, so it
                                // disappears even if a later step throws.
                                progressBar.setVisibility(View.GONE);

                                if (DeviceCheck.isAtLeastR()) {
                                    // The query returns newest first, so on Android 11 and later
                                    // the grid shows oldest first. Below that, the query order is
                                    // kept.
                                    Collections.reverse(mediaList);
                                }

                                // The adapter is attached only when there is something to show. An
                                // empty result leaves the grid without an adapter and shows the
                                // placeholder image.
                                if (mediaList.size() > 0) {
                                    noImageView.setVisibility(View.GONE);
                                    gridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(contextRef.get(), R.anim.learn_layout_animation_fall_down));
                                    gridView.setAdapter(adapter);
                                } else {
                                    if (noImageView != null) {
                                        noImageView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }  catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    }));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Runs 250 ms after the viewer returns. For example, deleting ids 7 and 9 from a grid of ids
     * [5, 7, 9] removes index 1, and then finds id 9 at its new index 1.
     */
    private void removeDeletedMedia(Intent data) {
        try {
            ArrayList<Media> deletedMedia = data.getParcelableArrayListExtra("deleted_list");
            if (deletedMedia != null && deletedMedia.size() > 0) {
                for (int i = 0; i < deletedMedia.size(); i++) {
                    long id = deletedMedia.get(i).getId();
                    int listIndex = -1;
                    // Entries are matched by MediaStore id, not with indexOf. The deleted list
                    // arrives through an Intent, so its objects are new instances. The search is
                    // repeated for each id because every removal shifts the later indices.
                    for (int j = 0; j < mediaList.size(); j++) {
                        if (mediaList.get(j).getId() == id) {
                            listIndex = j;
                            break;
                        }
                    }
                    if (listIndex > -1) {
                        mediaList.remove(listIndex);
                        adapter.notifyItemRemoved(listIndex);
                        adapter.notifyItemRangeChanged(listIndex, mediaList.size());

                    }
                }
                if (mediaList.size() == 0) {
                    noImageView.setVisibility(View.VISIBLE);
                }
                deletedMedia.clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This dismisses only a showing dialog, so a second posted call is harmless.
     */
    private void dismissDialog() {
        if (deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
    }
    /**
     * Adapter over mediaList; each row shows a tick when its item is in selectedMedia.
     */
    class CreationAdapter extends RecyclerView.Adapter<CreationAdapter.CreationViewHolder> {
        private CreationAdapter() {
        }

        @SuppressLint("ResourceType")
        @Override
        public void onBindViewHolder(final CreationAdapter.CreationViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            try {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.cardView.getLayoutParams();
                // Width and height are equal, so each card is square. For example, a 1080 px wide
                // screen gives 526 px cards: two columns take 1052 px and leave 28 px for spacing.
                params.width = (int) (displayMetrics.widthPixels / 2.05f);
                params.height = (int) (displayMetrics.widthPixels / 2.05f);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // Glide loads the content URI stored as the item's path, with a white placeholder
                // and a zoom-in transition; the memory cache stays enabled.
                Glide.with(contextRef.get())
                        .load(Uri.parse(mediaList.get(position).getPath()))
                        .apply(RequestOptions.skipMemoryCacheOf(false).placeholder(new ColorDrawable(VideoCreationFragment.this.getResources().getColor(R.color.white_color))))
                        .transition(GenericTransitionOptions.with(R.anim.zoomin_recycle))
                        .into(holder.imageView);

                // The listeners are set again on every bind, and they read the holder's current
                // adapter position when fired, not the position bound here.
                holder.cardView.setOnClickListener(v -> onItemClick(holder, v));
                holder.cardView.setOnLongClickListener(v -> onItemLongClick(holder, v));

                // The tick follows selectedMedia, so notifyItemChanged is enough to refresh a row.
                if (selectedMedia.contains(mediaList.get(holder.getAdapterPosition()))) {
                    holder.tickView.setVisibility(View.VISIBLE);
                } else {
                    holder.tickView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void onItemClick(CreationViewHolder holder, View view) {
            try {
                // Outside selection mode, a tap opens the viewer once the interstitial closes. The
                // viewer gets the tapped item and the whole list, and its result comes back under
                // request code 12345.
                if (!inSelectionMode) {
                    try {
                        if (isAdded()) {
                            // When no interstitial is ready, showInterstitial runs onAdClosed
                            // right away, so the viewer opens either way.
                            WeddingCardMakerApplication.getInstance().getAdsManager().showInterstitial(new AdsManager.AdCloseListener() {

                                @Override
                                public void onAdClosed() {
                                    try {
                                        // The selection is emptied before leaving, so no stale
                                        // picks are stored in the repository while the viewer is
                                        // open.
                                        selectedMedia.clear();
                                        Intent intent = new Intent(contextRef.get(), MyShareActivityVideo.class);
                                        Bundle bundle = new Bundle();
                                        // The viewer receives the tapped item and the full list.
                                        // The position extra is one-based, so the third item sends
                                        // 3.
                                        bundle.putParcelable("media_object", mediaList.get(holder.getAdapterPosition()));
                                        bundle.putParcelableArrayList("media_object_paths", mediaList);
                                        intent.putExtra("isFrom", false);
                                        intent.putExtra("isCreationFrames", true);
                                        intent.putExtra("position", holder.getAdapterPosition() + 1);
                                        intent.putExtras(bundle);
                                        startActivityForResult(intent, 12345);
                                    }  catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }, 1 );
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // In selection mode, a tap toggles the item. The content description is
                        // updated for accessibility, and the mode ends once nothing is selected.
                        if (selectedMedia.contains(mediaList.get(holder.getAdapterPosition()))) {
                            selectedMedia.remove(mediaList.get(holder.getAdapterPosition()));
                            listener.onSelectionChanged(true);
                            holder.cardView.setContentDescription((holder.getAdapterPosition() + 1) + " image unselected from deletion.");
                        } else {
                            selectedMedia.add(mediaList.get(holder.getAdapterPosition()));
                            listener.onSelectionChanged(true);
                            holder.cardView.setContentDescription((holder.getAdapterPosition() + 1) + " image selected for delete.");
                        }
                        // Redraws only this row, which updates its tick.
                        notifyItemChanged(holder.getAdapterPosition());
                        if (selectedMedia.size() == 0) {
                            inSelectionMode = false;
                            listener.onSelectionChanged(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private boolean onItemLongClick(CreationViewHolder holder, View view) {
            try {
                // A long press always enters selection mode and adds the item unless it is
                // already selected. Returning true consumes the event, so no click follows it.
                inSelectionMode = true;
                if (!selectedMedia.contains(mediaList.get(holder.getAdapterPosition()))) {
                    selectedMedia.add(mediaList.get(holder.getAdapterPosition()));
                }
                listener.onSelectionChanged(true);
                notifyItemChanged(holder.getAdapterPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public CreationAdapter.CreationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching it; onBindViewHolder sets the card
            // size later.
            final View view = getLayoutInflater().inflate(R.layout.image_adapter_creations, parent, false);
            return new CreationAdapter.CreationViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return mediaList.size();
        }

        /**
         * Holds the card, thumbnail, tick and play-icon views of one grid cell.
         */
        class CreationViewHolder extends RecyclerView.ViewHolder {
            private final ImageView imageView;
            private final ImageView tickView;
            private final ImageView playView;
            private final CardView cardView;

            CreationViewHolder(View itemView) {
                super(itemView);

                imageView = itemView.findViewById(R.id.creation_imageView);
                tickView = itemView.findViewById(R.id.tick_symbol);
                playView = itemView.findViewById(R.id.play_image_view);
                // Every item in this grid is a video, so the play icon is always shown.
                playView.setVisibility(View.VISIBLE);
                cardView = itemView.findViewById(R.id.card);
            }

        }

    }

    @Override
    public void onDestroyView() {
        // Only the activity and context references are dropped here; mediaList, selectedMedia and
        // the adapter stay on the fragment.
        super.onDestroyView();
        try {
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
            if (contextRef != null) {
                contextRef.clear();
                contextRef = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The dialog's yes handler. One selected item is deleted directly or through a single consent
     * prompt, and several items are deleted as a batch or one by one.
     */
    private void onYesClicked(View view) {
        try {
            // A single selection may return an IntentSender that needs user consent. In that case,
            // the list update waits for request code 40048 in onActivityResult.
            if (selectedMedia.size() == 1) {
                try {
                    // The position is taken before deleteMedia is called, so it still matches the
                    // list.
                    int pos = mediaList.indexOf(selectedMedia.get(0));
                    IntentSender sender = MediaFileUtils.deleteMedia(activityRef.get(), selectedMedia.get(0));
                    if (sender == null) {
                        try {
                            // The path is read before the entry is removed, because the scanner
                            // needs it afterwards.
                            String videoPath = mediaList.get(pos).getPath();

                            mediaList.remove(pos);
                            adapter.notifyItemRemoved(pos);
                            adapter.notifyItemRangeChanged(pos, mediaList.size());

                            selectedMedia.clear();
                            Toast.makeText(activityRef.get(), getString(R.string.file_delete), Toast.LENGTH_SHORT).show();

                            inSelectionMode = false;
                            listener.onSelectionChanged(false);

                            // show 'noImageView' if the list is empty
                            if (mediaList.size() == 0) {
                                noImageView.setVisibility(View.VISIBLE);
                            }
                            // The scanner is handed the removed item's path after the grid has
                            // been updated.
                            new SingleFileScanner(contextRef.get(), videoPath);

                        }  catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        startIntentSenderForResult(sender, 40048, null, 0,
                                0, 0, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (selectedMedia.size() > 1) {
                    try {
                        // On Android 11 and later, the whole selection goes into one consent
                        // prompt, and the list is updated under request code 40049. Nothing
                        // changes if no sender is returned.
                        if (DeviceCheck.isAtLeastR()) {
                            IntentSender sender = MediaFileUtils.deleteMediaBatch(activityRef.get(), selectedMedia);
                            if (sender != null) {
                                startIntentSenderForResult(sender, 40049, null, 0,
                                        0, 0, null);
                            }
                        } else {
                            // On older versions, each item is deleted in turn. Items that returned
                            // an IntentSender stay in the list, but the selection is cleared
                            // either way.
                            for (int i = 0; i < selectedMedia.size(); i++) {
                                // The position is looked up for each item, because earlier
                                // removals in this loop have shifted the later positions.
                                int pos = mediaList.indexOf(selectedMedia.get(i));
                                IntentSender sender = MediaFileUtils.deleteMedia(activityRef.get(), selectedMedia.get(i));
                                if (sender == null) {
                                    String videoPath = mediaList.get(pos).getPath();
                                    mediaList.remove(pos);
                                    adapter.notifyItemRemoved(pos);
                                    adapter.notifyItemRangeChanged(pos, mediaList.size());

                                    new SingleFileScanner(contextRef.get(), videoPath);

                                }
                            }
                            selectedMedia.clear();
                            Toast.makeText(activityRef.get(), getString(R.string.file_delete), Toast.LENGTH_SHORT).show();

                            inSelectionMode = false;
                            listener.onSelectionChanged(false);

                            // show 'noImageView' if the list is empty
                            if (mediaList.size() == 0) {
                                noImageView.setVisibility(View.VISIBLE);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception exception) {
                exception.printStackTrace();
                return;
            }
        }
        // This runs for every path through the method, including when a consent prompt was
        // started. The dialog is dismissed 100 ms later on the main looper.
        try {
            if (mediaList.size() == 0) {
                noImageView.setVisibility(View.VISIBLE);
            }

            new Handler(Looper.getMainLooper()).postDelayed(this::dismissDialog, 100);
        }  catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * No leaves the selection as it is; only the dialog closes.
     */
    private void onNoClicked(View view) {
        try {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The close icon behaves like No.
     */
    private void onCancelClicked(View view) {
        try {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This rebuilds mediaList from scratch with one entry per matching video. Each entry stores
     * the item's content URI as its path and the MediaStore _ID as its id. The Boolean result is
     * always false, and the subscriber ignores its value.
     */
    private Boolean queryVideos(String empty) {
        // Runs on the io thread through loadMediaAsync; the list is emptied first, so a repeat
        // query does not duplicate entries.
        try {
            mediaList.clear();

            // The selection ORs the two bucket names, one for each spelling.
            String[] bucket = new String[]{"Wedding Card Maker", "WEDDING CARD MAKER"};
            // The rows come sorted by DATE_TAKEN, newest first; onNext may reverse this order
            // afterwards.
            Cursor cursor = contextRef.get().getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Video.Media._ID,
                            MediaStore.Video.Media.DISPLAY_NAME
                    },
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=? OR " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=? ",
                    bucket,
                    MediaStore.Video.Media.DATE_TAKEN + " DESC"
            );
            if (cursor != null) {
                try {
                    // Positions are read by index from 0 to getCount() - 1, so an empty cursor
                    // adds nothing.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        long videoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));

                        // The item's URI is the external video content URI with the id appended,
                        // so id 42 ends in /42.
                        Uri videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
                        Media media = new Media();
                        media.setPath(videoUri.toString());
                        media.setId(videoId);
                        mediaList.add(media);
                    }
                    cursor.close();
                }  catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }  catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

}
