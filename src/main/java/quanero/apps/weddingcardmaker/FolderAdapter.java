/*
 * Shows a list of `FolderInfo` entries as rows of the `item_folders` layout, each with the folder
 * name and its song count. A tap on a row's root layout is forwarded to the listener if one is
 * set. The constructor keeps the caller's list itself rather than a copy, so `getItemCount` and
 * binding reflect whatever that list holds.
 */
package quanero.apps.weddingcardmaker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import model.FolderInfo;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
    /**
     * Null until `setOnFolderClickListener` is called; taps before then are ignored.
     */
    private OnFolderClickListener listener;
    private final List<FolderInfo> folders;

    public interface OnFolderClickListener {
        void onFolderClick(FolderInfo folderInfo);
    }

    public static class FolderViewHolder extends RecyclerView.ViewHolder {
        private final TextView folderNameText;
        private final TextView songsCountText;
        private final FrameLayout rootLayout;

        public FolderViewHolder(View view) {
            super(view);
            this.folderNameText = view.findViewById(R.id.folder_name_text_view);
            this.songsCountText = view.findViewById(R.id.folder_songs_count_text_view);
            view.findViewById(R.id.music_note_image_view);
            this.rootLayout = view.findViewById(R.id.folder_root_layout);
        }
    }

    private void onFolderClicked(FolderInfo folderInfo, View view) {
        if (this.listener != null) {
            this.listener.onFolderClick(folderInfo);
        }
    }

    public FolderAdapter(List<FolderInfo> list) {
        this.folders = list;
    }

    @Override
    public void onBindViewHolder(FolderViewHolder viewHolder, int position) {
        try {
            FolderInfo folderInfo = this.folders.get(position);
            viewHolder.folderNameText.setText(folderInfo.name);
            viewHolder.songsCountText.setText(String.valueOf(folderInfo.songCount));
            // The click handler is replaced on every bind, so a recycled holder always reports the
            // folder at its latest position.
            viewHolder.rootLayout.setOnClickListener(view -> onFolderClicked(folderInfo, view));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // `attachToRoot` is false because RecyclerView attaches the row view itself.
        return new FolderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_folders, viewGroup, false));
    }

    public void setOnFolderClickListener(OnFolderClickListener onFolderClickListener) {
        this.listener = onFolderClickListener;
    }

    @Override
    public int getItemCount() {
        return this.folders.size();
    }
}
