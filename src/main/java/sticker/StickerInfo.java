/*
 * Plain holder for a sticker's saved state, with each field read and written only through its own
 * getter and setter. There is no validation and no defaults beyond Java's zero and null. Fields
 * are independent: setting one never changes or clears another. For example, mainImageUri, strPath
 * and mainBitmap can all hold values at the same time. An instance built and never set reads back
 * as 0, 0f or null everywhere.
 */
package sticker;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * The saved state of a {@link StickerView}: position, size, image and its adjustments. type is
 * "SHAPE" or "STICKER".
 */
public class StickerInfo {
    /**
     * Float position, kept separately from the int viewWidth and viewHeight below.
     */
    private float x;
    private float y;
    private int viewWidth;
    private int viewHeight;
    private int bgResId;
    private int color;
    private Uri mainImageUri;
    private int alphaProg;
    private String colorType;
    private int feather;
    /**
     * Holds the Bitmap reference passed to setMainBitmap, not a copy, so a change to or recycling
     * of that bitmap elsewhere shows here too.
     */
    private Bitmap mainBitmap;
    /**
     * rotation and rotationY are floats. ratationX and ratationY below are separate int fields, so
     * setRatationY and setRotationY write different values.
     */
    private float rotation;
    private float rotationY;
    private int ratationX;
    private int ratationY;
    private int mainWidth;
    private int mainHeight;
    private String strPath;
    /**
     * alphaProg, feather and hueProg are stored exactly as given, with no range check in this
     * class.
     */
    private int hueProg;
    private int extraInt;
    private String componentPosition;
    private String extraString;
    private String extraText;
    private String type;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public int getBgResId() {
        return bgResId;
    }

    public void setBgResId(int bgResId) {
        this.bgResId = bgResId;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Uri getMainImageUri() {
        return mainImageUri;
    }

    public void setMainImageUri(Uri mainImageUri) {
        this.mainImageUri = mainImageUri;
    }

    public int getAlphaProg() {
        return alphaProg;
    }

    public void setAlphaProg(int alphaProg) {
        this.alphaProg = alphaProg;
    }

    public String getColorType() {
        return colorType;
    }

    public void setColorType(String colorType) {
        this.colorType = colorType;
    }

    public int getFeather() {
        return feather;
    }

    public void setFeather(int feather) {
        this.feather = feather;
    }

    public Bitmap getMainBitmap() {
        return mainBitmap;
    }

    public void setMainBitmap(Bitmap mainBitmap) {
        this.mainBitmap = mainBitmap;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotationY() {
        return rotationY;
    }

    public void setRotationY(float rotationY) {
        this.rotationY = rotationY;
    }

    public int getRatationX() {
        return ratationX;
    }

    public void setRatationX(int ratationX) {
        this.ratationX = ratationX;
    }

    public void setRatationY(int ratationY) {
        this.ratationY = ratationY;
    }

    public void setMainWidth(int mainWidth) {
        this.mainWidth = mainWidth;
    }

    public void setMainHeight(int mainHeight) {
        this.mainHeight = mainHeight;
    }

    public String getStrPath() {
        return strPath;
    }

    public void setStrPath(String strPath) {
        this.strPath = strPath;
    }

    public int getHueProg() {
        return hueProg;
    }

    public void setHueProg(int hueProg) {
        this.hueProg = hueProg;
    }

    public void setExtraInt(int extraInt) {
        this.extraInt = extraInt;
    }

    public String getComponentPosition() {
        return componentPosition;
    }

    public void setComponentPosition(String componentPosition) {
        this.componentPosition = componentPosition;
    }

    public void setExtraString(String extraString) {
        this.extraString = extraString;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public String getType() {
        return type;
    }
}
