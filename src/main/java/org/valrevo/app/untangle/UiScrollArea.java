/*
 * Shows a horizontally paged grid of level tiles, drawn into an off-screen bitmap and copied to
 * the canvas at the element's alpha. Until createResource runs, the buffer is a 1x1 placeholder
 * and tile pixel positions are unset; createResource sizes the area, then the shared ItemResource,
 * then each tile. Drags move scrolX directly. On finger-up the area picks a target page, from a
 * fling or by rounding, and draw animates scrolX from its last value to that page. Taps are mapped
 * into scrolled content coordinates and report the level id of the first enabled tile hit through
 * the callback, while tiles mark the buffer dirty whenever their state changes.
 */
package org.valrevo.app.untangle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Locale;

public class UiScrollArea extends UiElement {
    protected ItemResource itemResource;
    private ArrayList<UiScrollAreaItem> uiItem;
    /**
     * With the current LevelCount this is 110 / 21 + 1 = 6; the plus one covers the partly filled
     * last page (110 = 5*21 + 5).
     */
    private int pageCount;
    private int page;
    /**
     * Pending page step from a fling: +1 for the next page, -1 for the previous one, 0 for none;
     * applied and reset on the next ACTION_UP.
     */
    private int pageMove;
    public static final int LevelCount = 110; // Number of levels

    private float scrolX;
    /**
     * Scroll offset at finger-up; the page animation interpolates from here to the target page.
     */
    private float scrolXLast;

    private Paint paint;
    private Bitmap buffer;
    /**
     * Dirty flag set whenever tiles, page or scroll change, and cleared by draw when it rebuilds
     * the buffer.
     */
    private boolean needPrepereBuffer;
    private Paint paintBg;
    private Paint paintScroll;
    private Paint paintScrollCurrent;
    private float scrolBarPosX;
    private float scrolBarDeltaX;
    private float scrolBarPosY;
    private float scrolBarRadius;
    /**
     * True once a drag has moved scrolX since the last finger-up, so that ACTION_UP snaps to a
     * page.
     */
    private boolean flagScroll;
    private UiAnimation scrollAnimation;

    UiScrollArea(UiCallback callback, Activity activity, ArrayList<UiElementPosition> positions, Vector2D sizeKoef, int id, int bgColor, boolean dividePosAndAlpha, boolean touchable) {
        super(callback, activity, positions, sizeKoef, id, touchable, dividePosAndAlpha);

        // Here a zero factor means the full parent dimension, unlike ItemResource, where a zero
        // factor makes the tile square.
        if (sizeKoef.x == 0) {
            sizeKoef.x = 1;
        }
        if (sizeKoef.y == 0) {
            sizeKoef.y = 1;
        }


        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBg.setColor(bgColor);


        paintScroll = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintScroll.setColor(Color.argb(100, 0, 0, 0));

        paintScrollCurrent = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintScrollCurrent.setColor(Color.argb(150, 30, 150, 255));

        page = 0;
        pageMove = 0;
        flagScroll = false;
        scrollAnimation = new UiAnimation(this, IdAnimationInternal, 0.01f);

        uiItem = new ArrayList<>();
        pageCount = LevelCount / 21 + 1;

        itemResource = new ItemResource(new Vector2D(0.29266667f, 0.111428574f), Color.argb(100, 0, 0, 0));
        // 3 columns by 7 rows per page, pages laid out horizontally
        for (int i = 0, i2 = 0; i < LevelCount; i += 1) {
            // Each page adds one full area width through the integer i2 / 21, and i2 is read
            // before ++i2, so item i gets level id i + 1. For example, i = 22 gives column 1, page
            // 1, row 0, so x = 0.17633334 + 0.32366666 + 1 = 1.5, y = 0.0857 and level 23.
            uiItem.add(new UiScrollAreaItem(new Vector2D(0.17633334f + 0.32366666f * (i2 % 3) + i2 / 21, 0.08571429f + 0.13142857f * ((i2 % 21) / 3)), ++i2));
        }

        // Only the first level starts enabled; the others stay locked until setEnabled(true) is
        // called on them.
        for (int i = 1; i < LevelCount; i += 1) {
            uiItem.get(i).setEnabled(false);
        }

        try {
            // On OutOfMemoryError buffer stays null and draw paints nothing for this area.
            buffer = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            buffer = null;
        }

        scrolX = 0;
        needPrepereBuffer = true;
    }

    public UiScrollAreaItem getItem(int index) {
        // An out-of-range index returns null rather than throwing.
        if (index < 0 || index >= uiItem.size()) {
            return null; // error
        }

        return uiItem.get(index);
    }

