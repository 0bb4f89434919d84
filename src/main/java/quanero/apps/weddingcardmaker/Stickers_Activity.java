/*
 * Shows a three-column grid of stickers and returns the one the user picks to the calling screen.
 * The grid holds the bundled drawables first, then the files already saved in a hidden folder on
 * device storage, then, only when the network is up, the remote URLs not yet saved. An RxJava
 * chain builds that list and the adapter on the io scheduler, and the main thread attaches them.
 * Taps come back through onItemAction: a bundled or saved sticker is returned as the activity
 * result and the activity finishes, while a pending URL starts a download whose file replaces the
 * tapped cell. Every index calculation relies on the list order of resources, then saved files,
 * then pending URLs.
 */
package quanero.apps.weddingcardmaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

import comparators.FileNameComparator;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import quanero.apps.weddingcardmaker.GridLayoutManager.GridLayoutManagerWrapper;

public class Stickers_Activity extends AppCompatActivity implements StickerAdapter.OnItemActionListener {

    /**
     * Created by prepareData on a background thread; it is attached to the RecyclerView only in
     * the load observer's onComplete.
     */
    private StickerAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * Passed to the adapter as its tap listener instead of a direct reference.
     */
    private WeakReference<Stickers_Activity> activityRef;
    /**
     * Index into pendingUrls of the last tapped pending cell: the tap position minus the count of
     * bundled and saved items.
     */
    private int downloadOffset;
    /**
     * Adapter position of the tapped pending item; that item is replaced by the downloaded path
     * when the download completes.
     */
    private int selectedPosition;
    /**
     * Set by the download observer's onNext and read in its onComplete, which runs after it.
     */
    private File lastDownloadedFile;
    /**
     * Absolute paths of the files in stickersDir, sorted by FileNameComparator.ORDER, so that
     * adapter positions of saved stickers follow that order.
     */
    private ArrayList<String> downloadedStickers;
    /**
     * URLs from stickerUrls whose file name matches no file in stickersDir, kept in stickerUrls
     * order; downloadOffset indexes this list.
     */
    private ArrayList<String> pendingUrls;
    /**
     * Null until prepareData sets it; scanDownloadedStickers does nothing while it is null.
     */
    private String stickersDir;
    /**
     * Mixed list of Integer drawable ids and String paths or URLs, handed to StickerAdapter; the
     * download observer looks cells up in it with indexOf.
     */
    private final ArrayList<Object> items = new ArrayList<>();
    /**
     * Positions below this array's length are bundled stickers that never need downloading.
     */
    private final int[] stickerResIds = new int[]{R.drawable.sticker1, R.drawable.sticker2, R.drawable.sticker3, R.drawable.sticker4, R.drawable.sticker5, R.drawable.sticker6, R.drawable.sticker7, R.drawable.sticker8, R.drawable.sticker9, R.drawable.sticker10, };
    /**
     * The part after the last slash of each URL is the file name compared against files on disk.
     */
    private final String[] stickerUrls = new String[]{"https://assets.example/stickers/11.png", "https://assets.example/stickers/12.png", "https://assets.example/stickers/13.png", "https://assets.example/stickers/14.png", "https://assets.example/stickers/15.png", "https://assets.example/stickers/16.png", "https://assets.example/stickers/17.png", "https://assets.example/stickers/18.png", "https://assets.example/stickers/19.png", "https://assets.example/stickers/20.png", "https://assets.example/stickers/21.png", "https://assets.example/stickers/22.png", "https://assets.example/stickers/23.png", "https://assets.example/stickers/24.png", "https://assets.example/stickers/25.png", "https://assets.example/stickers/26.png", "https://assets.example/stickers/27.png", "https://assets.example/stickers/28.png", "https://assets.example/stickers/29.png", "https://assets.example/stickers/30.png", "https://assets.example/stickers/31.png", "https://assets.example/stickers/32.png", "https://assets.example/stickers/33.png", "https://assets.example/stickers/34.png", "https://assets.example/stickers/35.png", "https://assets.example/stickers/36.png", "https://assets.example/stickers/37.png", "https://assets.example/stickers/38.png", "https://assets.example/stickers/39.png", "https://assets.example/stickers/40.png", "https://assets.example/stickers/41.png", "https://assets.example/stickers/42.png", "https://assets.example/stickers/43.png", "https://assets.example/stickers/44.png", "https://assets.example/stickers/45.png", "https://assets.example/stickers/46.png", "https://assets.example/stickers/47.png", "https://assets.example/stickers/48.png", "https://assets.example/stickers/49.png", "https://assets.example/stickers/50.png", "https://assets.example/stickers/51.png", "https://assets.example/stickers/52.png", "https://assets.example/stickers/53.png", "https://assets.example/stickers/54.png", "https://assets.example/stickers/55.png", "https://assets.example/stickers/56.png", "https://assets.example/stickers/57.png", "https://assets.example/stickers/58.png", "https://assets.example/stickers/59.png", "https://assets.example/stickers/60.png", "https://assets.example/stickers/61.png", "https://assets.example/stickers/62.png", "https://assets.example/stickers/63.png", "https://assets.example/stickers/64.png", "https://assets.example/stickers/65.png", "https://assets.example/stickers/66.png", "https://assets.example/stickers/67.png", "https://assets.example/stickers/68.png", "https://assets.example/stickers/69.png", "https://assets.example/stickers/70.png", "https://assets.example/stickers/71.png", "https://assets.example/stickers/72.png", "https://assets.example/stickers/73.png", "https://assets.example/stickers/74.png", "https://assets.example/stickers/75.png", "https://assets.example/stickers/76.png", "https://assets.example/stickers/77.png", "https://assets.example/stickers/78.png"};
    /**
     * Holds the load subscription and each download subscription.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Default back handling, then the slide-right exit transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_layout);
        overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);
        try {
            this.recyclerView = findViewById(R.id.grid_recycler);
            this.progressBar = findViewById(R.id.progress_bar);
            ImageView back = findViewById(R.id.back);
            this.recyclerView.setHasFixedSize(true);
            // The on-screen back arrow goes through onBackPressed, so it gets the same transition.
            back.setOnClickListener(v -> onBackClick(v));
            this.activityRef = new WeakReference<>(this);
            this.recyclerView.setLayoutManager(new GridLayoutManagerWrapper(getApplicationContext(), 3));
            // Starts the asynchronous load. The grid stays without an adapter until it completes.
            this.setupStickerGrid();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds downloadedStickers from the folder listing and creates the folder if it is missing.
     * downloadedStickers must already exist, and a null listing leaves the list empty.
     */
    private void scanDownloadedStickers() {
        try {
            if (this.stickersDir != null) {
                try {
                    File styleDir = new File(this.stickersDir);
                    if (!styleDir.exists()) {
                        styleDir.mkdirs();
                    }
                    this.downloadedStickers.clear();
                    File[] files = styleDir.listFiles();
                    if (files != null) {
                        Arrays.sort(files, FileNameComparator.ORDER);
                        if (files.length > 0) {
                            for (File file : files) {
                                String path = file.getAbsolutePath();
                                this.downloadedStickers.add(path);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupStickerGrid() {
        try {
            // One emission runs prepareData on the io scheduler; the observer gets its callbacks
            // on the main thread. The Boolean result is ignored.
            this.disposables.add(Stickers_Activity.emptyTrigger().map(this::prepareDataFrom).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<Boolean>() {
                @Override
                public void onNext(Boolean value) {
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    try {
                        int visibility = Stickers_Activity.this.progressBar.getVisibility();
                        if (visibility == View.GONE) {
                            Stickers_Activity.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onComplete() {
                    try {
                        Stickers_Activity.this.progressBar.setVisibility(View.GONE);
                        Stickers_Activity.this.recyclerView.setHasFixedSize(true);
                        Stickers_Activity.this.recyclerView.setLayoutManager(new GridLayoutManagerWrapper(Stickers_Activity.this.getApplicationContext(), 3));
                        Stickers_Activity.this.recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(Stickers_Activity.this.getApplicationContext(), R.anim.learn_layout_animation_fall_down));
                        Stickers_Activity.this.recyclerView.setAdapter(Stickers_Activity.this.adapter);
                        Stickers_Activity.this.adapter.setListener(Stickers_Activity.this.activityRef.get());
                        Stickers_Activity.this.recyclerView.scrollToPosition(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable error) {
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Boolean prepareData() {
        try {
            // Folder shared by the scan, the pending filter and downloadSticker.
            this.stickersDir = StorageHelper.getStorageDirectory(this.getApplicationContext()) + "/WEDDING CARD MAKER/.Wedding Stickers";
            this.downloadedStickers = new ArrayList<>();
            this.pendingUrls = new ArrayList<>();
            this.scanDownloadedStickers();
            this.filterPendingUrls();
            for (int resId : stickerResIds) {
                items.add(resId);
            }
            // Saved files follow the bundled drawables. For example, 3 saved files give positions
            // 0–9 bundled and 10–12 saved.
            items.addAll(downloadedStickers);
            // Offline, pending URLs are not listed, so only bundled and saved stickers appear.
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                items.addAll(pendingUrls);
            }
            // The third argument counts the items usable without downloading: 3 saved files give 3
            // + 10 = 13.
            this.adapter = new StickerAdapter(getApplicationContext(), this.items, this.downloadedStickers.size() + this.stickerResIds.length, -1);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
    }

    /**
     * Checks the network again at tap time, because it may have dropped since the grid was built.
     */
    private void downloadIfOnline() {
        try {
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                this.downloadStickers();
            } else {
                Toast.makeText(this.getApplicationContext(), "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadStickers() {
        try {
            // positionTrigger captures downloadOffset now, and the map step downloads that
            // pendingUrls entry on the io scheduler, emitting the saved path.
            this.disposables.add(this.positionTrigger().map(aInt -> this.downloadSticker((int) aInt)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<String>() {
                // The tapped cell of this download, found again when it completes: a later tap
                // changes selectedPosition, and other completions move the cells.
                private final Object tappedItem = Stickers_Activity.this.items.get(Stickers_Activity.this.selectedPosition);

                @Override
                public void onNext(String value) {
                    Stickers_Activity.this.lastDownloadedFile = new File(value);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    try {
                        Stickers_Activity.this.progressBar.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onComplete() {
                    try {
                        Stickers_Activity.this.progressBar.setVisibility(View.GONE);
                        Stickers_Activity.this.scanDownloadedStickers();
                        // The third argument is the new usable count: with 4 saved files after the
                        // rescan, it is 14.
                        Stickers_Activity.this.adapter.replaceItem(Stickers_Activity.this.lastDownloadedFile.getAbsolutePath(), Stickers_Activity.this.items.indexOf(this.tappedItem), Stickers_Activity.this.downloadedStickers.size() + Stickers_Activity.this.stickerResIds.length);
                        Stickers_Activity.this.filterPendingUrls();
                        // Scrolls to the last saved sticker: 4 saved files give 4 − 1 + 10 = 13.
                        Stickers_Activity.this.recyclerView.smoothScrollToPosition(Stickers_Activity.this.downloadedStickers.size() - 1 + Stickers_Activity.this.stickerResIds.length);
                        Toast.makeText(Stickers_Activity.this.getApplicationContext(), "Sticker Downloaded", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    // A failed download hides the spinner and says so; the item stays pending.
                    try {
                        Stickers_Activity.this.progressBar.setVisibility(View.GONE);
                        Toast.makeText(Stickers_Activity.this.getApplicationContext(), "Sticker Download Failed", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams the URL's content into stickersDir and returns the file's absolute path, throwing
     * instead when it fails. It runs on the io scheduler inside the map step.
     */
    private String downloadSticker(int downloadOffset) {
        File sticker = null;
        try {
            File folder = new File(this.stickersDir);
            String fileUrl = this.pendingUrls.get(downloadOffset);
            URL url = new URL(fileUrl);
            URLConnection conection = url.openConnection();
            conection.connect();
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            String name = null;
            String path = url.getPath();
            if (path != null) {
                // Keeps the leading slash; File(folder, name) still resolves it inside folder.
                name = path.substring(path.lastIndexOf('/'));
            }
            if (name != null) {
                sticker = new File(folder, name);
            }
            if (sticker != null) {
                sticker.createNewFile();
            }
            // Throws NullPointerException here when no name was found, and this catch block does
            // not handle it, so it reaches onError.
            Objects.requireNonNull(sticker);
            OutputStream output = new FileOutputStream(sticker);
            // Copies 1024 bytes at a time until read returns -1 at end of stream.
            byte[] data = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file would count as downloaded by its name, so it is removed and
            // the failure reaches onError.
            if (sticker != null) {
                sticker.delete();
                sticker = null;
            }
        }
        // Throws NullPointerException out of the mapping step when the URL gave no name, no file
        // was created or the download failed.
        Objects.requireNonNull(sticker);
        return sticker.getAbsolutePath();
    }

    /**
     * Emits a single value only to start the load chain; prepareDataFrom ignores it.
     */
    private static Observable<String> emptyTrigger() {
        return Observable.just("");
    }

    private Observable<Integer> positionTrigger() {
        // Observable.just takes the value when called, so a later tap that changes downloadOffset
        // does not affect this download.
        return Observable.just(this.downloadOffset);
    }

    /**
     * Matches the map step's function shape and discards its input.
     */
    private Boolean prepareDataFrom(String trigger) {
        return this.prepareData();
    }

    private void onBackClick(View v) {
        try {
            this.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds pendingUrls from stickerUrls, dropping each URL whose file name is already in
     * stickersDir. A missing or empty folder makes every URL pending.
     */
    private void filterPendingUrls() {
        try {
            this.pendingUrls.clear();
            File folder = new File(stickersDir);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File[] files = folder.listFiles();
            if (files == null || files.length == 0) {
                Collections.addAll(this.pendingUrls, this.stickerUrls);
                return;
            }

            try {
                boolean exist = false;
                for (String url : this.stickerUrls) {
                    // The +1 drops the slash so fileName matches File.getName(). For example, a
                    // URL ending in "11.png" is skipped when 11.png is on disk.
                    String fileName = url.substring(url.lastIndexOf("/") + 1);
                    for (File file : files) {
                        if (fileName.equals(file.getName())) {
                            exist = true;
                            break;
                        }
                    }
                    // only stickers not yet saved on disk remain to be downloaded
                    if (!exist) {
                        pendingUrls.add(url);
                    } else {
                        // Resets the flag for the next URL; without this, one match would mark
                        // every later URL as present.
                        exist = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemAction(int position, int size, int downloaded_size) {
        try {
            if (position < this.stickerResIds.length) {
                Intent intent = new Intent();
                intent.putExtra("size", size);
                intent.putExtra("position", position);
                intent.putExtra("downloaded_size", downloaded_size);
                this.setResult(Activity.RESULT_OK, intent);
                this.finish();
                return;
            }
            if (position < downloaded_size) {
                Intent intent = new Intent();
                intent.putExtra("size", size);
                intent.putExtra("position", position);
                intent.putExtra("downloaded_size", downloaded_size);
                // Only saved stickers send the path list, so the caller can resolve the position
                // against it.
                intent.putExtra("downloadedStickers", this.downloadedStickers);
                this.setResult(Activity.RESULT_OK, intent);
                this.finish();
                return;
            }
            // Must be set before downloadStickers, whose observer reads the tapped cell from items
            // when it is constructed.
            this.selectedPosition = position;
            this.downloadOffset = position - downloaded_size;
            this.downloadIfOnline();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
