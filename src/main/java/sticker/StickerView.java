/*
 * A movable sticker: a RelativeLayout holding a border image, the main image and four corner
 * handles for delete, flip, rotate and resize. As a GestureAttacher.GestureCallback, it passes its
 * touch callbacks on to an optional StickerListener, and the scale and rotate handles report to
 * that listener through their own touch listeners. Resizing rewrites the layout params' width,
 * height and margins, then commits them to viewWidth, viewHeight and componentPosition on release.
 * Rotation sets the whole view's rotation from the finger's angle around its center.
 * getComponentInfo snapshots image, tint, alpha, feather, size, position and rotation into a
 * StickerInfo, and setComponentInfo restores one onto a view that initView has already built.
 */
package sticker;

import android.animation.AnimatorInflater;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.bumptech.glide.Glide;
import gesture.GestureAttacher;
import imaging.BitmapLoader;
import quanero.apps.weddingcardmaker.R;

public class StickerView extends RelativeLayout implements GestureAttacher.GestureCallback {

	// Components of view
	public ImageView mainImage;

	/**
	 * Border image and the four corner handles; setBorderVisibility shows or hides all five
	 * together.
	 */
	private ImageView borderView, scaleButton, flipButton, rotateButton, deleteButton;

	// variables use for maintain component
	private int bitmapWidth, bitmapHeight, iconSize, viewWidth, viewHeight, bgResId;

	private Context context;
	/**
	 * Latest finger angle in degrees around the sticker's center, set on each rotate-handle move
	 * and read through getRotationAngle.
	 */
	private double currentAngle = 0;
	private Bitmap mainBitmap = null;
	/**
	 * Screen-space center of the sticker, captured on rotate-handle down and held fixed for the
	 * rest of that gesture.
	 */
	float centerX = 0,centerY = 0;
	private String colorType = "colored";
	/**
	 * Offset between the view's rotation and the finger angle at rotate-handle down, so the
	 * sticker does not jump to the finger's angle when the drag starts.
	 */
	double rotationDelta = 0.0;
	/**
	 * Saved margins as "left,top"; written on scale release and parsed by setComponentInfo, which
	 * treats an empty string as no margins.
	 */
	private String componentPosition = "0,0";
	float mainHeight= 0.0f;
	private float mainWidth= 0.0f;
	/**
	 * hueProg and alphaProg mirror the last hue and alpha applied; alphaProg starts at 255, fully
	 * opaque for ImageView.setAlpha(int).
	 */
	private int hueProg = 1,alphaProg= 255,color = 0;
	/**
	 * borderVisible records the last setBorderVisibility argument; hasColorFilter makes hiding
	 * also apply a fixed tint.
	 */
	private boolean borderVisible, hasColorFilter = false;
	private int lastLeft = 0;

	/**
	 * Must run before setStrPath, which decodes using the larger of these two sizes; fractions are
	 * truncated.
	 */
	public void setBitmapSize(float width, float height) {
		this.bitmapHeight = (int) height;
		this.bitmapWidth = (int) width;
	}
	private StickerListener listener = null;
	/**
	 * Rotation restored by setComponentInfo; initView seeds it from the view's own rotation.
	 */
	private float rotation;

	/**
	 * Installs a new GestureAttacher on this view when enabled, or removes the touch listener when
	 * not, and returns the flag passed in. Each enable creates a fresh attacher.
	 */
	public boolean setTouchEnabled(boolean isTouchEnabled) {
		if (isTouchEnabled) {
			setOnTouchListener(new GestureAttacher().setEnabled(true).attachTo(this));
			return true;
		}
		setOnTouchListener(null);
		return false;
	}

	public StickerView setStickerListener(StickerListener stickerListener) {
		this.listener = stickerListener;
		return this;
	}

	/**
	 * The three touch callbacks pass the sticker on to the listener when one is set; with none
	 * they do nothing.
	 */
	@Override
	public void onTouchDown(View view) {
		if (listener != null) {
			listener.onTouchDown(view);
		}
	}

	@Override
	public void onTouchUp(View view) {
		if (listener != null) {
			listener.onTouchUp(view);
		}
	}

	@Override
	public void onTouchMove(View view) {
		if (listener != null) {
			listener.onTouchMove(view);
		}
	}

