/*
 * A button element that draws either a prebuilt bitmap face (an image with its label baked in, or
 * an icon beside text) or, when no bitmap exists, a rectangle with centred text, and that reports
 * touches to a UiCallback. createResource sizes the button from the display dimensions and
 * sizeKoef, and builds the up, down and disabled faces. draw fades between the up and down states
 * using the press animation's value. touchEvent starts that animation and fires press, click,
 * toggle and release actions. The animation value and the checked flag are shared by all three
 * methods; a checked button stays resting at the pressed value.
 */
package org.valrevo.app.untangle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;

import java.util.ArrayList;

public class GameButton extends UiElement
{

	/**
	 * When non-null, draw takes the bitmap path. When null, it draws a rectangle with text using
	 * the colour fields.
	 */
	protected Bitmap bitmap;
	/**
	 * The pressed face. draw fades it in with alpha proportional to the animation value.
	 */
	protected Bitmap bitmapDown = null;
	/**
	 * Disabled faces are built only in the plain-bitmap branch of createResource. While both are
	 * null, a disabled bitmap button draws no face at all.
	 */
	private Bitmap bitmapDisable = null;
	private Bitmap bitmapDownDisable = null;
	private int bitmapRes;

	/**
	 * Zero means there is no separate pressed icon, so the pressed face is made by darkening the
	 * up face.
	 */
	private int bitmapResDown = 0;
	/**
	 * Set only by the constructor that takes bitmapRes, bitmapResDown and text, and by those
	 * chaining to it. It selects the layout with the icon on the left and the text on the right.
	 */
	private boolean textAndPic = false;
	/**
	 * Enables a moving dashed outline around a checked button. It is drawn only on the bitmap
	 * path.
	 */
	private boolean checkedAnimation = false;

	/**
	 * Tried before bitmapRes. If it yields no bitmap, createResource falls back to bitmapRes.
	 */
	private String m_iconData = null;

	private boolean checkable;
	private boolean checked;
	private Paint checkedPaint;
	/**
	 * Dash phase. It decreases by 1% of the height each frame and wraps to 0 once it goes below
	 * -360.
	 */
	private float checkedAnim;

	private Paint paint;
	private Paint paintText;
	/**
	 * The background and foreground colours are read only on the rectangle path. Each pair is
	 * blended from up to down by the animation value.
	 */
	private int colorBgUp;
	private int colorBgDown;
	private int colorBgDisableUp;
	private int colorBgDisableDown;
	private int colorFgUp;
	private int colorFgDown;
	private String text;
	/**
	 * Baseline offset from the button's top edge that centres the text bounds vertically.
	 */
	private float textY;
	private Rect textRect;
	/**
	 * 0 is the resting (up) state and 1 is fully pressed. The value drives both the colour blends
	 * and the bitmap crossfade.
	 */
	private UiAnimation animation;
	private boolean enabled;

	/**
	 * Lock icon drawn centred over a disabled rectangle button. It is loaded only when
	 * bitmapLockShow is set.
	 */
	private Bitmap bitmapLock;
	private boolean bitmapLockShow;
	private Paint paintBitmapLock;
	private int colorBgDisable;


	GameButton(UiCallback callback, Activity activity, ArrayList<UiElementPosition> list, Vector2D sizeKoef, int id,
	           int bitmapRes, int colorBgUp, float touchSpace, boolean dividePosAndAlpha, boolean checkable, boolean checkedAnimation)
	{
		super(callback, activity, list, sizeKoef, id, true, dividePosAndAlpha);

		this.checkable = checkable;
		checked = false;
		this.touchSpace = touchSpace;

		this.checkedAnimation = checkedAnimation;
		checkedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		checkedPaint.setColor(Color.WHITE);
		checkedPaint.setStyle(Paint.Style.STROKE);
		checkedAnim = 0;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		paintText.setTextAlign(Paint.Align.CENTER);
		paintText.setColor(colorBgUp);
		this.colorBgUp = colorBgUp;
		// The pressed background is the up colour darkened by 50.
		colorBgDown = UiElement.setColorBright(colorBgUp, -50);
		colorBgDisableUp = Color.argb(100, 50, 50, 50);
		colorBgDisableDown = Color.argb(140, 20, 20, 20);
		colorFgUp = Color.BLACK;
		colorFgDown = Color.BLACK;
		text = "";
		textRect = new Rect();

		// This variant animates at step 0.02. The text constructors use 0.03.
		this.animation = new UiAnimation(this, IdAnimationPress, 0.02f);

		enabled = true;

		this.bitmapRes = bitmapRes;
		bitmapLock = null;
		bitmapLockShow = false;
		paintBitmapLock = new Paint();
		colorBgDisable = activity.getResources().getColor(R.color.colorBgButDisable);
	}

