/*
 * Holds one shared, lazily created instance that keeps five media lists: selected card, selected
 * video, deleted, saved card and saved video. Every list stays null until its setter runs. Getters
 * return the stored list itself, not a copy, so a change made through one caller is seen by every
 * other holder of that list. getInstance and createInstanceIfNeeded create the instance the same
 * way; the second one just returns nothing.
 */
package quanero.apps.weddingcardmaker;

import java.util.ArrayList;

import quanero.apps.weddingcardmaker.media.Media;

// Singleton
public class MediaRepository {

    private ArrayList<Media> selectedCardMedia;
    /**
     * Public and not final, so code outside the class can also replace or clear it directly.
     */
    public static MediaRepository instance;

    private ArrayList<Media> selectedVideoMedia;
    private ArrayList<Media> deletedMedia;
    private ArrayList<Media> savedCardMedia;
    private ArrayList<Media> savedVideoMedia;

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

    public ArrayList<Media> getSavedCardMedia() {
        return savedCardMedia;
    }

    public ArrayList<Media> getSelectedCardMedia() {
        return selectedCardMedia;
    }

    public ArrayList<Media> getSelectedVideoMedia() {
        return selectedVideoMedia;
    }

    public ArrayList<Media> getDeletedMedia() {
        return deletedMedia;
    }

    public void setSavedCardMedia(ArrayList<Media> savedCardMedia) {
        this.savedCardMedia = savedCardMedia;
    }

    public void setSelectedCardMedia(ArrayList<Media> selectedCardMedia) {
        this.selectedCardMedia = selectedCardMedia;
    }

    public void setSelectedVideoMedia(ArrayList<Media> selectedVideoMedia) {
        this.selectedVideoMedia = selectedVideoMedia;
    }

    public void setDeletedMedia(ArrayList<Media> deletedMedia) {
        this.deletedMedia = deletedMedia;
    }

    public ArrayList<Media> getSavedVideoMedia() {
        return savedVideoMedia;
    }

    public void setSavedVideoMedia(ArrayList<Media> savedVideoMedia) {
        this.savedVideoMedia = savedVideoMedia;
    }
}