	/**
	 * One instance each, shared by every event of the scale and rotate handles.
	 */
	private final OnTouchListener touchListener = new ScaleTouchListener();

	private final OnTouchListener rotateListener = new RotateTouchListener();

	/**
	 * Only constructor; initView builds the children and sets a 200dp square size before the view
	 * is added anywhere.
	 */
	public StickerView(Context context) {
		super(context);
		initView(context);
	}


	/**
	 * Events fired by the rotate and scale handles (down, move, up), by the touch callbacks, and
	 * by the delete handle after the view has been removed.
	 */
	public interface StickerListener {

		void onRotateDown(View sticker);

		void onRotateMove(View sticker);

		void onRotateUp(View sticker);
		
		void onScaleMove(View sticker);

		void onScaleDown(View sticker);

		void onScaleUp(View sticker);

        void onTouchDown(View sticker);

        void onTouchMove(View sticker);

        void onTouchUp(View sticker);

        void onDelete();
	}

	public int getAlphaProg() {
		return alphaProg;
	}

	public boolean getBorderVisbilty() {
		return borderVisible;
	}

	public int getColor() {
		return color;
	}

	public String getColorType() {
		return colorType;
	}

	// get component info
	public StickerInfo getComponentInfo() {
		// x, y and rotation come from the view and the flip from mainImage's rotationY; the extra
		// fields are always 0 or empty. Type is left unset, so setComponentInfo's flip-handle rule
		// only acts when the caller sets it.
		StickerInfo svInfo = new StickerInfo();
		svInfo.setX(StickerView.this.getX());
		svInfo.setY(StickerView.this.getY());
		svInfo.setViewWidth(viewWidth);
		svInfo.setViewHeight(viewHeight);
		svInfo.setBgResId(bgResId);
		svInfo.setColor(color);
		svInfo.setMainImageUri(mainImageUri);
		svInfo.setAlphaProg(alphaProg);
		svInfo.setColorType(colorType);
		svInfo.setFeather(feather);
		svInfo.setMainBitmap(mainBitmap);
		svInfo.setRotation(StickerView.this.getRotation());
		svInfo.setRotationY(mainImage.getRotationY());
		svInfo.setRatationX(this.ratationX);
		svInfo.setRatationY(this.ratationY);
		svInfo.setMainWidth((int)this.mainWidth);
		svInfo.setMainHeight((int)this.mainHeight);
		svInfo.setStrPath(this.strPath);
		svInfo.setHueProg(hueProg);
		svInfo.setExtraInt(0);
		svInfo.setComponentPosition(componentPosition);
		svInfo.setExtraString("");
		svInfo.setExtraText("");
		return svInfo;
	}
	
	public int getHueProg() {
		return hueProg;
	}
	
	public float getMainHeight() {
		return mainHeight;
	}
	
	public Bitmap getMainImageBitmap() {
		return mainBitmap;
	}
	
	public Uri getMainImageUri() {
		return mainImageUri;
	}
	
	public float getMainWidth() {
		return mainWidth;
	}
	
	public int getRatationX() {
		return ratationX;
	}
	
	public int getRatationY() {
		return ratationY;
	}
	
	public int getfeather() {
		return feather;
	}

	/**
	 * Goes through applyAlpha, so the stored alphaProg changes only if the call succeeds.
	 */
	public void setAlphaProg(int alpha) {
		applyAlpha(alpha);
	}

	/**
	 * Looks up a drawable whose resource name is the decimal text of resId, not resId itself;
	 * getIdentifier returns 0 when no such name exists. bgResId is stored either way, and
	 * setComponentInfo uses a nonzero value to choose this path over mainBitmap.
	 */
	public void setBgDrawable(int resId) {
		Glide.with(context)
				.load(getResources().getIdentifier(String.valueOf(resId), "drawable", context.getPackageName()))
				.into(mainImage);
		bgResId = resId;
	}

	/**
	 * Hiding removes the border image, all four handles and the background. Showing restores them
	 * only if the border is not already visible, which skips redundant background reloads.
	 */
	public void setBorderVisibility(boolean visibility) {
		borderVisible = visibility;
		if (!visibility) {
			borderView.setVisibility(View.GONE);
			scaleButton.setVisibility(View.GONE);
			flipButton.setVisibility(View.GONE);
			rotateButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			this.setBackgroundResource(0);
			if (hasColorFilter) {
				mainImage.setColorFilter(Color.parseColor("#303828"));
			}
			return;
		}
		if (borderView.getVisibility() != View.VISIBLE) {
			borderView.setVisibility(View.VISIBLE);
			scaleButton.setVisibility(View.VISIBLE);
			flipButton.setVisibility(View.VISIBLE);
			rotateButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			// The shown state uses a different border drawable from the one initView sets.
			this.setBackgroundResource(R.drawable.sticker_border_gray1);
		}
	}