    public int getItemCount() {
        return uiItem.size();
    }

    @Override
    public void draw(Canvas canvas) {
        boolean repaint;
        // When update() reports true, this frame recomputes scrolX and flags both the children and
        // this buffer for repaint.
        if (scrollAnimation.update()) {
            childrenRepaint = true;
            repaint = true;
        } else {
            childrenRepaint = false;
            repaint = false;
        }
        super.draw(canvas);

        if (alpha != 0) {
            if (buffer != null) {
                if (repaint) {
                    needPrepereBuffer = true;
                    float deltaX = scrollAnimation.getValue();
                    // Linear blend from scrolXLast to the target page's left edge. For example,
                    // scrolXLast = 300, page = 1, size.x = 1000 and value 0.5 give 1000*0.5 +
                    // 300*0.5 = 650.
                    scrolX = page * size.x * deltaX + scrolXLast * (1 - deltaX);
                }

                if (needPrepereBuffer) {
                    needPrepereBuffer = false;

                    prepereBuffer();
                }

                paint.setAlpha((int) (255 * alpha));
                canvas.drawBitmap(buffer, pos.x, pos.y, paint);
            }
        }
    }

    /**
     * Rebuilds the whole buffer: background, page dots at a fixed screen position, then the tiles
     * shifted left by scrolX, drawing only those whose rectangle meets the visible window.
     */
    private void prepereBuffer() {
        if (buffer == null) {
            return; // ignore error
        }

        // Clearing first stops a translucent bgColor from showing earlier frames through it.
        buffer.eraseColor(0);

        Canvas canvas = new Canvas(buffer);
        canvas.drawRect(0, 0, size.x, size.y, paintBg);

        for (int i = 0; i < pageCount; i += 1) {
            canvas.drawCircle(scrolBarPosX + scrolBarDeltaX * i, scrolBarPosY, scrolBarRadius, paintScroll);
            if (page == i) {
                canvas.drawCircle(scrolBarPosX + scrolBarDeltaX * i, scrolBarPosY, scrolBarRadius, paintScrollCurrent);
            }
        }

        // The dots are drawn before this translation so they stay put; the tiles after it are
        // placed in content coordinates.
        canvas.translate(-scrolX, 0);
        // Visible window in content coordinates, starting at scrolX and one area wide.
        Rect2D vis = new Rect2D(scrolX, 0, size.x, size.y);
        for (UiScrollAreaItem item : uiItem) {
            if (item.getRect().intersect(vis)) {
                itemResource.draw(canvas, item);
            }
        }
    }

