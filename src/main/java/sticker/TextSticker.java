package sticker;

/**
 * Holder of text style values with no validation; setters store whatever they are given, such as
 * an alpha outside 0..255.
 */
public class TextSticker {
    private String fontName;
    private int rotation;
    private float letterSpacing;
    private float lineSpacing;
    private float strokeWidth;
    private int strokeColor;
    private float shadowDx;
    private String fontPath;
    private int textAlign;
    private int textSize;
    private int maxLength;
    private int textColor;
    private int width;
    private int height;
    private String imagePath;
    private int shadowColor;
    /**
     * 255 is fully opaque.
     */
    private int alpha = 255;
    private int shadowRadius = 0;
    private String text = "";

    /**
     * Defaults: opaque black text at size 20, maxLength 100, no letter or line spacing, a stroke
     * color of 0, which is fully transparent, and no shadow offset. fontName and imagePath start
     * null, while text and fontPath start empty. Stroke width, size, rotation, alignment and
     * shadow color start at 0.
     */
    public TextSticker() {
        this.letterSpacing = 0f;
        this.lineSpacing = 0f;
        this.textSize = 20;
        this.maxLength = 100;
        this.textColor = 0xFF000000;
        this.strokeColor = 0;
        this.shadowDx = 0f;
        this.fontPath = "";
    }
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }
    public void setFontName(String fontName) {
        this.fontName = fontName;
    }
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
    public void setTextAlign(int textAlign) {
        this.textAlign = textAlign;
    }
    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }
    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }
    public void setShadowDx(float shadowDx) {
        this.shadowDx = shadowDx;
    }
    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }
    public void setShadowRadius(int shadowRadius) {
        this.shadowRadius = shadowRadius;
    }
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
    public void setText(String text) {
        this.text = text;
    }
    public void setWidth(int width) {
        this.width = width;
    }
    public void setHeight(int height) {
        this.height = height;
    }
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }
    public void setUnusedInt1(int unused) {
    }
    public void setUnusedInt2(int unused) {
    }
    public void setUnusedInt3(int unused) {
    }
    public void setUnusedInt4(int unused) {
    }
    public void setUnusedString1(String unused) {
    }
    public void setUnusedInt5(int unused) {
    }
    public void setUnusedString2(String unused) {
    }
    public int getAlpha() {
        return alpha;
    }
    public int getShadowRadius() {
        return shadowRadius;
    }
    public String getText() {
        return text;
    }
    public String getFontName() {
        return fontName;
    }
    public int getRotation() {
        return rotation;
    }
    public int getTextAlign() {
        return textAlign;
    }
    public float getLetterSpacing() {
        return letterSpacing;
    }
    public float getLineSpacing() {
        return lineSpacing;
    }
    public float getStrokeWidth() {
        return strokeWidth;
    }
    public int getStrokeColor() {
        return strokeColor;
    }
    public float getShadowDx() {
        return shadowDx;
    }
    public String getFontPath() {
        return fontPath;
    }
    public int getTextSize() {
        return textSize;
    }
    public int getMaxLength() {
        return maxLength;
    }
    public int getTextColor() {
        return textColor;
    }
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
    public String getImagePath() {
        return imagePath;
    }
    public int getShadowColor() {
        return shadowColor;
    }
}