	GameButton(UiCallback callback, Activity activity, ArrayList<UiElementPosition> list, Vector2D sizeKoef, int id,
	           int bitmapRes, int bitmapResDown, String text, int colorBgUp, int colorFgUp, boolean dividePosAndAlpha, boolean bitmapLockShow, boolean checkable)
	{

		super(callback, activity, list, sizeKoef, id, true, dividePosAndAlpha);

		this.checkable = checkable;
		checked = false;

		// A zero height fraction would give a zero-height button, because createResource derives
		// size.y from it. The 0.1 default is written into the sizeKoef object that was passed in.
		if (sizeKoef.y == 0)
			sizeKoef.y = 0.1f;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		paintText.setTextAlign(Paint.Align.CENTER);
		this.colorFgUp = colorFgUp;
		this.colorBgUp = colorBgUp;
		this.text = text;
		textRect = new Rect();
		this.animation = new UiAnimation(this, IdAnimationPress, 0.03f);

		enabled = true;

		bitmapLock = null;
		this.bitmapRes = bitmapRes;
		this.bitmapResDown = bitmapResDown;
		paintBitmapLock = new Paint();
		this.bitmapLockShow = bitmapLockShow;
		colorBgDisable = activity.getResources().getColor(R.color.colorBgButDisable);

		textAndPic = true;
	}

	/**
	 * bitmapRes keeps its default of 0, so createResource skips loading an image and measures the
	 * text instead.
	 */
	GameButton(UiCallback callback, Activity activity, ArrayList<UiElementPosition> list, Vector2D sizeKoef, int id,
	           String text, int colorBgUp, int colorFgUp, boolean dividePosAndAlpha, boolean bitmapLockShow, boolean checkable)
	{

		super(callback, activity, list, sizeKoef, id, true, dividePosAndAlpha);

		this.checkable = checkable;
		checked = false;

		if (sizeKoef.y == 0)
			sizeKoef.y = 0.1f;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		paintText.setTextAlign(Paint.Align.CENTER);
		this.colorBgUp = colorBgUp;
		colorBgDown = UiElement.setColorBright(colorBgUp, -50);
		this.colorFgUp = colorFgUp;
		colorFgDown = UiElement.setColorBright(colorFgUp, -50);
		this.text = text;
		textRect = new Rect();
		this.animation = new UiAnimation(this, IdAnimationPress, 0.03f);

		enabled = true;

		bitmapLock = null;
		paintBitmapLock = new Paint();
		this.bitmapLockShow = bitmapLockShow;
		colorBgDisable = activity.getResources().getColor(R.color.colorBgButDisable);
	}

	GameButton(UiCallback callback, Activity activity, ArrayList<UiElementPosition> list, Vector2D sizeKoef, int id,
	           int bitmapRes, int bitmapResDown, String text, int colorFgUp, boolean dividePosAndAlpha, boolean bitmapLockShow, boolean checkable)
	{
		// A background colour of 0 makes createResource skip the background and use the larger 0.6
		// text size.
		this(callback, activity, list, sizeKoef, id, bitmapRes, bitmapResDown, text, 0, colorFgUp, dividePosAndAlpha, bitmapLockShow, checkable);
	}

