/*
 * Shows an on-screen guide for the player's first move. Once started and given both a vertex
 * position and a destination position, it builds a TimeLine that fades in a help text and then
 * loops an animated picture: the picture plays its frames forward at the vertex, slides to the
 * destination, plays them backward and fades out. action() drives the state: start builds the
 * guide, stop or the first real move removes it, and hide and show only toggle drawing. setPos()
 * and a change of canvas size both rebuild the TimeLine through createObj(), which rebuilds
 * whatever object objTypeCreate records. Positions are given in units of half the display width,
 * measured from the screen centre, and are converted to pixels when the TimeLine is built.
 */
package org.valrevo.app.untangle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GameLearning {

	// objects / resources
	private Context					m_context;
	/**
	 * LM_WAIT_MOVE_FIRST while the guide waits for the first move; ET_MOVE_FIRST only has an
	 * effect in this mode.
	 */
	private LearningMode			learningMode;

	private TimeLine				m_timeLine;
	/**
	 * Gates draw() and is what isRepaint() reports. Hiding clears it without discarding the
	 * TimeLine, so showing again resumes the same sequence where it was.
	 */
	private boolean					m_enable;

	enum LearningMode {
		LM_WAIT_MOVE_FIRST,
		LM_END
	}

	static enum EventType {
		ET_START,
		ET_STOP,
		ET_HIDE,
		ET_SHOW,
		ET_MOVE_FIRST
	}

	static enum PosType {
		PT_VERTEX,
		PT_DESTINATION
	}

	// display
	private int						displayWidth		= 0;
	private int						displayHeight		= 0;
	/**
	 * Set by draw() from the canvas size: the scale is half the width in pixels, and the centre is
	 * the screen centre in those units. For example, 1080x1920 gives scale 540 and centre (1,
	 * 1.778). The value set in the constructor is replaced on the first draw.
	 */
	private Vector2D				displayCenter;
	float scaleDisplay;

	enum ObjType {
		OT_NONE,
		OT_MOVE_FIRST
	}

	/**
	 * Records which guide createObj() rebuilds. It stays OT_MOVE_FIRST after a start even if the
	 * TimeLine could not be built yet, so a later setPos() or resize completes it.
	 */
	private ObjType objTypeCreate;
	private Map<PosType, Vector2D> posMap;
	private Bitmap	m_hand;
		
	GameLearning(Context context) {
		m_context = context;
		
		// display
		displayCenter = new Vector2D();
		scaleDisplay = 13.0f;

		m_enable = false;
		posMap = new HashMap<>();

		learningMode = LearningMode.LM_END;
		
		objTypeCreate = ObjType.OT_NONE;
	}
	
	public void action(EventType aEvent) {
		switch (aEvent) {
		case ET_START:
			learningMode = LearningMode.LM_WAIT_MOVE_FIRST;
			createObjMoveFirst();
			m_enable = true;
			break;
			
		case ET_STOP:
			m_enable = false;
			learningMode = LearningMode.LM_END;
			deleteObj();
			break;
			
		// Hide and show keep the TimeLine and its place in the effect sequence.
		case ET_HIDE:
			m_enable = false;
			break;
			
		case ET_SHOW:
			m_enable = true;
			break;
			
		// The first real move ends the guide only once; later ET_MOVE_FIRST events, or one
		// arriving after ET_STOP, are ignored.
		case ET_MOVE_FIRST:
			if (learningMode == LearningMode.LM_WAIT_MOVE_FIRST) {
				learningMode = LearningMode.LM_END;
				deleteObj();
			}
			break;
		}
	}

	/**
	 * A null position is ignored and the stored one is kept. Every accepted position rebuilds an
	 * active guide, which restarts its TimeLine from the first effect.
	 */
	public void setPos(PosType aType, Vector2D aPos) {
		if (aPos == null) {
			return;
		}

		posMap.put(aType, aPos);

		createObj();
	}

	/**
	 * True while the guide is enabled, so the caller keeps redrawing for the animation to advance.
	 */
	public boolean isRepaint() {
		return m_enable;
	}

	public void draw(Canvas canvas) {
		if (m_enable == false) {
			return;
		}

		// The size is compared on every frame. On the first draw, or after a size change, the
		// scale and centre are recomputed and the guide is rebuilt, because its text layout,
		// picture height and pixel positions were sized from the old values (zero before the first
		// draw).
		if ((displayWidth != canvas.getWidth()) || (displayHeight != canvas.getHeight())) {
			displayWidth = canvas.getWidth();
			displayHeight = canvas.getHeight();

			scaleDisplay = displayWidth * 0.5f;
			displayCenter.x = displayWidth  * 0.5f / scaleDisplay;
			displayCenter.y = displayHeight * 0.5f / scaleDisplay;
			
			createObj();
		}

		if (m_timeLine != null) {
			m_timeLine.draw(canvas);
		}
	}
	
	/**
	 * Clearing objTypeCreate stops later setPos() calls or resizes from bringing the guide back.
	 */
	private void deleteObj() {
		if (m_timeLine != null) {
			m_timeLine = null;
		}

		objTypeCreate = ObjType.OT_NONE;
	}

	private void createObj() {
		switch (objTypeCreate) {
		case OT_MOVE_FIRST:
			createObjMoveFirst();
			break;
			
		default:
			break;
		}
	}

	/**
	 * Nothing is built until both positions are known. When this runs before the first draw, the
	 * display size is still 0 and the text stays blank; draw() then rebuilds the guide once the
	 * size is known. The text is centred a quarter of the way down the screen, and the picture
	 * frames are 10% of the screen height. (0.535, 0.056) is the point of each frame, as fractions
	 * of its size, that lands on the position.
	 */
	private void createObjMoveFirst() {
		objTypeCreate = ObjType.OT_MOVE_FIRST;
		
		if (posMap.containsKey(PosType.PT_VERTEX) && posMap.containsKey(PosType.PT_DESTINATION)) {
			TextDescription text = new TextDescription(m_context.getString(R.string.text_learning_move_first), new Vector2D(displayWidth * 0.5f, displayHeight * 0.25f), displayWidth, displayHeight);
			PicAnim picAnim = new PicAnim(R.drawable.education, 4, 150, displayHeight * 0.1f, new Vector2D(0.535f, 0.056f));
			// Converts half-width units around the centre to pixels. For example, vertex (-0.5,
			// 0.2) on 1080x1920 becomes ((-0.5+1)*540, (0.2+1.778)*540) = (270, 1068).
			Vector2D posFirst = posMap.get(PosType.PT_VERTEX).sumed(displayCenter).multipled(scaleDisplay);
			Vector2D posSecond = posMap.get(PosType.PT_DESTINATION).sumed(displayCenter).multipled(scaleDisplay);
			
			m_timeLine = new TimeLine(picAnim, text);

			// The effects run one after another: wait 1 s, fade the text in over 200 ms, wait 1 s,
			// jump the picture to the vertex (index 3), fade it in, play its frames forward and
			// wait for the end, pause 100 ms, slide to the destination over 500 ms, play the
			// frames backward, fade out, and wait 2 s.
			m_timeLine.addEffect(new TimeLine.Effect(TimeLine.Effect.EffectType.ET_DELAY, 1000));
			m_timeLine.addEffect(new TimeLine.Effect(TimeLine.Effect.EffectType.ET_SHOW_DESCRIPTION, 200));
			m_timeLine.addEffect(new TimeLine.Effect(TimeLine.Effect.EffectType.ET_DELAY, 1000));
			m_timeLine.addEffect(new TimeLine.Effect(TimeLine.Effect.EffectType.ET_TRANSFORM, 0, new TimeLine.Effect.Transform(posFirst)));
			m_timeLine.addEffect(new TimeLine.Effect(TimeLine.Effect.EffectType.ET_SHOW, 200));
			m_timeLine.addEffect(new TimeLine.Effect(TimeLine.Effect.EffectType.ET_START_ANIM_FORWARD));
			m_timeLine.addEffect(new TimeLine.Effect(TimeLine.Effect.EffectType.ET_WAIT_ANIM_STOP));
			m_timeLine.addEffect(new TimeLine.Effect(TimeLine.Effect.EffectType.ET_DELAY, 100));
			m_timeLine.addEffect(new TimeLine.Effect(TimeLine.Effect.EffectType.ET_TRANSFORM, 500, new TimeLine.Effect.Transform(posSecond)));
			m_timeLine.addEffect(new TimeLine.Effect(TimeLine.Effect.EffectType.ET_START_ANIM_BACKWARD));
			m_timeLine.addEffect(new TimeLine.Effect(TimeLine.Effect.EffectType.ET_WAIT_ANIM_STOP));
			m_timeLine.addEffect(new TimeLine.Effect(TimeLine.Effect.EffectType.ET_HIDE, 200));
			m_timeLine.addEffect(new TimeLine.Effect(TimeLine.Effect.EffectType.ET_DELAY, 2000));
			// Jumps back to index 3, the instant move to the vertex. The text therefore stays
			// visible and the picture demonstration loops until the guide is removed, even though
			// start(false) turns repeat off.
			m_timeLine.addEffect(new TimeLine.Effect(3, TimeLine.Effect.EffectType.ET_GOTO));
			
			m_timeLine.start(false);
		}
	}

    /**
     * Centred multi-line text whose size and wrap width come from the display size captured when
     * it was built.
     */
    private static class TextDescription {
        private String m_text;
        private Paint m_paint;
        private Vector2D m_pos;
		private int m_displayWidth;
		private int m_displayHeight;

        public TextDescription(String aText, Vector2D aPos, int aDisplayWidth, int aDisplayHeight) {
            m_pos = aPos;
            m_displayWidth = aDisplayWidth;
            m_displayHeight = aDisplayHeight;
            m_text = aText;

            // draw() overwrites this alpha with the faded value on every call, so only the RGB
            // part of this colour shows.
            m_paint = new Paint(Paint.SUBPIXEL_TEXT_FLAG);
            m_paint.setColor(Color.argb(180, 225, 225, 225));
        }

        public void draw(Canvas aCanvas, int aAlpha) {
			// A zero width means the text was built before the first draw; it stays blank until
			// GameLearning.draw() rebuilds it with the real size.
			if (m_displayWidth <= 0) {
				return;
			}

            // text
			m_paint.setTextSize(m_displayHeight * 0.03f);
			m_paint.setShadowLayer(m_paint.getTextSize() * 0.05f, 0, 0, m_paint.getColor());
            m_paint.setAlpha(aAlpha);
			
			Layout.Alignment multiAlignment = Layout.Alignment.ALIGN_CENTER;
			StaticLayout staticLayout;
			TextPaint textPaint = new TextPaint(m_paint);
			// Text wraps at 80% of the width, for example 864 px on a 1080 px screen.
			int widthMultiLine = (int)(m_displayWidth * 0.8f);

			// API 23 and later use the builder, which caps the text at 10 lines; the older
			// constructor sets no line cap.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				staticLayout = StaticLayout.Builder.obtain(m_text, 0, m_text.length(), textPaint, widthMultiLine)
								.setAlignment(multiAlignment)
								.setLineSpacing(0f, 1f)
								.setIncludePad(false)
								.setMaxLines(10)
								.build();
			} else {
				staticLayout = new StaticLayout(m_text, textPaint, widthMultiLine, multiAlignment, 1f, 0, false);
			}
			
            aCanvas.save();
            // The layout reports the wrap width as its width, so this centres the block on m_pos.
            // With m_pos.x at 540 and a width of 864, the left edge lands at 108.
            aCanvas.translate(m_pos.x - (staticLayout.getWidth() >> 1), m_pos.y - (staticLayout.getHeight() >> 1));
			staticLayout.draw(aCanvas);
            aCanvas.restore();
        }
    }

    /**
     * Frame animation cut from one horizontal strip image. It is an inner class because it loads
     * through the outer Context.
     */
    private class PicAnim {
        private boolean m_repeat;
        private boolean m_running;
        private int m_frameCount;
        private int m_index;
        private boolean m_forward;

        private ArrayList<Bitmap> m_picArray;
        private Paint m_paint;
        private Vector2D m_centerPoint;

        private int m_frameDelay;
		private long m_elapsedTime;
		private long m_lastTime;

        public PicAnim(int aResourceId, int aFrameCount, int aTimeAllAnim, float aPicHeight, Vector2D aCenterPoint) {
            m_paint = new Paint();
            m_picArray = new ArrayList<>();
            m_frameCount = aFrameCount;
            m_index = 0;
            m_running = false;
            m_repeat = false;
            m_forward = true;
            m_centerPoint = aCenterPoint;

            Bitmap bitmap = BitmapLoader.loadScaledBitmapFromResource(m_context.getResources(), aResourceId);
            if (bitmap != null) {
                // Integer division, so any leftover columns at the right edge of the strip are
                // dropped.
                int widthFrame = bitmap.getWidth() / m_frameCount;
                int heightFrame = bitmap.getHeight();
                for (int i = 0; i < m_frameCount; i++) {
                    Bitmap frame = Bitmap.createBitmap(bitmap, widthFrame * i, 0, widthFrame, heightFrame);
                    Bitmap bmpFrame = BitmapLoader.scaleBitmap(frame, BitmapLoader.ScaleType.KeepAspectRatioByExpanding, 1, (int)aPicHeight);
                    if (bmpFrame != null) {
                        m_picArray.add(bmpFrame);
                    } else {
                        // If any frame fails to scale, all frames are dropped and draw() then
                        // draws nothing.
                        m_picArray.clear();
                        break;
                    }
                }
                bitmap.recycle();

                // 150 ms over 4 frames gives 37 ms per frame. This is only set when the image
                // loaded; otherwise the frame list is empty and draw() returns before dividing by
                // it.
                m_frameDelay = aTimeAllAnim / m_frameCount;
            }
        }

        public void start() {
            start(m_forward);
        }

        /**
         * Forward starts at the first frame and backward at the last. m_lastTime is reset so that
         * time before the start is not counted.
         */
        public void start(boolean aForward) {
            m_forward = aForward;
            if (m_forward) {
                m_index = 0;
            } else {
                m_index = m_picArray.size() - 1;
            }
			
			m_lastTime = System.nanoTime();
            m_running = true;
        }

        public void draw(Canvas aCanvas, int aAlpha) {
            if (m_picArray.isEmpty()) {
                return;
            }

            if (m_running) {
				long now = System.nanoTime();
				// Whole milliseconds are added to the accumulator and whole frames are taken out,
				// keeping the remainder. For example, 100 ms at 37 ms per frame advances 2 frames
				// and leaves 26 ms.
				m_elapsedTime += (now - m_lastTime) / 1000000;
				m_lastTime = now;
                int elapsed = (int)(m_elapsedTime / m_frameDelay);
                m_elapsedTime -= elapsed * m_frameDelay;
                // A long gap between calls can advance at most size-1 frames in one call.
                elapsed = elapsed % m_picArray.size();

                if (m_forward) {
                    m_index += elapsed;
                    if (m_repeat) {
                        m_index %= m_picArray.size();
                    } else if (m_index >= m_picArray.size()) {
                        m_running = false;
                        m_index = m_picArray.size() - 1;
                    }
                } else {
                    m_index -= elapsed;
                    if (m_index < 0) {
                        if (m_repeat) {
                            m_index = m_picArray.size() + m_index;
                        } else {
                            m_running = false;
                            m_index = 0;
                        }
                    }
                }
            }

            m_paint.setAlpha(aAlpha);
            Bitmap bitmap = m_picArray.get(m_index);
            // Draws the frame with its pivot point on the canvas origin; the TimeLine's translate
            // moves that origin to the target position. A 100x120 frame is drawn from (-53.5,
            // -6.72).
            aCanvas.drawBitmap(bitmap, -bitmap.getWidth() * m_centerPoint.x, -bitmap.getHeight() * m_centerPoint.y, m_paint);
        }

        public boolean isActive() {
            return m_running;
        }
    }

    /**
     * Plays a list of Effects in order, one at a time, advancing only when draw() is called. Fades
     * set the picture and text alpha, transforms move the picture, and the start, wait and goto
     * effects control the PicAnim and the index.
     */
    private static class TimeLine {
        private int m_index;
        private ArrayList<Effect> m_effects;

        /**
         * Null until the first ET_TRANSFORM runs; until then the picture is drawn at the canvas
         * origin. Both alphas start at 0, so nothing shows before a show effect.
         */
        private Effect.Transform m_transform;
        private int m_alpha;
		private int m_alphaDescription;
        private PicAnim m_picAnim;
		private TextDescription m_textDescription;

        private long m_lastTime;
		private long m_elapsedTime;
        private boolean m_effectComplete;

        private Effect m_currentEffect;
        private boolean m_repeat;

        public TimeLine(PicAnim aPicAnim, TextDescription aTextDescription) {
            m_picAnim = aPicAnim;
            m_textDescription = aTextDescription;
            m_effects = new ArrayList<>();
            m_index = 0;
            m_currentEffect = null;
            m_transform = null;
            m_alpha = 0;
            m_alphaDescription = 0;
            m_repeat = false;
        }
        
        private static class Effect {
            private enum EffectType {
                ET_SHOW,
                ET_SHOW_DESCRIPTION,
                ET_HIDE,
                ET_TRANSFORM,
                ET_DELAY,
                ET_START_ANIM,
                ET_START_ANIM_FORWARD,
                ET_START_ANIM_BACKWARD,
                ET_WAIT_ANIM_STOP,
                ET_GOTO
            }

            private static class Transform {
                public Vector2D m_translate;
                public Vector2D m_scale;
                public float m_rotate;

                Transform() {
                    this(new Vector2D(), new Vector2D(1, 1), 0);
                }

                Transform(Vector2D aTranslate) {
                    this(aTranslate, new Vector2D(1, 1), 0);
                }

                Transform(Vector2D aTranslate, Vector2D aScale, float aRotate) {
                    m_translate = aTranslate;
                    m_scale = aScale;
                    m_rotate = aRotate;
                }
            }

            public EffectType m_effectType;
            public Transform m_newTransform;
            public Transform m_lastTransform;
            public Transform m_curTransform;
            public int m_duration;
            public int m_alpha;
            public int m_param;
            public boolean m_parallel;

            public Effect(int aParam, EffectType aType) {
                this(aType, 0, false, null, aParam);
            }

            public Effect(EffectType aType) {
                this(aType, 0, false, null, 0);
            }

            public Effect(EffectType aType, int aDuration) {
                this(aType, aDuration, false, null, 0);
            }

            public Effect(EffectType aType, int aDuration, Transform aTransform) {
                this(aType, aDuration, false, aTransform, 0);
            }

            public Effect(EffectType aType, int aDuration, boolean aParallel, Transform aTransform, int aParam) {
                m_newTransform = aTransform;
                m_duration = aDuration;
                m_parallel = aParallel;
                m_effectType = aType;
                m_alpha = 0;
                m_param = aParam;
            }

            /**
             * aTime is the number of milliseconds since this effect began. Returns true once that
             * reaches the duration.
             */
            public boolean setTime(int aTime) {
                boolean result = true;
                float delta = 1.0f;

                switch (m_effectType) {
                case ET_SHOW:
				case ET_SHOW_DESCRIPTION:
                case ET_HIDE:
                case ET_TRANSFORM:
                    // A zero duration leaves delta at 1, so the effect jumps straight to its end
                    // state. For example, a 200 ms show at 50 ms gives delta 0.25 and alpha 63,
                    // while a hide at the same point gives 191.
                    if (m_duration != 0) {
                        delta = Math.min(1.0f, (float)aTime / m_duration);
                    }
                    break;
                }

                switch (m_effectType) {
                case ET_SHOW:
				case ET_SHOW_DESCRIPTION:
                    m_alpha = (int)(delta * 255f);
                    break;

                case ET_HIDE:
                    m_alpha = (int)((1 - delta) * 255f);
                    break;

                case ET_TRANSFORM:
                    // The start transform is the one TimeLine.draw() handed over; if there was
                    // none, a default transform at the origin with scale 1 is used. The current
                    // transform is kept in the Effect and reused when a goto replays it.
                    if (m_curTransform == null) {
                        if (m_lastTransform == null) {
                            m_lastTransform = new Transform();
                        }
                        m_curTransform = new Transform();
                    }

                    // Each component is interpolated by delta between the target transform and the
                    // start transform.
                    m_curTransform.m_translate.interpolation(delta, m_newTransform.m_translate, m_lastTransform.m_translate);
                    m_curTransform.m_scale.interpolation(delta, m_newTransform.m_scale, m_lastTransform.m_scale);
                    m_curTransform.m_rotate = Vector2D.interpolation(delta, m_newTransform.m_rotate, m_lastTransform.m_rotate);
                    break;
                }

                // Delays rely on this alone: a 1000 ms delay completes on the first frame drawn at
                // or after 1000 ms.
                if (aTime < m_duration) {
                    result = false;
                }

                return result;
            }
        }

        public void addEffect(Effect aEffect) {
            m_effects.add(aEffect);
        }

        /**
         * Elapsed time is measured in whole milliseconds from when the effect was picked up.
         */
        private void setTime() {
            if (m_currentEffect.setTime((int)((System.nanoTime() - m_lastTime) / 1000000))) {
                m_effectComplete = true;
            }
        }

        /**
         * Each call picks up the next effect when none is running, updates it, then draws the text
         * and the picture. A completed effect is cleared at the end of the call, so the next one
         * starts on the following frame; instant effects also take one frame each.
         */
        public void draw(Canvas aCanvas) {
            if (m_currentEffect == null) {
                if (m_index < m_effects.size()) {
                    m_currentEffect = m_effects.get(m_index);
                    // Hands the current transform to the new effect as its starting point, so a
                    // slide begins where the picture already is.
                    m_currentEffect.m_lastTransform = m_transform;
                    m_lastTime = System.nanoTime();
                    m_effectComplete = false;

                    m_index++;
                    // Without repeat, the index stays past the end, so no further effects are
                    // picked up and the last alpha and transform values remain.
                    if (m_index >= m_effects.size()) {
                        if (m_repeat) {
                            m_index = 0;
                        }
                    }
                }
            }
            if (m_currentEffect != null) {
                switch (m_currentEffect.m_effectType) {
                case ET_SHOW:
				case ET_HIDE:
                    setTime();
                    m_alpha = m_currentEffect.m_alpha;
                    break;
					
				case ET_SHOW_DESCRIPTION:
					setTime();
                    m_alphaDescription = m_currentEffect.m_alpha;
					break;

                case ET_TRANSFORM:
                    setTime();
                    m_transform = m_currentEffect.m_curTransform;
                    break;

                case ET_DELAY:
                    setTime();
                    break;

                case ET_START_ANIM:
                    m_picAnim.start();
                    m_currentEffect = null;
                    break;

                case ET_START_ANIM_FORWARD:
                    m_picAnim.start(true);
                    m_currentEffect = null;
                    break;

                case ET_START_ANIM_BACKWARD:
                    m_picAnim.start(false);
                    m_currentEffect = null;
                    break;

                case ET_WAIT_ANIM_STOP:
                    // Holds the sequence across frames until the picture animation stops.
                    if (m_picAnim.isActive() == false) {
                        m_currentEffect = null;
                    }
                    break;

                case ET_GOTO:
                    // The jump takes effect on the next call. An index at or beyond the list
                    // length leaves the timeline idle.
                    m_index = m_currentEffect.m_param;
                    m_currentEffect = null;
                    break;
                }
            }

            if (m_effectComplete) {
                m_currentEffect = null;
            }
			
			// The text is drawn first, so the picture appears on top of it.
			m_textDescription.draw(aCanvas, m_alphaDescription);

            // The canvas is saved only when a transform exists, and the restore below is paired
            // with the same check.
            if (m_transform != null) {
                aCanvas.save();
                aCanvas.translate(m_transform.m_translate.x, m_transform.m_translate.y);
                aCanvas.scale(m_transform.m_scale.x, m_transform.m_scale.y);
                aCanvas.rotate(m_transform.m_rotate);
            }
            m_picAnim.draw(aCanvas, m_alpha);

            if (m_transform != null) {
                aCanvas.restore();
            }
        }

        /**
         * Rewinds to the first effect. Alpha and transform values from an earlier run are left as
         * they were.
         */
        public void start(boolean aRepeat) {
            m_repeat = aRepeat;
            m_index = 0;
            m_currentEffect = null;
        }
    }

}
