package quanero.apps.weddingcardmaker;

import java.util.ArrayList;

import quanero.apps.weddingcardmaker.media.Media;

// Singleton
public class MediaRepository {

    /**
     * Each list is null until its setter runs. Getters return the stored list itself, so a change
     * by one caller is seen by all.
     */
    private ArrayList<Media> galleryMedia;
    public static MediaRepository instance;

    private ArrayList<Media> cameraMedia;
    private ArrayList<Media> videoMedia;
    private ArrayList<Media> recentMedia;
    private ArrayList<Media> savedVideoMedia;

    /**
     * Created on first call. instance is public, so any code can replace or clear it, and the next
     * call then creates a new one.
     */
    public static MediaRepository getInstance() {
        if (instance == null) {
            instance = new MediaRepository();
        }
        return instance;
    }

    public static void createInstanceIfNeeded() {
        if (instance == null) {
            instance = new MediaRepository();
        }
    }

    public ArrayList<Media> getRecentMedia() {
        return recentMedia;
    }

    public ArrayList<Media> getGalleryMedia() {
        return galleryMedia;
    }

    public ArrayList<Media> getCameraMedia() {
        return cameraMedia;
    }

    public ArrayList<Media> getVideoMedia() {
        return videoMedia;
    }

    public void setRecentMedia(ArrayList<Media> recentMedia) {
        this.recentMedia = recentMedia;
    }

    public void setGalleryMedia(ArrayList<Media> galleryMedia) {
        this.galleryMedia = galleryMedia;
    }

    public void setCameraMedia(ArrayList<Media> cameraMedia) {
        this.cameraMedia = cameraMedia;
    }

    public void setVideoMedia(ArrayList<Media> videoMedia) {
        this.videoMedia = videoMedia;
    }

    public ArrayList<Media> getSavedVideoMedia() {
        return savedVideoMedia;
    }

    public void setSavedVideoMedia(ArrayList<Media> savedVideoMedia) {
        this.savedVideoMedia = savedVideoMedia;
    }
}