	GameButton(UiCallback callback, Activity activity, ArrayList<UiElementPosition> list, Vector2D sizeKoef, int id,
	           int bitmapRes, String m_iconData, int bitmapResDown, String text, int colorBgUp, int colorFgUp, boolean dividePosAndAlpha, boolean bitmapLockShow, boolean checkable)
	{
		// m_iconData is set after chaining and is read only by createResource.
		this(callback, activity, list, sizeKoef, id, bitmapRes, bitmapResDown, text, colorBgUp, colorFgUp, dividePosAndAlpha, bitmapLockShow, checkable);

		this.m_iconData = m_iconData;
	}

	GameButton(UiCallback callback, Activity activity, ArrayList<UiElementPosition> list, Vector2D sizeKoef, int id,
	           String text, int colorBgUp, int colorFgUp, boolean dividePosAndAlpha, boolean bitmapLockShow)
	{
		this(callback, activity, list, sizeKoef, id, text, colorBgUp, colorFgUp, dividePosAndAlpha, bitmapLockShow, false);
	}

	GameButton(UiCallback callback, Activity activity, ArrayList<UiElementPosition> list, Vector2D sizeKoef, int id,
	           int bitmapRes, String text, int colorBgUp, int colorFgUp)
	{
		// The text and foreground colour are baked onto the image when createResource builds the
		// faces.
		this(callback, activity, list, sizeKoef, id, bitmapRes, colorBgUp, false, false, false);
		this.text = text;
		this.colorFgUp = colorFgUp;
	}

	GameButton(UiCallback callback, Activity activity, ArrayList<UiElementPosition> list, Vector2D sizeKoef, int id, int bitmapRes, int colorBgUp, float touchSpace, boolean dividePosAndAlpha)
	{
		this(callback, activity, list, sizeKoef, id, bitmapRes, colorBgUp, touchSpace, dividePosAndAlpha, false, false);
	}

	GameButton(UiCallback callback, Activity activity, ArrayList<UiElementPosition> list, Vector2D sizeKoef, int id, int bitmapRes, int colorBgUp, boolean dividePosAndAlpha)
	{
		this(callback, activity, list, sizeKoef, id, bitmapRes, colorBgUp, dividePosAndAlpha, false, false);
	}

	GameButton(UiCallback callback, Activity activity, ArrayList<UiElementPosition> list, Vector2D sizeKoef, int id,
	           int bitmapRes, int colorBgUp, boolean dividePosAndAlpha, boolean checkable, boolean checkedAnimation)
	{
		this(callback, activity, list, sizeKoef, id, bitmapRes, colorBgUp, 0, dividePosAndAlpha, checkable, checkedAnimation);
	}

	/**
	 * Disabling animates back to the up state. childrenRepaint stays on until draw sees the
	 * animation settle. Enabling requests a single repaint.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		if (!enabled)
		{
			childrenRepaint = true;
			animation.startAnimation(0.0f);
		} else
		{
			childrenRepaint = false;
			oneRepaint = true;
		}
	}

	/**
	 * Ignored unless the button is both checkable and enabled. Unlike a touch toggle, it fires no
	 * callback.
	 */
	public void setChecked(boolean checked)
	{
		if (checkable && enabled)
		{
			this.checked = checked;
			childrenRepaint = true;
			animation.startAnimation(this.checked ? 1.0f : 0.0f);
		}
	}

	public boolean isChecked()
	{
		return checked;
	}

	/**
	 * Rebuilds the resources with the stored display size, so the measured width and the baked
	 * faces follow the new text.
	 */
	public void setText(String text)
	{
		this.text = text;
		oneRepaint = true;
		this.createResource(displayWidth, displayHeight);
	}

