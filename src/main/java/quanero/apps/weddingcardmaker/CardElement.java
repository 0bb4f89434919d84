package quanero.apps.weddingcardmaker;

import java.io.Serializable;

/**
 * Plain state for one card element; no setter checks its value. Numeric fields start at 0, so
 * scaleX, scaleY and opacity stay 0 until set. Because the class is Serializable, its stored form
 * follows the field names and types. Renaming, retyping or adding a field changes the default
 * serial version, and data saved earlier no longer reads back.
 * Both card editors also keep a text sticker's style here, in fields named for other values.
 */
public class CardElement implements Serializable {

    private String text;
    private String fontName;
    private int kind;
    private int color;
    private int fontSize;
    private int left;
    private int top;
    private int align;
    private float depth;
    private float rotation;
    private float scaleY;
    private float scaleX;
    private int width;
    private int height;
    private float opacity;

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public float getDepth() {
        return depth;
    }

    public void setDepth(float depth) {
        this.depth = depth;
    }


    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
