/*
 * Runs the sticker picker. onCreate wires the views and starts initStickerGrid, whose RxJava chain
 * runs prepareStickerLists on an io thread to fill stickerItems and build stickerAdapter, then
 * attaches the adapter on the main thread. Taps arrive through onItemAction, which either returns
 * a result and finishes, or stores selectedPosition and pendingOffset and starts
 * downloadStickersInBackground. That chain saves one URL into stickerDir on an io thread, then
 * reloads the folder lists and swaps the tapped cell on the main thread. stickerDir,
 * downloadedStickers and missingStickerUrls stay null until prepareStickerLists runs, and both
 * chains share them.
 */
package quanero.apps.weddingcardmaker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

/**
 * Sticker picker. The grid lists built-in drawables first, then files already in stickerDir, then
 * URLs not yet downloaded, but the URLs only when NetworkUtils.isNetworkAvailable(...) is true. Picking an on-device item
 * returns it through setResult. Picking a URL downloads it first.
 */
public class Stickers_ActivityLandscape extends AppCompatActivity implements StickerAdapter.OnItemActionListener {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Adapter items in grid order: Integer drawable ids first, then String file paths, then String
     * URLs. Entries are compared with indexOf to find a tapped cell again.
     */
    private final ArrayList<Object> stickerItems = new ArrayList<>();
    /**
     * Absolute paths of the files in stickerDir, sorted. loadDownloadedStickers rebuilds this list
     * in place.
     */
    private ArrayList<String> downloadedStickers;
    /**
     * URLs from stickerUrls that have no file of the same name in stickerDir, kept in stickerUrls
     * order. pendingOffset indexes into this list.
     */
    private ArrayList<String> missingStickerUrls;
    /**
     * The file written by the latest download. onNext sets it and onComplete reads it.
     */
    private File selectedFile;
    /**
     * Grid position tapped for download. After the download, the adapter item tapped there is
     * replaced by the new file path.
     */
    private int selectedPosition;
    /**
     * Index into missingStickerUrls for the next download: the tapped position minus the number of
     * on-device items.
     */
    private int pendingOffset;
    private StickerAdapter stickerAdapter;
    private String stickerDir;
    /**
     * Weak handle to this activity, passed to the adapter as its listener.
     */
    private WeakReference<Stickers_ActivityLandscape> activityRef;

    // <editor-fold defaultstate="collapsed" desc="Sticker Resource IDs and URLs">
    private final int[] localStickerResIds = {
            R.drawable.sticker1, R.drawable.sticker2, R.drawable.sticker3,
            R.drawable.sticker4, R.drawable.sticker5, R.drawable.sticker6,
            R.drawable.sticker7, R.drawable.sticker8, R.drawable.sticker9,
            R.drawable.sticker10
    };