	@Override
	public void draw(Canvas canvas)
	{
		// update() returning false means the animation has settled, so continuous repainting can
		// stop.
		if (!animation.update())
			childrenRepaint = false;

		super.draw(canvas);
		if (alpha == 0)
			return;

		float animVal = animation.getValue();
		if (bitmap == null)
		{
			if (enabled)
			{
				paint.setColor(getColor(colorBgUp, colorBgDown, animVal));
				paintText.setColor(getColor(colorFgUp, colorFgDown, animVal));
			} else
			{
				// Disabled colours are all derived from the resource colour: the background
				// darkens by 50 when pressed, and the text is the background lightened by 80.
				paint.setColor(getColor(colorBgDisable, setColorBright(colorBgDisable, -50), animVal));
				int disableUp = setColorBright(colorBgDisable, 80);
				int disableDown = setColorBright(disableUp, -50);
				paintText.setColor(getColor(disableUp, disableDown, animVal));
			}
			// Opacity comes from the alpha byte of the up colour times the element alpha. For
			// example, an alpha byte of 0x80 with an element alpha of 0.5 gives 64. setColor above
			// also set alpha, so these calls must come after it.
			int alphaPaint = (int)((colorBgUp >> 24 & 0xff) * alpha);
			int alphaPaintText = (int)((colorFgUp >> 24 & 0xff) * alpha);
			paint.setAlpha(alphaPaint);
			paintText.setAlpha(alphaPaintText);

			// The float rounded-rectangle overload needs API 21. Older devices get square corners.
			// The corner radius is 20% of the height.
			if(Build.VERSION.SDK_INT >= 21)
				canvas.drawRoundRect(pos.x, pos.y, pos.x + size.x, pos.y + size.y, size.y * 0.2f, size.y * 0.2f, paint);
			else
				canvas.drawRect(pos.x, pos.y, pos.x + size.x, pos.y + size.y, paint);
			if (!enabled)
			{
				if (bitmapLock != null)
				{
					paintBitmapLock.setAlpha((int)(130 * alpha));
					canvas.drawBitmap(bitmapLock, pos.x + size.x * 0.5f - bitmapLock.getWidth() * 0.5f, pos.y + size.y * 0.5f - bitmapLock.getHeight() * 0.5f, paintBitmapLock);
				}
			}

			canvas.drawText(text, pos.x + size.x / 2, pos.y + textY, paintText);
		} else
		{
			paint.setAlpha((int)(255 * alpha));
			if (enabled)
			{
				// Crossfade between the faces. For example, animVal 0.25 at full alpha draws the
				// down face at 63 and the up face at 191.
				paint.setAlpha((int)(255 * alpha * animVal));
				canvas.drawBitmap(bitmapDown, pos.x, pos.y, paint);
				paint.setAlpha((int)(255 * alpha * (1 - animVal)));
				canvas.drawBitmap(bitmap, pos.x, pos.y, paint);
			} else
			{
				if (bitmapDisable != null && bitmapDownDisable != null)
				{
					paint.setAlpha((int)(255 * alpha * animVal));
					canvas.drawBitmap(bitmapDownDisable, pos.x, pos.y, paint);
					paint.setAlpha((int)(255 * alpha * (1 - animVal)));
					canvas.drawBitmap(bitmapDisable, pos.x, pos.y, paint);
				}
			}

			if (checkedAnimation)
			{
				if (checkable && checked)
				{
					// Dash and gap are each 10% of the height. Shifting the phase every frame
					// makes the dashes travel.
					float[] intervals = new float[]{size.y * 0.1f, size.y * 0.1f};
					checkedAnim -= size.y * 0.01f;
					if (checkedAnim < -360)
						checkedAnim = 0;
					checkedPaint.setPathEffect(new DashPathEffect(intervals, checkedAnim));
					checkedPaint.setStrokeWidth(size.y * 0.03f);
					if(Build.VERSION.SDK_INT >= 21)
						canvas.drawRoundRect(pos.x, pos.y, pos.x + size.x, pos.y + size.y, size.y * 0.2f, size.y * 0.2f, checkedPaint);
					else
						canvas.drawRect(pos.x, pos.y, pos.x + size.x, pos.y + size.y, checkedPaint);
					// Keeps the button repainting every frame while checked so the outline keeps
					// moving.
					childrenRepaint = true;
				}
			}

		}
	}

	public void setPos(Vector2D pos)
	{
		this.pos = pos;
		repaint(false);
	}

	public void setPosY(float posY)
	{
		pos.y = posY;
		repaint(false);
	}

