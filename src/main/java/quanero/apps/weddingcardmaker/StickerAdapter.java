/*
 * Binds a list of images, loaded with Glide, into clickable cards. Indexes below
 * mainCategoryPosition hide the download card and can be clicked without a network check. The
 * remaining indexes show the card and need a network connection. Clicks go to an
 * OnItemActionListener with the position, list size and boundary. replaceItem moves an item into
 * the last slot below the boundary and marks it through the state string, which shows a label on
 * that card.
 */
package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

@SuppressWarnings("CallToPrintStackTrace")
public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Object> stickerList;
    private Context mContext;
    /**
     * replaceItem sets this to "new". While it holds that value, the item at mainCategoryPosition
     * - 1 shows the downloaded label. Nothing in this class resets it.
     */
    private String state = "";
    /**
     * Boundary index: entries below it bind without the download card and are clicked without a
     * network check.
     */
    private int mainCategoryPosition;
    private OnItemActionListener listener;

    public StickerAdapter(Context context, ArrayList<Object> stickerList, int mainCategoryPosition, int subCategoryPosition) {
        try {
            this.mContext = context;
            this.stickerList = stickerList;
            this.mainCategoryPosition = mainCategoryPosition;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * setListener must have been called first. With a null listener the call throws, and the catch
     * only prints it. Clicking an item below the boundary also hides its downloaded label.
     */
    private void onItemClick(int position, ViewHolder viewHolder, View v) {
        try {
            if (position < mainCategoryPosition) {
                listener.onItemAction(position, stickerList.size(), mainCategoryPosition);
                if (viewHolder.downloadedText.getVisibility() == View.VISIBLE) {
                    viewHolder.downloadedText.setVisibility(View.INVISIBLE);
                }
            } else {
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    listener.onItemAction(position, stickerList.size(), mainCategoryPosition);
                } else {
                    Toast.makeText(mContext, "please Check Your Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: pos 7, mainPos 4. Index 7 is removed, the boundary becomes 4, the item goes in at
     * index 3 (the last slot below the boundary, which shows the label), and items are rebound
     * starting at index 2. A mainPos of 0 gives insert index -1, which throws after the removal
     * has already happened; the catch only prints it.
     */
    public void replaceItem(String item, int pos,int mainPos) {
        try {
            stickerList.remove(pos);
            notifyItemRemoved(pos);
            mainCategoryPosition = mainPos;
            state = "new";
            stickerList.add(mainCategoryPosition-1, item);
            notifyItemInserted(mainCategoryPosition-1);
            notifyItemRangeChanged(mainCategoryPosition-2, getItemCount());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stickers_adapter_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return stickerList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            ViewHolder viewHolder = (ViewHolder) holder;
            if (position < stickerList.size()) {
                Glide.with(mContext).load(stickerList.get(position)).into(viewHolder.imageView);
                if (position < mainCategoryPosition) {
                    viewHolder.downloadCard.setVisibility(View.GONE);
                } else {
                    viewHolder.downloadCard.setVisibility(View.VISIBLE);
                }
            }
            // The label's visibility is set on every bind, either way, because a recycled holder
            // keeps the visibility it had for its previous item.
            if (state.equals("new") && position == mainCategoryPosition-1) {
                viewHolder.downloadedText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.downloadedText.setVisibility(View.INVISIBLE);
            }
            // The click handler captures the bind-time position, so it stays the same until the
            // item is bound again.
            viewHolder.cardView.setOnClickListener(v -> onItemClick(position, viewHolder, v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnItemActionListener {
        void onItemAction(int position, int size, int mainCategoryPos);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView, downloadCard;
        private final ImageView imageView;
        private final TextView downloadedText;

        ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            imageView = itemView.findViewById(R.id.iv);
            downloadCard = itemView.findViewById(R.id.downloadImage);
            downloadedText = itemView.findViewById(R.id.downloaded_text);
        }

    }
}