	/**
	 * color is stored only after setColorFilter returns; any exception is swallowed and the old
	 * value kept.
	 */
	public void setColor(int color) {
		try{
			mainImage.setColorFilter(color);
			this.color = color;
		} catch(Exception ex) {

		}
	}

	public void setColorType(String colorType) {
	    this.colorType = colorType;
    }

	// apply component info
	public void setComponentInfo(StickerInfo svInfo) {
		// The fields are read first, then applied in order: image, tint, rotation, alpha, size and
		// position, flip, tilt, and finally feather.
		viewWidth = svInfo.getViewWidth();
		viewHeight = svInfo.getViewHeight();
		feather = svInfo.getFeather();
		bgResId = svInfo.getBgResId();
		mainImageUri = svInfo.getMainImageUri();
		mainBitmap = svInfo.getMainBitmap();
		rotation = svInfo.getRotation();
		color = svInfo.getColor();
		float rotationY = svInfo.getRotationY();
		alphaProg = svInfo.getAlphaProg();
		strPath = svInfo.getStrPath();
		colorType = svInfo.getColorType();
		hueProg = svInfo.getHueProg();
		componentPosition = svInfo.getComponentPosition();

		// A nonzero bgResId wins over mainBitmap, so a restored drawable sticker ignores any
		// bitmap in the info at this step.
		if (bgResId == 0) {
			mainImage.setImageBitmap(mainBitmap);
		} else {
			setBgDrawable(bgResId);
		}

		// "white" stickers get a plain color filter; every other type goes through setHueProg,
		// which also filters with its argument.
		if(colorType.equals("white")) {
			setColor(color);
		} else {
			this.setHueProg(hueProg);
		}

		// Rotation is applied to the whole view, so the handles turn with the image.
		StickerView.this.setRotation(rotation);
		
		applyAlpha(alphaProg);

		// An empty position means size and x/y come from the info alone. Otherwise the string must
		// hold two comma-separated integers, or parseInt or the array index throws.
		if(componentPosition.equals("")) {
			getLayoutParams().width = viewWidth;
			getLayoutParams().height = viewHeight;
			setX(svInfo.getX());
			setY(svInfo.getY());
		} else {
			// Example: "40,25" sets leftMargin 40 and topMargin 25 before the x/y correction
			// below.
			final String[] marginCoord = componentPosition.split(",");
			int leftMargin = Integer.parseInt(marginCoord[0]);
			int topMargin  = Integer.parseInt(marginCoord[1]);

			((RelativeLayout.LayoutParams) getLayoutParams()).leftMargin = leftMargin;
			((RelativeLayout.LayoutParams) getLayoutParams()).topMargin  = topMargin;
			getLayoutParams().width = viewWidth;
			getLayoutParams().height = viewHeight;
			// the saved position includes the margins, so they are subtracted again
			setX(svInfo.getX() + leftMargin * -1);
			setY(svInfo.getY() + topMargin * -1);
		}

		// Types other than SHAPE and STICKER leave the flip handle as it was.
		if ("SHAPE".equals(svInfo.getType()))
		{
			flipButton.setVisibility(View.GONE);
		}
		if ("STICKER".equals(svInfo.getType()))
		{
			flipButton.setVisibility(View.VISIBLE);
		}
		
		// Flip is restored on mainImage only, and X tilt goes through setRatationx so ratationX is
		// saved too. Feather runs last because it always replaces the image set above, with
		// mainBitmap or its feathered copy.
		mainImage.setRotationY(rotationY);
		setRatationx(svInfo.getRatationX());
		setfeather(feather);
	}

	public void setHueProg(int progress) {
		hueProg = progress;
		if (progress == 0) {
			mainImage.setColorFilter(progress);
		} else if (progress == 100) {
			mainImage.setColorFilter(progress);
		} else {
			mainImage.setColorFilter(progress);
		}
	}