	/**
	 * Copies the bitmap into a mutable ARGB_8888 bitmap. It then overlays translucent dark grey
	 * with SRC_ATOP, so only opaque pixels darken and transparent corners stay transparent.
	 */
	public static Bitmap createDownBitmap(Bitmap bmp)
	{
		Bitmap bitmapDown = bmp.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmapDown);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		paint.setColor(Color.argb(100, 50, 50, 50));
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
		return bitmapDown;
	}


	@Override
	protected void createResource(int displayWidth, int displayHeight)
	{
		if (textAndPic)
		{
			Canvas canvas;
			Bitmap bmp;
			float textSpaceK = 0.02f;

			// Example: displayHeight 2000 and sizeKoef.y 0.1 give a height of 200 and an icon of
			// 160. On a narrow screen (width/height below 0.5) the icon shrinks to 133.
			size.y = displayHeight * sizeKoef.y;
			int iconSize = (int)(size.y * 0.8f);

			float aspectRatio = (float)displayWidth / (float)displayHeight;
			if(aspectRatio < 0.5f)
				iconSize *= 0.8333f;

			// Cleared first so that a failed load leaves null. The early return then leaves draw
			// on the rectangle path.
			bitmap = null;
			if(m_iconData != null)
				bitmap = BitmapLoader.loadScaledBitmapFromResource(activity.getResources(), m_iconData, iconSize, iconSize);
			if(bitmap == null)
				bitmap = BitmapLoader.loadScaledBitmapFromResource(activity.getResources(), bitmapRes, iconSize, iconSize);

			if (bitmap == null)
				return;

			// With a background the text is 45% of the height, without one it is 60%. When the
			// aspect ratio is at most 0.5, both are scaled by 0.7333.
			if(colorBgUp != 0)
				paintText.setTextSize(size.y * 0.45f);
			else
				paintText.setTextSize(size.y * 0.6f);

			if(aspectRatio <= 0.5f)
				paintText.setTextSize(paintText.getTextSize() * 0.7333f);

			// Left alignment, because the text is drawn at an explicit x just past the icon.
			paintText.setTextAlign(Paint.Align.LEFT);
			paintText.setColor(colorFgUp);

			{
				paintText.getTextBounds(text, 0, text.length(), textRect);

				float deltaX = 0;
				// Automatic width is the text width plus the icon width plus a gap of 2% of the
				// display width. A non-zero sizeKoef.x fixes the width as a fraction of the
				// display width instead.
				if(sizeKoef.x == 0)
					size.x = paintText.measureText(text) + bitmap.getWidth() + displayWidth * textSpaceK;
				else
					size.x = sizeKoef.x * displayWidth;
				// exactCenterY is negative for glyphs above the baseline. Subtracting it places
				// the middle of the text bounds at half the height.
				textY = size.y / 2 - textRect.exactCenterY();

				bmp = Bitmap.createBitmap((int)size.x, (int)size.y, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bmp);
				canvas.drawColor(Color.TRANSPARENT);
				if (colorBgUp != 0)
				{
					Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					bgPaint.setColor(colorBgUp);
					if(Build.VERSION.SDK_INT >= 21)
						canvas.drawRoundRect(0, 0, size.x, size.y, size.y * 0.2f, size.y * 0.2f, bgPaint);
					else
						canvas.drawRect(0, 0, size.x, size.y, bgPaint);
					// With a background, the icon shifts right by 1% of the display width. The
					// text x does not include this shift.
					deltaX += displayWidth * textSpaceK * 0.5f;
				}

				canvas.drawText(text, bitmap.getWidth() + displayWidth * textSpaceK, textY, paintText);
				canvas.drawBitmap(bitmap, deltaX, (size.y - bitmap.getHeight()) / 2, null);

				// The up face is taken from bmp here, before the same canvas is redrawn for the
				// pressed face.
				bitmap = Bitmap.createBitmap(bmp);
			}

			Bitmap btmpDown = null;
			if(bitmapResDown != 0)
			{
				btmpDown = BitmapLoader.loadScaledBitmapFromResource(activity.getResources(), bitmapResDown, iconSize, iconSize);
			}
			if(btmpDown != null)
			{
				// SRC mode wipes bmp to fully transparent before the pressed face is drawn with
				// the down icon at x 0.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
				if(colorBgUp != 0)
				{
					Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					bgPaint.setColor(colorBgUp);
					if(Build.VERSION.SDK_INT >= 21)
						canvas.drawRoundRect(0, 0, size.x, size.y, size.y * 0.2f, size.y * 0.2f, bgPaint);
					else
						canvas.drawRect(0, 0, size.x, size.y, bgPaint);
				}
				canvas.drawText(text, btmpDown.getWidth() + displayWidth * textSpaceK, textY, paintText);
				canvas.drawBitmap(btmpDown, 0, (size.y - btmpDown.getHeight()) / 2, null);
			} else
			{
				// Without a down icon, the pressed face is the up face darkened in place, the same
				// way as in createDownBitmap.
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
				paint.setColor(Color.argb(100, 50, 50, 50));
				canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
			}
			bitmapDown = Bitmap.createBitmap(bmp);


		} else
		{
			// A zero resource skips loading and leaves bitmap as it is. If both fractions are
			// zero, the image loads unscaled. If one is zero, the box is a square sized from the
			// other. Example: sizeKoef (0, 0.1) with displayHeight 2000 gives a 200x200 box with
			// the aspect ratio kept.
			if (bitmapRes != 0)
			{
				int w = 0, h = 0;
				BitmapLoader.ScaleType scaleType = BitmapLoader.ScaleType.NoScale;
				if (sizeKoef.x != 0 || sizeKoef.y != 0)
				{
					scaleType = BitmapLoader.ScaleType.KeepAspectRatio;
					if (sizeKoef.x == 0)
						w = h = (int)(sizeKoef.y * displayHeight);
					else if (sizeKoef.y == 0)
						w = h = (int)(sizeKoef.x * displayWidth);
					else
					{
						w = (int)(sizeKoef.x * displayWidth);
						h = (int)(sizeKoef.y * displayHeight);
					}
				}
				bitmap = BitmapLoader.loadScaledBitmapFromResource(activity.getResources(), bitmapRes, scaleType, w, h);
			}

			if (bitmap != null)
			{
				try
				{
					size.y = bitmap.getHeight();
					size.x = bitmap.getWidth();

					boolean doubleRow = false;
					String firstText = "", secondText = "";
					float first_y = 0;
					float second_y = 0;
					// A newline produces two lines at 25% height, centred at 38% and 62% of the
					// height using the bounds of the whole text. Only the first two lines are
					// used. "A\n" splits to a single element, so no label is drawn.
					if (text.indexOf('\n') != -1)
					{
						doubleRow = true;

						String[] buttonText = text.split("\n");
						if (buttonText.length >= 2)
						{
							firstText = buttonText[0];
							secondText = buttonText[1];

							paintText.setTextSize(size.y * 0.25f);
							paintText.getTextBounds(text, 0, text.length(), textRect);
							first_y = size.y * 0.38f - textRect.exactCenterY();
							second_y = size.y * 0.62f - textRect.exactCenterY();

							paintText.setShadowLayer(paintText.getTextSize() * 0.05f, 0, 0, colorFgUp);
						}
					} else
					{
						// Single line at 40% of the height, with a soft glow in the foreground
						// colour.
						paintText.setTextSize(size.y * 0.4f);
						paintText.getTextBounds(text, 0, text.length(), textRect);

						textY = size.y / 2 - textRect.exactCenterY();
						paintText.setShadowLayer(size.y * 0.02f, 0, 0, colorFgUp);
					}

					Bitmap bmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

					Canvas canvas = new Canvas(bmp);
					canvas.drawColor(Color.TRANSPARENT);
					canvas.drawBitmap(bitmap, 0, 0, null);

					if (doubleRow)
					{
						canvas.drawText(firstText, size.x / 2, first_y, paintText);
						canvas.drawText(secondText, size.x / 2, second_y, paintText);
					} else
						canvas.drawText(text, size.x / 2, textY, paintText);

					// The loaded image has been composited into bmp, so it is released before
					// bitmap is reassigned.
					bitmap.recycle();
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

					bitmap = Bitmap.createBitmap(bmp);

					// The overlays accumulate on bmp. The down face is the up face plus grey.
					// Disabled adds a second grey over that, and pressed-disabled adds a third.
					// bmp itself becomes the last face.
					paint.setColor(Color.argb(100, 50, 50, 50));
					canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
					bitmapDown = Bitmap.createBitmap(bmp);

					paint.setColor(getGrayColor(colorBgDisableUp));
					canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
					bitmapDisable = Bitmap.createBitmap(bmp);

					paint.setColor(getGrayColor(colorBgDisableDown));
					canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
					bitmapDownDisable = bmp;
				} catch (IllegalArgumentException e)
				{
					bitmap = null;
				}
			}

			if (bitmap == null && text != null)
			{
				// Rectangle mode takes its height from sizeKoef.y. The lock icon is scaled to 80%
				// of that height with its aspect ratio kept.
				size.y = displayHeight * sizeKoef.y;

				if (bitmapLockShow)
				{
					bitmapLock = BitmapFactory.decodeResource(activity.getResources(), R.drawable.lock);
					float scale = size.y * 0.8f / bitmapLock.getHeight();
					bitmapLock = Bitmap.createScaledBitmap(bitmapLock, (int)(bitmapLock.getWidth() * scale),
							(int)(bitmapLock.getHeight() * scale), true);
				}

				// Text is 55% of the height, reduced by the factor 0.8333 when width/height is
				// below 0.5.
				paintText.setTextSize(size.y * 0.55f);
				float aspectRatio = (float)displayWidth / (float)displayHeight;
				if(aspectRatio < 0.5f)
					paintText.setTextSize(paintText.getTextSize() * 0.8333f);


				paintText.getTextBounds(text, 0, text.length(), textRect);

				// Automatic width is 1.18 times the text width, which leaves side margins around
				// the label.
				if (sizeKoef.x == 0)
					size.x = paintText.measureText(text) * 1.18f;
				else
					size.x = sizeKoef.x * displayWidth;

				textY = size.y / 2 - textRect.exactCenterY();
			}
		}
	}

	@Override
	public void touchEvent(Vector2D coord, int event)
	{
		// Stays true unless a checkable button ends up checked, in which case it rests at the
		// pressed value.
		boolean animateToOut = true;

		switch (event)
		{
			case MotionEvent.ACTION_DOWN:
				// The press callback fires only when enabled, but the press animation below runs
				// either way.
				if (enabled)
				{
					callback.action(id, TypeActionPress, 0, 0);
				}

				childrenRepaint = true;

				if (checkable)
				{
					// A checked button already rests at 1, so it is not animated again.
					if (!checked)
						animation.startAnimation(1.0f);
				} else
					animation.startAnimation(1.0f);
				break;
			case MotionEvent.ACTION_UP:
				if (enabled)
				{
					// A release outside the bounds cancels the click. A checked toggle still keeps
					// its pressed look.
					if (isInside(coord))
					{
						if (checkable)
						{
							// Example: an unchecked toggle released inside becomes checked,
							// reports 1, and skips the animation back to up.
							checked = !checked;
							animateToOut = !checked;

							callback.action(id, TypeActionToggle, checked ? 1 : 0, 0);
						} else
							callback.action(id, TypeActionClick, 0, 0);
					} else
					{
						if (checkable && checked)
							animateToOut = false;
					}

					// Release is reported after every enabled release, whether the click or toggle
					// happened or not.
					callback.action(id, TypeActionRelease, 0, 0);
				} else
				{
					// A disabled button reports only a click inside its bounds, so the caller can
					// react to it. Events other than down and up are ignored.
					if (isInside(coord))
						callback.action(id, TypeActionClickDisable, 0, 0);
				}

				childrenRepaint = true;
				if (animateToOut)
					animation.startAnimation(0.0f);
				break;
		}
	}
}
