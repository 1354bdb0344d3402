/*
 * Hosts the game screen: onCreate moves saved progress to newer preference keys, then builds a
 * SurfaceView whose own thread runs game logic once per second and redraws the game, menu and
 * tutorial layers at up to 40 frames per second. Menu buttons reach the activity through the
 * view's action method, which forwards them to Game, the ad engine or analytics. Game, menu and
 * tutorial objects are shared by the UI thread and the draw thread and are guarded by one
 * ReentrantLock. Input is ignored until the draw thread has created analytics and the ad engine on
 * the UI thread, set moduleReady and counted further one-second ticks.
 */
package org.valrevo.app.untangle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class GameActivity extends AppCompatActivity {
	/**
	 * Thresholds for moduleReadyDelay, which counts one-second ticks after the modules are ready:
	 * touches pass once it exceeds 1 (from the second tick on), back presses once it exceeds 5.
	 */
	private static final int DELAY_INPUT_READY          = 1;
	private static final int DELAY_INPUT_BACK_PRESSED   = 5;
	
	private GameSurfaceView gameSurfaceView;
	private RateEngine      rateEngine;
	private AdEngine        adEngine;
	private SoundHelper     soundHelper;
	private FirebaseAnalytics mFirebaseAnalytics;
	
	private FullscreenController m_fullscreenController;
	private AppCompatActivity activity;
	
	private Menu menu;
	private Game game;
	private GameLearning m_gameLearning;
	/**
	 * Forces one redraw after a surface change even when no layer asks for one; the draw thread
	 * clears it when it draws.
	 */
	private boolean oneRepaint   = true;
	/**
	 * Shared by the UI thread and the draw thread around every menu, game and tutorial call;
	 * AdEngine also receives it.
	 */
	private ReentrantLock locker = new ReentrantLock();
	/**
	 * Set on the UI thread once analytics and the ad engine exist; until then the draw thread
	 * shows only the loading screen.
	 */
	private AtomicBoolean moduleReady = new AtomicBoolean(false);
	/**
	 * Raised once per second after moduleReady is set and capped at 30.
	 */
	private int   moduleReadyDelay = 0;
	/**
	 * Touched only by the draw thread; makes the first tick schedule module creation instead of
	 * adEngine.process.
	 */
	private boolean firstInit      = true;
	
	@Override
	public void onBackPressed() {
		// During startup backPressed returns false, so the press is swallowed; the default back
		// handling runs only if the view reports true and the rate dialog is not shown.
		if (gameSurfaceView.backPressed()) {
			if(!rateEngine.showDialog()) {
				super.onBackPressed();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		{// migrate saved data of old versions
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Val1 records whether VersionInfo existed before this run; it must be written before
			// VersionInfo is added below, and later it picks the AdEngine constructor.
			if(!sp.contains("Val1")) {
				sp.edit().putBoolean("Val1", sp.contains("VersionInfo")).apply();
			}
			
			if(!sp.contains("VersionInfo")) {
				sp.edit().putString("VersionInfo", "1").apply();
			}
			
			SharedPreferences.Editor ed = sp.edit();
			// Moves per-level results from v2 to v3 keys for levels 1 to 110, stopping at the
			// first missing level: if only _1 to _3 exist, those three move and level 4 ends the
			// loop.
			for(int i=0; i<110; ++i) {
				String oldTag = String.format("%s_%d", "ResultLevelSavedData_v2", i+1);
				if(!sp.contains(oldTag)) {
					break;
				}
				String oldTxt = sp.getString(oldTag, "");
				
				String newTag = String.format(Locale.ENGLISH, "%s_%d", "ResultLevelSavedData_v3", i+1);
				ed.putString(newTag, oldTxt);
				ed.remove(oldTag);
			} // for(i)
			
			String oldRandom = sp.getString("ResultRandomLevelSavedData", "");
			// An empty string splits to one chunk and is skipped; "3;1;0;x" is rewritten as
			// "3;1;0", extra chunks dropped, while a non-numeric first three chunks make parseInt
			// throw.
			String[] chunks  = oldRandom.split(";");
			if(chunks.length>=3) {
				int normalCompleted = Integer.parseInt(chunks[0]);
				int hardCompleted = Integer.parseInt(chunks[1]);
				int veryHardCompleted = Integer.parseInt(chunks[2]);
				String newRandom = String.format(Locale.ENGLISH, "%d;%d;%d", normalCompleted, hardCompleted, veryHardCompleted);
				ed.putString("ResultRandomLevelSavedData_v1", newRandom);
				ed.remove("ResultRandomLevelSavedData");
			}
			
			// One apply commits all copies and removals made through this editor together.
			ed.apply();
		}
		
		m_fullscreenController = new FullscreenController(this);
		setContentView(R.layout.layoutgameactivity);
		
		rateEngine = new RateEngine(this);
		soundHelper = new SoundHelper(this);
		// The view's constructor builds Menu and Game from rateEngine and soundHelper, so both
		// must exist first.
		gameSurfaceView = new GameSurfaceView(this);
		gameSurfaceView.setContentDescription(activity.getString(R.string.desc_game_area));
		LinearLayout llsurface = (LinearLayout)findViewById(R.id.lsurface);
		llsurface.addView(gameSurfaceView);
		
		{
			ActionBar actionBar = getSupportActionBar();
			if(actionBar!=null) {
				actionBar.hide();
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		m_fullscreenController.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		gameSurfaceView.gamePause();
		
		// adEngine stays null until the draw thread's first tick creates it, so every lifecycle
		// use checks for null.
		if(null!=adEngine) {
			adEngine.pause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(null!=adEngine) {
			adEngine.resume();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		soundHelper.release();
		
		if(null!=adEngine) {
			adEngine.destroy();
		}
		
		RemoteSettings.dispose();
	}
	
	/**
	 * Owns the drawing surface, receives menu actions as their UiCallback, and starts a DrawThread
	 * for each surface created.
	 */
	public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback, UiCallback {
		private DrawThread drawThread;
		
		@Override
		public void action(final int type, int x, final int y, int param) {
			switch(type) {
			case Menu.IdElementButMenuPause: // pause
				game.pause();
				break;
			case Menu.IdElementButContinueMenuPause: // unpause
				game.unpause();
				break;
			case Menu.IdElementButMenuRestart: // restart
				game.restart();
				break;
			case Menu.IdElementButMainMenu: // stop
				game.stop();
				break;
			case Menu.IdElementBackgroundSelect: // background
				game.setBackground(y);
				break;
			case Menu.MenuActionRemBannerAd: // remove banner
				// Logs the amount spent, then removes the banner.
				writeVirtualCurrency("RemBannerAd", y);
				adEngine.remBanerAd(1);
				break;
			case Menu.MenuActionUseRemVertex: // remove vertex
				writeVirtualCurrency("RemVertex", y);
				break;
			case Menu.MenuActionUseRemLine: // remove line
				writeVirtualCurrency("RemLine", y);
				break;
			case Menu.MenuActionClickMoreGames: // more games
				writeFirebaseLog("click_more_games");
				break;
			case Menu.MenuActionRemVertex:
			case Menu.MenuActionRemLine:
				game.fromMenuAction(type, x, y, param);
				break;
			case Menu.IdElementButExit: // exit
				// finishAffinity closes the whole task and exists only from API 16; older systems
				// finish just this activity.
				if(Build.VERSION.SDK_INT >= 16) {
					GameActivity.this.finishAffinity();
				} else {
					GameActivity.this.finish();
				}
				break;
			case Menu.IdElementButNewGame: { // level start
					game.start(param, y);
				
					Bundle params = new Bundle();
					// Levels are logged offset by 100, so level 7 is reported as 107.
					params.putLong(FirebaseAnalytics.Param.LEVEL_NAME, param+100);
				
					mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
				}
				break;
			case Menu.IdElementPlainInfoLevel: { // report score
					Bundle params = new Bundle();
					params.putLong(FirebaseAnalytics.Param.SCORE, param);
					params.putLong(FirebaseAnalytics.Param.LEVEL, y+100);
					mFirebaseAnalytics.logEvent("post_score", params);
				}
				break;
			case Menu.MenuActionViewAdRew: // show rewarded ad
				if(!adEngine.rewardedAdShow(y)) {
					menu.event(EventType.ET_AD_FAILED_VIEW, 0);
				}
				break;
			case Menu.MenuActionShowInterstitialAd: // show interstitial ad
				{
					// Posted to the UI thread; the runnable runs later, outside any lock the
					// caller holds, so it takes locker itself before telling the menu.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
						if(!adEngine.showInterstitialAd(y)) {
							locker.lock();
							try {
								menu.event(EventType.ET_INTERSTITIAL_RESULT, 0);
							} finally {
								locker.unlock();
							}
						} // if(!adEngine.showInterstitialAd()) {
						}// public void run() {
					});
				}
				break;
			case Menu.MenuActionReqestViewAdRew: // is rewarded ad ready
				if(adEngine.rewardedAdIsReady()) {
					menu.event(EventType.ET_AD_OK_VIEW, 0);
				} else {
					menu.event(EventType.ET_AD_FAILED_VIEW, 0);
				}
				break;
			case Menu.MenuActionFirstLevelComplete: { // level ended
					int level = param;
					// Only milestone levels 7, 20, 50, 80 and 110 produce an event; others are
					// ignored.
					switch(level) {
					case 7:
						writeFirebaseLog("event_end_level_7");
						break;
					case 20:
						writeFirebaseLog("event_end_level_20");
						break;
					case 50:
						writeFirebaseLog("event_end_level_50");
						break;
					case 80:
						writeFirebaseLog("event_end_level_80");
						break;
					case 110:
						writeFirebaseLog("event_end_level_110");
						break;
					}
				}
				break;
			}
		} // public void action(final int type, int x, final int y, int param) {
		

		/**
		 * Relies on mFirebaseAnalytics, which is assigned only on the first one-second tick.
		 */
		private void writeFirebaseLog(String name){
			Bundle params = new Bundle();
			mFirebaseAnalytics.logEvent(name, params);

		}

		/**
		 * (virtual currency)
		 */
		private void writeVirtualCurrency(String name, int cnt){
			Bundle params = new Bundle(); //Создаем бандл
			params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);//Тег специальный для имени
			params.putDouble(FirebaseAnalytics.Param.VALUE, cnt);//Тег специальный для ценности
			params.putString(
					FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME,
					"coins" //Имя нашей валюты
			);
			mFirebaseAnalytics.logEvent("spend_virtual_currency", params);
		}

		/**
		 * Return false while the modules are not ready yet.
		 */
		public boolean backPressed() {
			locker.lock();
			try {
				// With the 5 threshold the menu sees back presses only from the sixth tick after
				// modules are ready.
				if(moduleReadyDelay>DELAY_INPUT_BACK_PRESSED) {
					return menu.backPressed();
				}
			}
			finally {
				locker.unlock();
			}
			
			return false;
		}
		
		public void gamePause() {
			locker.lock();
			try {
				// Tells the menu the game is hidden, then simulates a click on the pause button so
				// the game is paused on return.
				menu.event(EventType.ET_GAME_HIDE, 0);
				menu.action(Menu.IdElementButMenuPause, UiElement.TypeActionClick, 0, 0);
			}
			finally {
				locker.unlock();
			}
		}
		
		/**
		 * Menu receives this view as its callback, which is how its buttons reach action; Game
		 * receives menu for two parameters.
		 */
		public void init(Context context) {
			m_gameLearning = new GameLearning(context);
			menu = new Menu((Activity)context, this, soundHelper, rateEngine, m_fullscreenController);
			game = new Game(context, menu, menu, soundHelper, m_gameLearning);
		}
		
		public GameSurfaceView(Context context, AttributeSet attrs) {
			super(context, attrs);
			// Registering the callback lets surface creation and destruction start and stop the
			// draw thread.
			getHolder().addCallback(this);
			setFocusable(true);
			init(context);
		}
		
		public GameSurfaceView(Activity activity) {
			super(activity);
			getHolder().addCallback(this);
			setFocusable(true);
			init(activity);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent e) {
			locker.lock();
			try {
				// The menu gets the touch first and the game only if the menu does not take it;
				// true is always returned so the view keeps receiving the gesture.
				if(moduleReadyDelay>DELAY_INPUT_READY) { 
					if(!menu.touchEvent(e)) {
						game.touchEvent(e);
					}
				}
			}
			finally {
				locker.unlock();
			}
			
			return true;
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A new thread per surface; the DrawThread constructor starts it.
			drawThread = new DrawThread(getHolder());
		}
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			oneRepaint = true;
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Blocks until the draw thread leaves its loop, so nothing draws on a destroyed
			// surface.
			drawThread.release();
		}
		
		class DrawThread extends Thread {
			private AtomicBoolean running;
			private SurfaceHolder surfaceHolder;
			
			public DrawThread(SurfaceHolder surfaceHolder) {
				this.surfaceHolder = surfaceHolder;
				running = new AtomicBoolean(true);
				start();
			}
			
			/**
			 * Clears the flag and joins, retrying the join if interrupted.
			 */
			public void release() {
				running.set(false);
				boolean retry = true;
				while (retry) {
					try {
						join();
						retry = false;
					} catch (InterruptedException e) { }
				}
			}
			
			public void run() {
				Canvas canvas = null;
				final long fps  = 40;
				
				long frameStart;
				long frameTime;
				// 1000/40 is 25 ms in integer maths, giving 25,000,000 ns per frame.
				final long minDuration = 1000000*(1000/fps); // ns
				
				long drawStamp;
				final long frameDuration = 250; // ms, while loading
				long lastFrameTime = System.nanoTime();
				
				while (running.get()) {
					frameStart = System.nanoTime();
					
					{ // update once per second
						// The tick time advances by exactly one second rather than to now, so
						// after a 3 s stall the next three iterations each run a tick.
						drawStamp = lastFrameTime+1000000000;
						
						if(frameStart>=drawStamp) {
							lastFrameTime = drawStamp;
							
							locker.lock();
							try {
								if(moduleReady.get() && moduleReadyDelay<30) {
									++moduleReadyDelay;
								}
								game.process();
							}
							finally {
								locker.unlock();
							}
							
							// The first tick creates analytics, the ad engine and remote settings
							// on the UI thread; later ticks post adEngine.process there.
							if(firstInit) {
								firstInit = false;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
										SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
										if(sp.getBoolean("Val1", false)) {
											adEngine = new AdEngine(activity, menu, locker);
										} else {
											adEngine = new AdEngine(activity, menu, locker, AdEngine.AdBannerPos.AdBannerBottom);
										}
										
										RemoteSettings.getInstance(getContext());
										moduleReady.set(true);
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										adEngine.process();
									}
								});
							}
							
						}
					}
					
					canvas = null;
					if(moduleReady.get()) {
						boolean needDraw;
						locker.lock();
						try {
							// Draws only when some layer asks for a repaint or the surface
							// changed.
							needDraw = game.isRepaint() || menu.isRepaint() || oneRepaint || m_gameLearning.isRepaint();
						}
						finally {
							locker.unlock();
						}
						
						if(needDraw) {
							oneRepaint = false;
							
							try {
								canvas = surfaceHolder.lockCanvas(null);
								// A null canvas restarts the loop at once, skipping the frame
								// sleep.
								if(null==canvas) continue;
								
								// Below 240 px in either side nothing is drawn, but the canvas is
								// still posted.
								if(canvas.getWidth()>=240 && canvas.getHeight()>=240) {
									locker.lock();
									try {
										game.draw(canvas, menu.isFullscreen());
										menu.draw(canvas);
										m_gameLearning.draw(canvas);
									}
									finally {
										locker.unlock();
									}
								}
							}
							finally {
								if (canvas != null) {
									surfaceHolder.unlockCanvasAndPost(canvas);
								}
							}
						}
						
						frameTime = System.nanoTime() - frameStart;
						if (frameTime < minDuration) {
							// Sleeps the rest of the 25 ms budget: a 10 ms frame leaves 15,000,000
							// ns, so sleep(15, 0).
							frameTime = minDuration - frameTime;
							try {
								sleep(frameTime / 1000000, (int) (frameTime % 1000000));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						// Before modules are ready, a dark screen with centred loading text is
						// drawn.
						try {
							canvas = surfaceHolder.lockCanvas(null);
							if(null==canvas) continue;
							
							canvas.drawRGB(10, 10, 10);
							
							final Paint  pnt  = new Paint(Paint.SUBPIXEL_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
							pnt.setTextAlign(Paint.Align.CENTER);
							pnt.setColor(Color.rgb(230, 230, 230));
							// Text height is 5% of the canvas height.
							pnt.setTextSize(canvas.getHeight()*0.05f);
							canvas.drawText(activity.getString(R.string.text_loading), canvas.getWidth()*0.5f, canvas.getHeight()*0.5f, pnt);
						}
						finally {
							if (canvas != null) {
								surfaceHolder.unlockCanvasAndPost(canvas);
							}
						}
						
						// Loading frames repeat every 250 ms: if drawing took 30 ms, the thread
						// sleeps 220 ms.
						frameTime = (System.nanoTime() - frameStart)/1000000;
						drawStamp = frameDuration-frameTime; // ms
						if(drawStamp>0) {
							try {
								sleep(drawStamp);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} // if(moduleReady.get()) {
				} // while (running.get()) {
			}// public void run() {
		}
	}
}
