package quanero.apps.weddingcardmaker;

import java.io.Serializable;

/**
 * The style of one text sticker in the card editors; no setter checks its value. Numeric fields
 * start at 0, so shadowSize, shadowRadius and opacity stay 0 until set. Because the class is
 * Serializable, its stored form follows the field names and types. Renaming, retyping or adding a
 * field changes the default serial version, and data saved earlier no longer reads back.
 */
public class CardElement implements Serializable {

    private String kind;
    private String text;
    private int textColor;
    private int textColorProgress;
    private int fontIndex;
    private int height;
    private int shadowColor;
    private int shadowColorProgress;
    private float shadowDx;
    private float shadowDy;
    private float shadowRadius;
    private float shadowSize;
    private int textSize;
    private int width;
    private float opacity;

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColorProgress() {
        return textColorProgress;
    }

    public void setTextColorProgress(int textColorProgress) {
        this.textColorProgress = textColorProgress;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getFontIndex() {
        return fontIndex;
    }

    public void setFontIndex(int fontIndex) {
        this.fontIndex = fontIndex;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public int getShadowColorProgress() {
        return shadowColorProgress;
    }

    public void setShadowColorProgress(int shadowColorProgress) {
        this.shadowColorProgress = shadowColorProgress;
    }

    public float getShadowDx() {
        return shadowDx;
    }

    public void setShadowDx(float shadowDx) {
        this.shadowDx = shadowDx;
    }


    public float getShadowRadius() {
        return shadowRadius;
    }

    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public float getShadowSize() {
        return shadowSize;
    }

    public void setShadowSize(float shadowSize) {
        this.shadowSize = shadowSize;
    }

    public float getShadowDy() {
        return shadowDy;
    }

    public void setShadowDy(float shadowDy) {
        this.shadowDy = shadowDy;
    }
}
