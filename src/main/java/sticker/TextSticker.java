/*
 * Turns stored style values into a centred StaticLayout and draws it through the item's matrix,
 * vertically centred in a width-by-height box. Setters only store values; applyChanges reads the
 * text, typeface, colour, alpha, letter and line spacing, shadow layer, size and box, and rebuilds
 * both the layout and the transparent box drawable. draw uses whatever layout was built last.
 * StickerView2 scales the sticker from getDrawable's intrinsic size and positions it from getWidth
 * and getHeight.
 */
package sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import quanero.apps.weddingcardmaker.CardElement;

/**
 * A text sticker drawn by StickerView2; {@link #applyChanges()} lays the text out again.
 * Holder of text style values with no validation; setters store whatever they are given, such as
 * an alpha outside 0..255.
 */
public class TextSticker extends TransformableItem {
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
    private int alpha = 255;
    private int shadowRadius = 0;
    private String text = "";
    private float shadowLayerRadius;
    private float shadowDy;
    private Typeface typeface;
    private CardElement element;
    private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final GradientDrawable drawable = new GradientDrawable();
    /** Pixels per text-size unit; the size is in sp like the editors' preview TextViews. */
    private float scaledDensity = 1f;
    private StaticLayout layout;

    /**
     * Defaults are size 20, opaque black text and a max length of 100. The box stays 0×0, layout
     * null and scaledDensity 1, so nothing draws until applyChanges, and sizes are then taken as
     * pixels.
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
        drawable.setColor(Color.TRANSPARENT);
    }

    /**
     * width and height are the box in pixels (the editors pass the preview's padded measured
     * size), textSize is in sp (60, as the preview). The text is laid out at once.
     */
    public TextSticker(Context context, int width, int height, int textSize) {
        this();
        // Without a context scaledDensity stays 1, so textSize is taken as pixels.
        if (context != null) {
            scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        }
        this.width = width;
        this.height = height;
        this.textSize = textSize;
        applyChanges();
    }

    public void setElement(CardElement element) {
        this.element = element;
    }

    public CardElement getElement() {
        return element;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /** Same arguments as Paint.setShadowLayer; a radius of 0 removes the shadow. */
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        this.shadowLayerRadius = radius;
        this.shadowDx = dx;
        this.shadowDy = dy;
        this.shadowColor = color;
    }

    /**
     * Stores the box only; the layout and drawable keep the old size until applyChanges.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Lays the text out again from the current fields, wrapped at the box width as the editors'
     * preview TextView wraps it, so the lines fill the box the preview measured.
     */
    public void applyChanges() {
        textPaint.setTypeface(typeface);
        textPaint.setColor(textColor);
        // setAlpha after setColor replaces the colour's own alpha: 0x80FF0000 with alpha 255 draws
        // opaque, 300 is clamped to 255 and -5 to 0.
        textPaint.setAlpha(Math.max(0, Math.min(255, alpha)));
        textPaint.setLetterSpacing(letterSpacing);
        // Only shadowLayerRadius decides whether there is a shadow; the separate shadowRadius
        // field is not read here.
        if (shadowLayerRadius > 0) {
            textPaint.setShadowLayer(shadowLayerRadius, shadowDx, shadowDy, shadowColor);
        } else {
            textPaint.clearShadowLayer();
        }
        // 60 sp at a scaledDensity of 3.0 gives 180 px.
        float size = textSize * scaledDensity;
        textPaint.setTextSize(size);
        String shown = text == null ? "" : text;
        // A width of 0 or less wraps at 1 px, so almost every character gets its own line.
        int boxWidth = Math.max(1, width);
        // setLineSpacing adds lineSpacing pixels per line with a multiplier of 1; the letter
        // spacing set above is in ems.
        layout = StaticLayout.Builder.obtain(shown, 0, shown.length(), textPaint, boxWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(lineSpacing, 1f)
                .setIncludePad(true)
                .build();
        // The drawable never goes below 1×1, so StickerView2's division by intrinsic size never
        // gets 0 from here.
        drawable.setSize(Math.max(1, width), Math.max(1, height));
        drawable.setBounds(0, 0, Math.max(1, width), Math.max(1, height));
    }

    @Override
    public void draw(Canvas canvas) {
        // The layout is null only when the no-arg constructor was used and applyChanges has not
        // run.
        if (layout == null) {
            return;
        }
        canvas.save();
        // concat puts the text in the item's transformed space, so moves, scales and flips apply
        // to it.
        canvas.concat(getMatrix());
        // Vertically centred in the box.
        canvas.translate(0, (height - layout.getHeight()) / 2f);
        // A box 300 high with a 180 px layout shifts 60 px down; a layout taller than the box gets
        // a negative shift and overflows top and bottom equally.
        layout.draw(canvas);
        canvas.restore();
    }

    /** A transparent drawable whose intrinsic size is the box, read by StickerView2's fitting. */
    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    public float getShadowDy() {
        return shadowDy;
    }

    public float getShadowLayerRadius() {
        return shadowLayerRadius;
    }
    /**
     * Any int is stored; applyChanges clamps it when it builds the paint.
     */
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
    /**
     * A separate field from the shadow layer radius that applyChanges uses.
     */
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
    /**
     * The box width, which adjustStickerPosition uses to work out the free space before scaling.
     */
    @Override
    public int getWidth() {
        return width;
    }
    @Override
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