	/**
	 * Shows bmp without updating mainBitmap, so snapshots and setfeather still use the earlier
	 * bitmap.
	 */
	public void setMainImageBitmap(Bitmap bmp) {
		mainImage.setImageBitmap(bmp);
	}

	/**
	 * Stores the Uri for getComponentInfo and loads it into mainImage.
	 */
	public void setMainImageUri(Uri mainImageUri) {
		this.mainImageUri = mainImageUri;
		mainImage.setImageURI(mainImageUri);
	}
	
	/**
	 * Tilt angles in degrees, kept in step with mainImage by the two setters below and saved by
	 * getComponentInfo.
	 */
	private int ratationX = 0, ratationY = 0;
	
	public void setRatationx(int ratationx)
	{
		this.ratationX = ratationx;
		mainImage.setRotationX(ratationx);
	}
	
	public void setRatationy(int ratationY)
	{
		this.ratationY = ratationY;
		mainImage.setRotationY(ratationY);
	}

	public void setStickerAnimation(Animation stickerAnimation) {
		mainImage.startAnimation(stickerAnimation);
	}

	/**
	 * The animator resource must produce float values, since each update casts the animated value
	 * to float and uses it as mainImage's X rotation.
	 */
	public void setStickerAnimation1(Context pContext) {
		ValueAnimator animator = (ValueAnimator) AnimatorInflater.loadAnimator(pContext,R.animator.in_animation);



		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float animatedValue;
				animatedValue = (float)animation.getAnimatedValue();

				mainImage.setRotationX(animatedValue);
			}
		});
		animator.start();
	}

	/**
	 * Path of the last image set through setStrPath; saved and restored with the component info.
	 */
	private String strPath = "";
	/**
	 * Decodes the image at path with BitmapLoader, passing the larger of bitmapWidth and
	 * bitmapHeight as the size (300 by 500 gives 500); mainBitmap is not updated.
	 */
	public void setStrPath(String path)
	{
		this.mainImage.setImageBitmap(BitmapLoader.loadBitmap(context, Uri.parse(path), (this.bitmapHeight  >= this.bitmapWidth) ? this.bitmapHeight : this.bitmapWidth));
		this.strPath = path;
	}

	/**
	 * Nonzero progress shows a feathered copy of mainBitmap; zero shows mainBitmap unchanged. With
	 * mainBitmap null and nonzero progress, createFeatheredBitmap throws on getWidth and the catch
	 * only logs it.
	 */
	public void setfeather(int progress) {
		if (progress != 0) {

			try {
				mainImage.setImageBitmap(createFeatheredBitmap(mainBitmap, progress));
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			try {
				mainImage.setImageBitmap(mainBitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Draws a rectangle inset by feather pixels with a blur of the same radius, making an alpha
	 * mask that fades toward the edges, then draws bmp over it. Example: for 200 by 100 and
	 * feather 20, the solid core runs from (20,20) to (180,80) and alpha fades out around it.
	 */
	Bitmap createFeatheredBitmap(Bitmap bmp, int feather) {


		// Create a new Bitmap
		Bitmap fadeImage = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
		Canvas cvFade = new Canvas(fadeImage);
		Paint fadePaint = new Paint();
		fadePaint.setAntiAlias(true);
		fadePaint.setMaskFilter(new
				BlurMaskFilter(feather, BlurMaskFilter.Blur.NORMAL));
		Path fadePath = new Path();
		fadePath.moveTo(feather, feather);                         //Go pos
		fadePath.lineTo(cvFade.getWidth()-feather, feather);       //Top line
		fadePath.lineTo(cvFade.getWidth()-feather, cvFade.getHeight()-feather); //Right line
		fadePath.lineTo(feather, cvFade.getHeight()-feather);      //Bottom line
		fadePath.lineTo(feather, feather);                         //Left line
		fadePath.close();
		cvFade.drawPath(fadePath, fadePaint);

		// SRC_IN keeps bmp's color but takes alpha from the mask already drawn, so the path has to
		// be drawn before the bitmap.
		fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		cvFade.drawBitmap(bmp, 0, 0, fadePaint);





		return fadeImage;

	}

	/**
	 * Scales by the system display density and truncates, e.g. 25dp at density 2.0 gives 50px; the
	 * context argument does not change the result.
	 */
	public int dpToPx(Context pContext, int pDp) {
		Resources r = pContext.getResources();
		return (int) (pDp * Resources.getSystem().getDisplayMetrics().density);
	}

	public void initView(Context context) {

		this.context = context;
		mainImage = new ImageView(this.context);
		scaleButton = new ImageView(this.context);
		borderView = new ImageView(this.context);
		flipButton = new ImageView(this.context);
		rotateButton = new ImageView(this.context);
		deleteButton = new ImageView(this.context);

		// Handle size is also the minimum width and height the scale handle allows.
		iconSize = dpToPx(this.context, 25);
		viewWidth  = dpToPx(this.context, 200);
		viewHeight = dpToPx(this.context, 200);

		borderView.setImageResource(R.drawable.sticker_border_gray);
		Glide.with(this.context).load(R.mipmap.ic_resize).into(scaleButton);
		Glide.with(this.context).load(R.mipmap.ic_flip).into(flipButton);
		Glide.with(this.context).load(R.mipmap.ic_rotation).into(rotateButton);
		Glide.with(this.context).load(R.mipmap.ic_cancel).into(deleteButton);

		// Create layout params for each button

		RelativeLayout.LayoutParams mainImageParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Margins here are raw pixels, not dp.
		mainImageParams.setMargins(5, 5, 5, 5);
		mainImageParams.addRule(RelativeLayout.END_OF);

		// Handle corners: scale bottom-right, flip top-right, rotate bottom-left, delete top-left.
		LayoutParams logoParams = new LayoutParams(this.iconSize, this.iconSize);
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		logoParams.setMargins(5, 5, 5, 5);

		RelativeLayout.LayoutParams flip = new RelativeLayout.LayoutParams(this.iconSize, this.iconSize);
		flip.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		flip.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		flip.setMargins(5, 5, 5, 5);

		RelativeLayout.LayoutParams rotate = new RelativeLayout.LayoutParams(this.iconSize, this.iconSize);
		rotate.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rotate.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rotate.setMargins(5, 5, 5, 5);

		RelativeLayout.LayoutParams delete = new RelativeLayout.LayoutParams(this.iconSize, this.iconSize);
		delete.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		delete.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		delete.setMargins(5, 5, 5, 5);

		RelativeLayout.LayoutParams borderParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

		// Starting size of the sticker; the scale listener later edits these same params in place.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
		this.setLayoutParams(params);

		this.setBackgroundResource(R.drawable.textlib_border_gray);

		// Children draw in the order they are added, so the border sits under the image and the
		// handles draw on top.
		addView(borderView);
		borderView.setLayoutParams(borderParams);
		borderView.setScaleType(ImageView.ScaleType.FIT_XY);
		borderView.setTag("border_iv");

		addView(mainImage);
		mainImage.setLayoutParams(mainImageParams);

		addView(flipButton);
		flipButton.setLayoutParams(flip);
		flipButton.setOnClickListener(new FlipClickListener());

		addView(rotateButton);
		rotateButton.setLayoutParams(rotate);
		rotateButton.setOnTouchListener(rotateListener);

		addView(deleteButton);
		deleteButton.setLayoutParams(delete);
		deleteButton.setOnClickListener(new DeleteClickListener());

		addView(scaleButton);
		scaleButton.setLayoutParams(logoParams);
		// The scale and rotate handles use touch listeners for continuous drags; flip and delete
		// only need clicks.
		scaleButton.setOnTouchListener(touchListener);
		scaleButton.setTag("scale_iv");

		rotation = StickerView.this.getRotation();
		// Whole-sticker touch handling is on by default.
		setTouchEnabled(true);
	}

	/**
	 * Uses ImageView.setAlpha(int), range 0 to 255; alphaProg changes only if that call does not
	 * throw.
	 */
	public void applyAlpha(int alpha) {
		try {
			mainImage.setAlpha(alpha);
			alphaProg = alpha;
		} catch (Exception ex) {
		}
	}

	/**
	 * Detaches the sticker from its parent, which must be a non-null ViewGroup, then hides the
	 * handles and tells the listener.
	 */
	class DeleteClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			((ViewGroup) StickerView.this.getParent()).removeView(StickerView.this);
			setBorderVisibility(false);
			if (listener != null) {
				listener.onDelete();
			}
		}
	}

	class FlipClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Toggles mainImage between 0 and -180 degrees around Y, mirroring only the image; any
			// other value, such as one set by setRatationy, goes to -180.
			mainImage.setRotationY(mainImage.getRotationY() == -180f ? 0f : -180f);
			mainImage.invalidate();
			StickerView.this.requestLayout();
		}
	}

	// ScaleTouchListener
	class ScaleTouchListener implements OnTouchListener {

		@Override
		@SuppressLint({"NewApi", "ClickableViewAccessibility"})
		public boolean onTouch(View v, MotionEvent event) {

			// v is the scale handle, so its parent is this sticker; asking it not to intercept
			// also passes the request up to its ancestors.
			StickerView parent = (StickerView) v.getParent();
			int rawX = (int) event.getRawX();
			int rawY = (int) event.getRawY();
			// Assumes RelativeLayout params, as set in initView; edits are made on this shared
			// object and applied with setLayoutParams.
			LayoutParams params = (LayoutParams) StickerView.this.getLayoutParams();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}

				if (listener != null) {
					listener.onScaleDown(StickerView.this);
				}

				invalidate();

				// Down records finger position, size and margins; each move measures from these,
				// not from the previous move.
				downRawX = rawX;

				downRawY = rawY;

				startWidth = StickerView.this.getWidth();

				startHeight = StickerView.this.getHeight();

				int location[] = new int[2];
				StickerView.this.getLocationOnScreen(location);

				downLeftMargin = params.leftMargin;
				downTopMargin = params.topMargin;

				break;

			case MotionEvent.ACTION_UP:

				// Release commits the size and margins, e.g. margins 40 and 25 give
				// componentPosition "40,25".
				viewWidth  = StickerView.this.getLayoutParams().width;
				viewHeight = StickerView.this.getLayoutParams().height;
				lastLeft   = ((RelativeLayout.LayoutParams) getLayoutParams()).leftMargin;
				lastTop   = ((RelativeLayout.LayoutParams) getLayoutParams()).topMargin;
				componentPosition = String.valueOf(lastLeft) +","+String.valueOf(lastTop);

				if (listener != null) {
					listener.onScaleUp(StickerView.this);
				}
				break;

			case MotionEvent.ACTION_MOVE:

				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}

				if (listener != null) {
					listener.onScaleMove(StickerView.this);
				}

				// Drag direction in degrees, moved into the range 0 to 360.
				float angle = (float) Math.toDegrees(Math.atan2(rawY - downRawY, rawX - downRawX));

				if (angle < 0.0F) {
					angle += 360.0F;
				}

				int dx = rawX - downRawX;
				int dy = rawY - downRawY;

				double diagonalLength = Math.sqrt((dx * dx) + (dy * dy));

				// Projects the drag onto the sticker's own rotated axes. Example: at rotation 0 a
				// drag of (20,10) gives about (20,10); at rotation 90 a drag straight down (0,10)
				// gives about (10,0), widening the view. The casts truncate toward zero.
				int newDx = (int) (diagonalLength * Math.cos(Math.toRadians(
						angle - (float) getRotation())));
				int newDy = (int) (diagonalLength * Math.sin(Math.toRadians(
						angle - (float) getRotation())));
				// Size grows by twice the drag while the margin moves back by one drag, so the
				// center stays put: startWidth 200 and newDx 20 give width 240 and leftMargin
				// downLeftMargin minus 20.
				int newWidth = startWidth + newDx * 2;
				int newHeight = startHeight + newDy * 2;

				// Each axis updates only while its new size is above iconSize, so shrinking past
				// the handle size freezes that axis.
				if (newWidth > iconSize) {
					params.width = newWidth;
					params.leftMargin = downLeftMargin - newDx;
				}

				if (newHeight > iconSize) {
					params.height = newHeight;
					params.topMargin = downTopMargin - newDy;
				}

				StickerView.this.setLayoutParams(params);

				// Fires a long-click on this sticker at every move step.
				StickerView.this.performLongClick();
				break;

			case MotionEvent.ACTION_CANCEL:
			default:
				break;
			}
			// Every event is consumed, including cancel.
			return true;
		}
	}

	/**
	 * Scale-gesture state, set on scale-handle down.
	 */
	private int startWidth, startHeight;

	private int downRawX, downRawY;

	/**
	 * Top margin last committed on scale release; lastLeft is declared with the other fields
	 * above.
	 */
	private int lastTop = 0;
	/**
	 * Margins at scale-handle down.
	 */
	int downLeftMargin = 0, downTopMargin = 0;
	// RotateTouchListener
	class RotateTouchListener implements OnTouchListener {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// v is the rotate handle; its parent is the sticker being turned.
			StickerView parent = (StickerView) v.getParent();

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:

				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}

				if (listener != null) {
					listener.onRotateDown(StickerView.this);
				}

				// Center of the sticker's visible screen bounds, comparable with the raw touch
				// coordinates.
				Rect r = new Rect();
				((View) v.getParent()).getGlobalVisibleRect(r);

				centerX = r.exactCenterX();
				centerY = r.exactCenterY();

				startRotation = ((View) v.getParent()).getRotation();

				// Angle from the finger to the center in degrees, in the range -180 to 180.
				startAngle = Math.atan2(centerY - event.getRawY(), centerX
						- event.getRawX())
						* 180 / Math.PI;

				// Example: a view at 30 degrees and a start angle of 90 give a delta of -60;
				// moving the finger to 120 then sets rotation 60, so the sticker turns with the
				// finger.
				rotationDelta = startRotation - startAngle;
				break;

			case MotionEvent.ACTION_UP:

				if (listener != null) {
					listener.onRotateUp(StickerView.this);
				}

				break;

			case MotionEvent.ACTION_MOVE:

				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}

				if (listener != null) {
					listener.onRotateMove(StickerView.this);
				}

				// Measured against the center captured on down, so a move relies on a down having
				// run first.
				currentAngle = Math.atan2(centerY - event.getRawY(), centerX
						- event.getRawX())
						* 180 / Math.PI;
				((View) v.getParent()).setRotation((float) (getRotationAngle(StickerView.this) + rotationDelta));
				((View) v.getParent()).invalidate();
				v.getParent().requestLayout();
				break;

			case MotionEvent.ACTION_CANCEL:
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * Feather radius in pixels; initView does not apply it, so it only takes effect through
	 * setfeather or setComponentInfo.
	 */
	private int feather = 80;
	private Uri mainImageUri = null;

	/**
	 * Finger angle and view rotation at rotate-handle down.
	 */
	double startAngle = 0;

	double startRotation = 0;

	/**
	 * Static accessors expose private gesture and position state to other classes in the package.
	 * Writing that state mid-gesture changes what the next move computes, and the setters for
	 * position and size change only the fields, not the layout params.
	 */
	static double getRotationAngle(StickerView stickerView) {
		return stickerView.currentAngle;
	}

	static int getStartHeight(StickerView stickerView) {
		return stickerView.startHeight;
	}

	static int getStartWidth(StickerView stickerView) {
		return stickerView.startWidth;
	}

	static int getDownRawX(StickerView stickerView) {
		return stickerView.downRawX;
	}

	static int getDownRawY(StickerView stickerView) {
		return stickerView.downRawY;
	}

	static int getIconSize(StickerView stickerView) {
		return stickerView.iconSize;
	}

	static int getLastLeft(StickerView stickerView) {
		return stickerView.lastLeft;
	}

	static StickerListener getListener(StickerView stickerView) {
		return stickerView.listener;
	}

	static int getLastTop(StickerView stickerView) {
		return stickerView.lastTop;
	}

	static void setCurrentAngle(StickerView stickerView, double value) {
		stickerView.currentAngle = value;
	}

	static void setStartHeight(StickerView stickerView, int value) {
		stickerView.startHeight = value;
	}

	static void setStartWidth(StickerView stickerView, int value) {
		stickerView.startWidth = value;
	}

	static void setDownRawX(StickerView stickerView, int value) {
		stickerView.downRawX = value;
	}

	static void setDownRawY(StickerView stickerView, int value) {
		stickerView.downRawY = value;
	}

	static void setComponentPosition(StickerView stickerView, String value) {
		stickerView.componentPosition = value;
	}

	static void setViewHeight(StickerView stickerView, int value) {
		stickerView.viewHeight = value;
	}

	static void setLastLeft(StickerView stickerView, int value) {
		stickerView.lastLeft = value;
	}

	static void setLastTop(StickerView stickerView, int value) {
		stickerView.lastTop = value;
	}

	static void setViewWidth(StickerView stickerView, int value) {
		stickerView.viewWidth = value;
	}
}