    @Override
    protected void createResource(int sizeX, int sizeY) {
        // The constructor replaced a sizeKoef of 0 with 1, so an unset factor takes the full
        // dimension.
        size.y = sizeY * sizeKoef.y;
        size.x = sizeX * sizeKoef.x;

        // The shared tile size must be set before each item's resizeDisplay, which centres the
        // tile using itemResource.size.
        itemResource.resizeDisplay((int) size.x, (int) size.y);
        for (UiScrollAreaItem item : uiItem) {
            item.resizeDisplay((int) size.x, (int) size.y);
        }

        try {
            buffer = Bitmap.createBitmap((int) size.x, (int) size.y, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            buffer = null;
        }
        needPrepereBuffer = true;

        // Page dots have a radius of 2% of the width, sit 2.3 radii apart and form a row centred
        // horizontally. For example, size.x = 1000 gives radius 20 and spacing 46, so with 6 pages
        // the first dot is at 500 - 5*23 = 385 and the last at 615.
        scrolBarRadius = size.x * 0.02f;
        scrolBarPosY = size.y * 0.965f + scrolBarRadius;
        scrolBarDeltaX = scrolBarRadius * 2.3f;
        scrolBarPosX = size.x * 0.5f - (pageCount - 1) * scrolBarDeltaX * 0.5f;
    }

    @Override
    public void touchEvent(Vector2D point, int motionEvent) {
        if (motionEvent == MotionEvent.ACTION_UP) {
            // Snaps only after a drag or a fling; a plain tap leaves page and scroll untouched.
            if (flagScroll || pageMove != 0) {
                flagScroll = false;

                // The current offset becomes the animation start, so the glide continues from
                // where the finger left it.
                scrolXLast = scrolX;
                if (pageMove != 0) {
                    page += pageMove;
                    pageMove = 0;
                } else {
                    // Without a fling the nearest page wins: scrolX = 1600 with width 1000 rounds
                    // 1.6 to page 2.
                    page = Math.round(scrolXLast / size.x);
                }
                // A fling at either end, or rounding inside the overscroll margin, can give a page
                // outside 0..pageCount-1, hence the clamp.
                if (page >= pageCount) {
                    page = pageCount - 1;
                }
                if (page < 0) {
                    page = 0;
                }

                // Runs from 0 to 1; draw uses that value to move scrolX onto the page.
                scrollAnimation.startAnimation(0, 1);
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is positive when the finger moves left, which advances toward later pages.
        scrolX += distanceX;
        flagScroll = true;

        // Allows 15% overscroll at both ends; with 6 pages scrolX stays between -0.15*size.x and
        // 5.15*size.x.
        if (scrolX < -size.x * 0.15f) {
            scrolX = -size.x * 0.15f;
        }

        if (scrolX > size.x * ((pageCount + 0.15f) - 1)) {
            scrolX = size.x * ((pageCount + 0.15f) - 1);
        }

        needPrepereBuffer = true;

        repaint(false);

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Velocity is in pixels per second. A swipe faster than one area width per second picks
        // the next page when leftward or the previous page when rightward; slower flings leave
        // pageMove unchanged and rounding decides.
        if (-size.x > velocityX) {
            pageMove = 1;
        }
        if (size.x < velocityX) {
            pageMove = -1;
        }
        return true;
    }

    @Override
    public boolean onSingleTap(Vector2D point) {
        // Taps during the page glide are ignored and reported as unhandled.
        if (scrollAnimation.isActive()) {
            return false;
        }

        // Converts the tap to area-local coordinates, then to content coordinates by adding
        // scrolX, matching the tiles' pixel positions.
        Vector2D tp = point.subed(pos);
        tp.x = tp.x + scrolX;


        for (UiScrollAreaItem item : uiItem) {
            // Locked tiles are skipped, and only the first matching tile reports its level id.
            if (item.isEnabled() && item.getRect().pointInsade(tp)) {
                callback.action(id, TypeActionClick, item.getLevelId(), 0);
                break;
            }
        }

        needPrepereBuffer = true;

        repaint(false);
        return true;
    }

    public void setRepaint() {
        needPrepereBuffer = true;

        repaint(false);
    }

    public void scrolTo(int levelPos) {
        if (levelPos < 0 || levelPos >= uiItem.size()) {
            return; // error
        }

        // The page comes from the tile's pixel x, so resizeDisplay must have run first. For
        // example, level 23's tile at about 1354 px in a 1000-wide area gives page 1. It jumps
        // there directly, with no animation and no change to scrolXLast.
        page = (int) (uiItem.get(levelPos).pos.x / size.x);
        if (page >= pageCount) {
            page = pageCount - 1;
        }
        if (page < 0) {
            page = 0;
        }

        scrolX = page * size.x;
    }

    public class UiScrollAreaItem {
        protected Vector2D position;
        protected Vector2D pos = new Vector2D();
        private boolean enabled;
        private int levelId;
        private ResultInfo resultInfo;
        private String textLevel;
        private String textTime;

        /**
         * position holds fractions of the area size, with x past 1 for later pages; pos is filled
         * in by resizeDisplay.
         */
        UiScrollAreaItem(Vector2D pos, int levelId) {
            position = pos;

            this.levelId = levelId;

            textLevel = activity.getString(R.string.level_number) + " " + levelId;
            textTime = "";
            enabled = true;
            resultInfo = null;
        }

        public void resizeDisplay(int sizeX, int sizeY) {
            // Centres the tile on its fractional point: in a 1000-wide area with tiles about 293
            // wide, an x fraction of 0.176 gives pos.x = 176 - 146 = 30.
            pos.x = position.x * sizeX - itemResource.size.x * 0.5f;
            pos.y = position.y * sizeY - itemResource.size.y * 0.5f;
        }

        public Rect2D getRect() {
            return new Rect2D(pos, itemResource.size);
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;

            // Any change of state marks the whole area's buffer dirty and requests a repaint.
            setRepaint();
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setResultInfo(ResultInfo resultInfo) {

            // Merges into the existing result, keeping the lower time and the higher star count;
            // in this case the passed object is not stored. A null argument, or no previous
            // result, replaces the field outright.
            if (resultInfo != null && this.resultInfo != null) {

                if (resultInfo.getTimeSec() < this.resultInfo.getTimeSec()) {
                    this.resultInfo.setTimeSec(resultInfo.getTimeSec());
                }
                if (resultInfo.getStars() > this.resultInfo.getStars()) {
                    this.resultInfo.setStars(resultInfo.getStars());

                }
            } else {
                this.resultInfo = resultInfo;
            }

            if (this.resultInfo != null) {
                int sec = this.resultInfo.getTimeSec();
                // Formats as minutes and seconds: 125 s gives 02:05.
                textTime = String.format(Locale.ENGLISH, "%02d:%02d", sec / 60, sec % 60);
            }

            setRepaint();
        }


        public ResultInfo getResultInfo() {
            return resultInfo;
        }

        public int getLevelId() {
            return levelId;
        }

        public String save() {
            // An empty string stands for no result; otherwise ResultInfo's own text form is used.
            if (resultInfo == null) {
                return "";
            } else {
                return resultInfo.toString();
            }
        }

        /**
         * Parses into a fresh ResultInfo for this level and merges it; returns true only when
         * parsing succeeds and at least one star was earned.
         */
        public boolean load(String line) {
            ResultInfo info = new ResultInfo(levelId);
            if (info.fromString(line)) {
                setResultInfo(info);
                if (info.getStars() > 0) {
                    return true;
                }
            }
            return false;
        }
    }

    public class ItemResource {
        public Paint paint;
        public Paint paintTextLevel;
        public Paint paintTextTime;
        public Paint paintBitmap;
        public Bitmap bitmapLock;
        public Bitmap bitmapStar;
        public Bitmap bitmapStarDisabled;
        protected Vector2D sizeKoef;
        private float textLevelY;
        private float textScoreY;
        public Vector2D size;

        /**
         * sizeKoef is the tile size as a fraction of the area; a zero component makes the tile
         * square, sized from the other one.
         */
        ItemResource(Vector2D sizeKoef, int bgColor) {
            this.sizeKoef = sizeKoef;

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(bgColor);

            paintTextLevel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paintTextLevel.setTextAlign(Paint.Align.CENTER);
            paintTextLevel.setTypeface(Typeface.DEFAULT_BOLD);

            paintTextTime = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paintTextTime.setTextAlign(Paint.Align.CENTER);
            paintTextTime.setTypeface(Typeface.DEFAULT_BOLD);

            paintBitmap = new Paint();
            bitmapLock = null;
            bitmapStar = null;
            bitmapStarDisabled = null;

            size = new Vector2D();
        }

        public void draw(Canvas canvas, UiScrollAreaItem item) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The float drawRoundRect overload exists only from API 21, so older versions get
                // square corners.
                canvas.drawRoundRect(item.pos.x, item.pos.y, item.pos.x + size.x, item.pos.y + size.y, size.y * 0.2f, size.y * 0.2f, itemResource.paint);
            } else {
                canvas.drawRect(item.pos.x, item.pos.y, item.pos.x + size.x, item.pos.y + size.y, itemResource.paint);
            }

            // The level label is yellow on unlocked tiles and red on locked ones.
            if (item.enabled) {
                itemResource.paintTextLevel.setColor(Color.rgb(220, 220, 80));
            } else {
                itemResource.paintTextLevel.setColor(Color.rgb(190, 90, 90));
            }

            if (!item.enabled) {
                canvas.drawBitmap(itemResource.bitmapLock, item.pos.x + size.x * 0.5f - itemResource.bitmapLock.getWidth() * 0.5f, item.pos.y + size.y * 0.5f - itemResource.bitmapLock.getHeight() * 0.5f, itemResource.paintBitmap);
            }

            // With a result, the level label moves up by 27% of tile height to make room for the
            // time and the star row.
            if (item.resultInfo != null) {
                canvas.drawText(item.textLevel, item.pos.x + size.x / 2, item.pos.y + textLevelY - size.y * 0.27f, itemResource.paintTextLevel);

                itemResource.paintTextTime.setColor(activity.getResources().getColor(R.color.colorTextTime));
                canvas.drawText(item.textTime, item.pos.x + size.x / 2, item.pos.y + textScoreY, itemResource.paintTextTime);

                // Three star slots at 77% height, offset from the tile centre by -1.6, -0.5 and
                // +0.6 star widths; slot n is filled when stars >= n, so 2 stars fill the left
                // two.
                if (item.resultInfo.getStars() >= 1) {
                    canvas.drawBitmap(itemResource.bitmapStar, item.pos.x + size.x * 0.5f - itemResource.bitmapStar.getWidth() * 1.6f, item.pos.y + size.y * 0.77f - itemResource.bitmapStar.getHeight() * 0.5f, itemResource.paintBitmap);
                } else {
                    canvas.drawBitmap(itemResource.bitmapStarDisabled, item.pos.x + size.x * 0.5f - itemResource.bitmapStar.getWidth() * 1.6f, item.pos.y + size.y * 0.77f - itemResource.bitmapStar.getHeight() * 0.5f, itemResource.paintBitmap);
                }

                if (item.resultInfo.getStars() >= 2) {
                    canvas.drawBitmap(itemResource.bitmapStar, item.pos.x + size.x * 0.5f - itemResource.bitmapStar.getWidth() * 0.5f, item.pos.y + size.y * 0.77f - itemResource.bitmapStar.getHeight() * 0.5f, itemResource.paintBitmap);
                } else {
                    canvas.drawBitmap(itemResource.bitmapStarDisabled, item.pos.x + size.x * 0.5f - itemResource.bitmapStar.getWidth() * 0.5f, item.pos.y + size.y * 0.77f - itemResource.bitmapStar.getHeight() * 0.5f, itemResource.paintBitmap);
                }

                if (item.resultInfo.getStars() == 3) {
                    canvas.drawBitmap(itemResource.bitmapStar, item.pos.x + size.x * 0.5f + itemResource.bitmapStar.getWidth() * 0.6f, item.pos.y + size.y * 0.77f - itemResource.bitmapStar.getHeight() * 0.5f, itemResource.paintBitmap);
                } else {
                    canvas.drawBitmap(itemResource.bitmapStarDisabled, item.pos.x + size.x * 0.5f + itemResource.bitmapStar.getWidth() * 0.6f, item.pos.y + size.y * 0.77f - itemResource.bitmapStar.getHeight() * 0.5f, itemResource.paintBitmap);
                }
            } else {
                canvas.drawText(item.textLevel, item.pos.x + size.x / 2, item.pos.y + textLevelY, itemResource.paintTextLevel);
            }
        }

        public void resizeDisplay(int sizeX, int sizeY) {

            // The factors passed in by the outer constructor are both non-zero, so the last branch
            // applies.
            if (sizeKoef.x == 0) {
                size.y = sizeY * sizeKoef.y;
                size.x = size.y;
            } else if (sizeKoef.y == 0) {
                size.x = sizeX * sizeKoef.x;
                size.y = size.x;
            } else {
                size.y = sizeY * sizeKoef.y;
                size.x = sizeX * sizeKoef.x;
            }

            paintTextLevel.setTextSize(size.y * 0.22f);
            // On screens less than half as wide as they are tall, the label shrinks to about 5/6
            // of its size.
            if ((float) sizeX / sizeY < 0.5f) {
                paintTextLevel.setTextSize(paintTextLevel.getTextSize() * 0.8333f);
            }
            Rect rect = new Rect();
            paintTextLevel.getTextBounds("0", 0, 1, rect);
            // Baseline that puts the centre of a digit at mid-tile; exactCenterY is negative above
            // the baseline, so subtracting it moves the baseline down.
            textLevelY = size.y / 2 - rect.exactCenterY();

            calcTextScoreY();

            // Bitmaps are decoded and rescaled on every resize, keeping aspect ratio: the lock to
            // 80% of tile height and the stars to 30%.
            bitmapLock = BitmapFactory.decodeResource(activity.getResources(), R.drawable.lock);
            float kk = size.y * 0.8f / bitmapLock.getHeight();
            bitmapLock = Bitmap.createScaledBitmap(bitmapLock, (int) (bitmapLock.getWidth() * kk), (int) (bitmapLock.getHeight() * kk), true);

            bitmapStar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.star);
            float k = size.y * 0.3f / bitmapStar.getHeight();
            bitmapStar = Bitmap.createScaledBitmap(bitmapStar, (int) (bitmapStar.getWidth() * k), (int) (bitmapStar.getHeight() * k), true);

            bitmapStarDisabled = BitmapFactory.decodeResource(activity.getResources(), R.drawable.star_disabled);
            float k2 = size.y * 0.3f / bitmapStarDisabled.getHeight();
            bitmapStarDisabled = Bitmap.createScaledBitmap(bitmapStarDisabled, (int) (bitmapStarDisabled.getWidth() * k2), (int) (bitmapStarDisabled.getHeight() * k2), true);
        }

        /**
         * Centres the time text the same way as the level label, but with a text size of 23% of
         * tile height.
         */
        private void calcTextScoreY() {
            paintTextTime.setTextSize(size.y * 0.23f);
            Rect rect = new Rect();
            paintTextTime.getTextBounds("0", 0, 1, rect);
            textScoreY = size.y / 2 - rect.exactCenterY();
        }
    }
}