    /**
     * A URL counts as downloaded when stickerDir holds a file named after the URL's last path
     * segment.
     */
    private final String[] stickerUrls = {
            "https://cdn.example/stickers/11.png",
            "https://cdn.example/stickers/12.png",
            "https://cdn.example/stickers/13.png",
            "https://cdn.example/stickers/14.png",
            "https://cdn.example/stickers/15.png",
            "https://cdn.example/stickers/16.png",
            "https://cdn.example/stickers/17.png",
            "https://cdn.example/stickers/18.png",
            "https://cdn.example/stickers/19.png",
            "https://cdn.example/stickers/20.png",
            "https://cdn.example/stickers/21.png",
            "https://cdn.example/stickers/22.png",
            "https://cdn.example/stickers/23.png",
            "https://cdn.example/stickers/24.png",
            "https://cdn.example/stickers/25.png",
            "https://cdn.example/stickers/26.png",
            "https://cdn.example/stickers/27.png",
            "https://cdn.example/stickers/28.png",
            "https://cdn.example/stickers/29.png",
            "https://cdn.example/stickers/30.png",
            "https://cdn.example/stickers/31.png",
            "https://cdn.example/stickers/32.png",
            "https://cdn.example/stickers/33.png",
            "https://cdn.example/stickers/34.png",
            "https://cdn.example/stickers/35.png",
            "https://cdn.example/stickers/36.png",
            "https://cdn.example/stickers/37.png",
            "https://cdn.example/stickers/38.png",
            "https://cdn.example/stickers/39.png",
            "https://cdn.example/stickers/40.png",
            "https://cdn.example/stickers/41.png",
            "https://cdn.example/stickers/42.png",
            "https://cdn.example/stickers/43.png",
            "https://cdn.example/stickers/44.png",
            "https://cdn.example/stickers/45.png",
            "https://cdn.example/stickers/46.png",
            "https://cdn.example/stickers/47.png",
            "https://cdn.example/stickers/48.png",
            "https://cdn.example/stickers/49.png",
            "https://cdn.example/stickers/50.png",
            "https://cdn.example/stickers/51.png",
            "https://cdn.example/stickers/52.png",
            "https://cdn.example/stickers/53.png",
            "https://cdn.example/stickers/54.png",
            "https://cdn.example/stickers/55.png",
            "https://cdn.example/stickers/56.png",
            "https://cdn.example/stickers/57.png",
            "https://cdn.example/stickers/58.png",
            "https://cdn.example/stickers/59.png",
            "https://cdn.example/stickers/60.png",
            "https://cdn.example/stickers/61.png",
            "https://cdn.example/stickers/62.png",
            "https://cdn.example/stickers/63.png",
            "https://cdn.example/stickers/64.png",
            "https://cdn.example/stickers/65.png",
            "https://cdn.example/stickers/66.png",
            "https://cdn.example/stickers/67.png",
            "https://cdn.example/stickers/68.png",
            "https://cdn.example/stickers/69.png",
            "https://cdn.example/stickers/70.png",
            "https://cdn.example/stickers/71.png",
            "https://cdn.example/stickers/72.png",
            "https://cdn.example/stickers/73.png",
            "https://cdn.example/stickers/74.png",
            "https://cdn.example/stickers/75.png",
            "https://cdn.example/stickers/76.png",
            "https://cdn.example/stickers/77.png",
            "https://cdn.example/stickers/78.png",
    };
    // </editor-fold>


    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Rebuilds downloadedStickers from the files in stickerDir, sorted with FileNameComparator.ORDER. Does nothing
     * while stickerDir is null, that is, before prepareStickerLists has set it. The folder is
     * created when absent.
     */
    private void loadDownloadedStickers() {
        try {
            // Each caller sets stickerDir first. Without it, new File would be given null.
            if (this.stickerDir == null) return;

            try {
                File stickerDir = new File(this.stickerDir);
                if (!stickerDir.exists()) {
                    stickerDir.mkdirs();
                }

                // The list is cleared before refilling, so paths of deleted files do not linger.
                // If listFiles returns null, for example when the folder can't be read, the list
                // stays empty.
                downloadedStickers.clear();
                File[] downloadedStickerFiles = stickerDir.listFiles();

                if (downloadedStickerFiles != null) {
                    Arrays.sort(downloadedStickerFiles, FileNameComparator.ORDER);
                    if (downloadedStickerFiles.length > 0) {
                        for (File file : downloadedStickerFiles) {
                            downloadedStickers.add(file.getAbsolutePath());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the grid from the chain started by emptyStringSource. onStart() shows the progress bar. onComplete()
     * hides it and attaches stickerAdapter, which only exists once prepareStickerLists has run.
     * onError is empty.
     */
    private void initStickerGrid() {
        try {
            // subscribeOn runs prepareDataFromTrigger on an io thread. observeOn delivers the
            // callbacks on the main thread, where views may be touched.
            disposables.add(
                    Stickers_ActivityLandscape.emptyStringSource()
                            .map(Stickers_ActivityLandscape.this::prepareDataFromTrigger)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableObserver<Boolean>() {
                                @Override
                                public void onNext(Boolean aBoolean) {
                                }

                                @Override
                                public void onComplete() {
                                    try {
                                        progressBar.setVisibility(View.GONE);
                                        recyclerView.setHasFixedSize(true);
                                        // Replaces the layout manager set in onCreate with a new
                                        // three-column one.
                                        recyclerView.setLayoutManager(new GridLayoutManagerWrapper(Stickers_ActivityLandscape.this.getApplicationContext(), 3));
                                        recyclerView.setAdapter(stickerAdapter);
                                        // activityRef.get() returns null only if this activity has
                                        // been collected, in which case the adapter is passed
                                        // null.
                                        stickerAdapter.setListener(activityRef.get());
                                        recyclerView.scrollToPosition(0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                }

                                @Override
                                protected void onStart() {
                                    super.onStart();
                                    try {
                                        if (Stickers_ActivityLandscape.this.progressBar.getVisibility() == View.GONE) {
                                            Stickers_ActivityLandscape.this.progressBar.setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the io thread. It sets stickerDir first, because loadDownloadedStickers returns
     * early without it and filterMissingStickers reads it. It always returns false. If an
     * exception occurs before the last step, it is printed and stickerAdapter stays null;
     * onComplete then catches the failed setListener call.
     */
    private Boolean prepareStickerLists() {
        try {
            stickerDir = StorageHelper.getStorageDirectory(getApplicationContext()) + "/WEDDING CARD MAKER/.Wedding Stickers";
            downloadedStickers = new ArrayList<>();
            missingStickerUrls = new ArrayList<>();
            loadDownloadedStickers();
            filterMissingStickers();
            for (int stickerResId : this.localStickerResIds) {
                stickerItems.add(stickerResId);
            }
            stickerItems.addAll(downloadedStickers);
            // URL cells are added only when online, so offline the grid holds only on-device
            // items, and a tap at or past the boundary is never a URL cell.
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) stickerItems.addAll(missingStickerUrls);
            // The third argument counts on-device items, built-ins plus files, which is where URL
            // items begin. For example, 10 built-ins and 4 files put the first URL at position 14.
            stickerAdapter = new StickerAdapter(getApplicationContext(), stickerItems, localStickerResIds.length + downloadedStickers.size(), -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Emits one empty string, so the chain runs prepareStickerLists once per subscription.
     */
    private static Observable<String> emptyStringSource(){
        return Observable.just("");
    }

    /**
     * Method reference target for map. The trigger string is not used.
     */
    private Boolean prepareDataFromTrigger(String trigger){
        return prepareStickerLists();
    }

    /**
     * Shows a toast instead of downloading when NetworkUtils.isNetworkAvailable(...) is false.
     */
    private void downloadIfOnline() {
        try {
            if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
                downloadStickersInBackground();
            else
                Toast.makeText(getApplicationContext(), "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads missingStickerUrls at pendingOffset. onNext() stores the returned path. onComplete() reloads the
     * folder, swaps the tapped grid item for the file, and recomputes the missing URLs.
     */
    private void downloadStickersInBackground() {
        try {
            disposables.add(
                    Stickers_ActivityLandscape.this.positionSource()
                            .map(Stickers_ActivityLandscape.this::downloadSticker)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableObserver<String>() {
                                // The tapped cell of this download, found again when it
                                // completes: a later tap changes selectedPosition, and other
                                // completions move the cells.
                                private final Object tappedItem = stickerItems.get(selectedPosition);

                                @Override
                                public void onNext(String stickerFilePath) {
                                    selectedFile = new File(stickerFilePath);
                                }

                                @Override
                                public void onComplete() {
                                    try {
                                        // Runs only after onNext, so selectedFile already points
                                        // at the new file.
                                        progressBar.setVisibility(View.GONE);
                                        loadDownloadedStickers();
                                        // After the reload, downloadedStickers includes the new
                                        // file, so the count passed here counts it too. For
                                        // example, 10 built-ins and 5 files give 15.
                                        stickerAdapter.replaceItem(selectedFile.getAbsolutePath(), stickerItems.indexOf(tappedItem), localStickerResIds.length + downloadedStickers.size());
                                        // Recomputed after the reload, so the saved URL is gone
                                        // from missingStickerUrls before the next tap takes an
                                        // offset from it.
                                        filterMissingStickers();
                                        // Scrolls to the last on-device index, which is 14 in that
                                        // example.
                                        recyclerView.smoothScrollToPosition((localStickerResIds.length + downloadedStickers.size()) - 1);
                                        Toast.makeText(Stickers_ActivityLandscape.this.getApplicationContext(), "Sticker Downloaded", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // A failed download hides the spinner and tells the user; the
                                    // item stays pending.
                                    try {
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(Stickers_ActivityLandscape.this.getApplicationContext(), "Sticker Download Failed", Toast.LENGTH_SHORT).show();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                protected void onStart() {
                                    super.onStart();
                                    try {
                                        progressBar.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves missingStickerUrls[offset] into stickerDir under the URL's last path segment and
     * returns the absolute path. A failure ends in an exception rather than a return value.
     */
    private String downloadSticker(int offset) {
        File file = null;
        try {
            File stickerDir = new File(this.stickerDir);
            String urlStr = missingStickerUrls.get(offset);
            URL url = new URL(urlStr);
            URLConnection connection = url.openConnection();
            connection.connect();
            InputStream inputStream = url.openStream();
            InputStream bufferedInputStream = new BufferedInputStream(inputStream, 8192);
            String urlPath = url.getPath();
            String fileName = null;
            if (urlPath != null)
                fileName = urlPath.substring(urlPath.lastIndexOf('/'));
            if (fileName != null)
                file = new File(stickerDir, fileName);
            if (file != null)
                file.createNewFile();
            Objects.requireNonNull(file);
            OutputStream fileOutputStream = new FileOutputStream(file);
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = bufferedInputStream.read(buffer)) != -1)
                fileOutputStream.write(buffer, 0, length);
            fileOutputStream.flush();
            fileOutputStream.close();
            bufferedInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file would count as downloaded by its name, so it is removed and
            // the failure reaches onError.
            if (file != null) {
                file.delete();
                file = null;
            }
        }
        // A null file here comes only from the catch above. requireNonNull then throws
        // NullPointerException, so the caller gets no path.
        Objects.requireNonNull(file);
        return file.getAbsolutePath();
    }

    private Observable<Integer> positionSource(){
        return Observable.just(pendingOffset);
    }

    private void onBackClicked(View v) {
        try {
            onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds missingStickerUrls by comparing each URL's last path segment with the file names in
     * stickerDir. For example, a URL ending in /15.png is skipped when 15.png exists. An empty
     * folder, or a null from listFiles, marks every URL missing. Order follows stickerUrls, which
     * is also the order the URL cells are added in.
     */
    private void filterMissingStickers() {
        try {
            missingStickerUrls.clear();
            File stickerDir = new File(this.stickerDir);
            if (!stickerDir.exists()) {
                stickerDir.mkdirs();
            }
            File[] downloadedFiles = stickerDir.listFiles();
            if (downloadedFiles == null || downloadedFiles.length == 0) {
                Collections.addAll(missingStickerUrls, stickerUrls);
                return;
            }
            try {
                for (String url : stickerUrls) {
                    boolean alreadyDownloaded = false;
                    String lastSegment = url.substring(url.lastIndexOf("/") + 1);
                    for (File file : downloadedFiles) {
                        // Exact, case-sensitive name match. Any file with that name counts,
                        // whatever its size.
                        if (lastSegment.equals(file.getName())) {
                            alreadyDownloaded = true;
                            break;
                        }
                    }
                    if (!alreadyDownloaded) {
                        missingStickerUrls.add(url);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-right transition pair when leaving. onCreate plays the slide-left pair
        // when entering.
        overridePendingTransition(R.anim.slide_right_out_pending, R.anim.slide_right_in_pending);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_layout);
        try {
            overridePendingTransition(R.anim.slide_left_in_pending, R.anim.slide_left_out_pending);
            this.recyclerView = findViewById(R.id.grid_recycler);
            this.progressBar = findViewById(R.id.progress_bar);
            ImageView backButton = findViewById(R.id.back);
            this.recyclerView.setHasFixedSize(true);
            backButton.setOnClickListener(this::onBackClicked);
            // Set before initStickerGrid, whose onComplete reads activityRef.
            this.activityRef = new WeakReference<>(this);
            this.recyclerView.setLayoutManager(new GridLayoutManagerWrapper(getApplicationContext(), 3));
            initStickerGrid();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemAction(int position, int totalcount, int downloadedStickerCount) {
        try {
            Intent data;
            // Built-in stickers are returned directly.
            if (position < localStickerResIds.length) {
                data = new Intent();
                // The result carries the grid size, the tapped position and the on-device count.
                data.putExtra("size", totalcount);
                data.putExtra("position", position);
                data.putExtra("downloaded_size", downloadedStickerCount);
                setResult(RESULT_OK, data);
                finish();
                return;
            }

            // Positions from the built-in count up to downloadedStickerCount-1 are files. Their
            // result also carries the whole downloadedStickers path list.
            if (position < downloadedStickerCount) {
                data = new Intent();
                data.putExtra("size", totalcount);
                data.putExtra("position", position);
                data.putExtra("downloaded_size", downloadedStickerCount);
                data.putExtra("downloadedStickers", downloadedStickers);
                setResult(RESULT_OK, data);
                finish();
            } else {
                // Not yet downloaded: offset into the list of missing sticker URLs.
                selectedPosition = position;
                // missingStickerUrls holds the URL cells in grid order, so subtracting the
                // on-device count gives the URL's index in that list.
                pendingOffset = position - downloadedStickerCount;
                downloadIfOnline();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
