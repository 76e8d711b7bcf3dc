/*
 * Full-screen activity that plays a network stream, or a bundled raw resource, in a VideoView and
 * overlays a toolbar and a draggable progress bar. The toolbar holds camera pan, preset, record
 * and stop buttons that forward commands to the web page as javascript: URLs. onCreate reads the
 * extras set by VideoPlayerPlugin, hides controls according to the rotate, rip and preset flags,
 * and maps "standalone/" URLs to raw resources before calling PlayVideo. After the player is
 * prepared, a Handler task ticks once a second, advancing timepassed and redrawing progress until
 * it reaches the duration. onPause cancels those ticks and, for live video, tells the page that
 * live viewing ended.
 */
package com.m2m.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

public class VideoPlayerView extends Activity implements Animation.AnimationListener{

	private static final String LOG_TAG = "M2MUI";
	/**
	 * Milliseconds used both as the tick delay and as the amount added to timepassed per tick.
	 */
	private static final int INTERVAL = 1000;		
	/**
	 * A URI containing this substring is played from the app's raw resources instead of the
	 * network.
	 */
	private static final String STANDALONE = "standalone/";	
	
	private String serial;
	private String type;
	private String opt;
	private String possibilityPreset;
	private ImageView recButton;
	private Boolean recordInProgress;
	private TextView videoDurationText;
	private LinearLayout toolbar;
	/**
	 * Set to the newest instance in onCreate; VideoPlayerPlugin.stopVideo finishes the player
	 * through it.
	 */
	public static VideoPlayerView videoPlayerActivity;
	
	private Animation animFadeIn, animFadeOut;
	String rip;
	String canRotate;
	private VideoView videoView;
	private Uri videoPath;
	/**
	 * Shown in onCreate, dismissed in onPrepared and onPause.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Live video keeps this 120000 ms window; for playback each tick replaces it with the player's
	 * reported duration.
	 */
	private int defaultVideoDuration = 120*1000;	//в миллисекундах
	private int duration;
	
	private Handler handler   = new Handler();
	protected  ProgressBar mProgressBar;
	/**
	 * Elapsed milliseconds as counted by the tick task or set by a seek drag.
	 */
	protected  Integer timepassed;
	
	private int progressStartX = 0;			//По это переменной мы можем понимать двигает ли мы прогресс бар или нет
	/**
	 * True while a drag is seeking: it stops the tick from advancing timepassed and is cleared on
	 * ACTION_UP after the seek.
	 */
	private Boolean bUpdateSeekBar = false;
	/**
	 * Set by enableToolbar after prepare or error; until then touches neither show the toolbar nor
	 * seek.
	 */
	private Boolean bPlayerReady = false;
	
	int fingerMoveOffset = 20;				//По это переменной мы понимаем двигает ли мы прогресс бар или нет 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG,"VideoPlayerView onCreate");
		
		super.onCreate(savedInstanceState);
		
		// Published before anything can fail, so stopVideo can close even a player that is still
		// buffering.
		videoPlayerActivity = this;
		recordInProgress = false;
		timepassed = 0;
		
		// Must run before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);				//Убрать заголовок
        setContentView(R.layout.video_player);
        
        setFinishOnTouchOutside(false);								//Чтобы не закрывало плеер при нажатии вне его..
		
        // type, opt, rip, rotate and possibilityPreset must all be present, since equalsIgnoreCase
        // is called on them below and throws NullPointerException on a missing one.
        Bundle b = getIntent().getExtras();
		 videoPath = (Uri) b.get("uri");
		 serial = (String) b.get("serial");
		 type = (String) b.get("type");
		 opt = (String) b.get("opt");
		 rip = (String) b.get("rip");
		 possibilityPreset = (String) b.get("possibilityPreset");
		 canRotate = (String) b.get("rotate");
		Log.i(LOG_TAG,"VideoPlayerView possibilityPreset:" + possibilityPreset);
		 
		videoView = (VideoView) findViewById(R.id.videoView1);
		toolbar = (LinearLayout) findViewById(R.id.relativeLayout1);
		videoDurationText = (TextView) findViewById(R.id.videoDurationText);
		recButton = (ImageView) findViewById(R.id.imageRecord);
		mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
		
		 // load the animation
		animFadeIn = AnimationUtils.loadAnimation(VideoPlayerView.this, R.anim.anim_fade_in);
         // set animation listener
		animFadeIn.setAnimationListener(this);
         // load the animation
		animFadeOut = AnimationUtils.loadAnimation(VideoPlayerView.this, R.anim.anim_fade_out);

		 Log.i(LOG_TAG, type);
		 Log.i(LOG_TAG, rip);
		 Log.i(LOG_TAG, canRotate);
		 final String ROTATE_TRUE = "true";
		 // Any value other than "true" (any case) hides all six pan and preset buttons.
		 if (!canRotate.equalsIgnoreCase(ROTATE_TRUE)) {
			//Если камера не может вращаться, мы убираем все кнопки управления её вращением
			ImageView panLeft = (ImageView) findViewById(R.id.imagePanLeft);
			ImageView panTop = (ImageView) findViewById(R.id.imagePanTop);
			ImageView panRight = (ImageView) findViewById(R.id.imagePanRight);
			ImageView panBottom = (ImageView) findViewById(R.id.imagePanBottom);
			ImageView panCenter = (ImageView) findViewById(R.id.imagePanCenter);
			ImageView panSavePos = (ImageView) findViewById(R.id.imagePanSavePos);
			
			panLeft.setVisibility(View.GONE);
			panTop.setVisibility(View.GONE);
			panRight.setVisibility(View.GONE);
			panBottom.setVisibility(View.GONE);
			panCenter.setVisibility(View.GONE);
			panSavePos.setVisibility(View.GONE);
		 }
		 if (isPlayback()) {		//Если Плейбек
			 recButton.setVisibility(View.GONE);				//Прячем кнопку записи
			 videoDurationText.setVisibility(View.VISIBLE);		//Показываем текст длительности видео
		 }
		 else {		//Если способ воспроизведения - не PLAYBACK, то скрываем надпись
			 videoDurationText.setVisibility(View.GONE);
		 }
		final String RIP_TRUE = "true";
		if (rip.equalsIgnoreCase(RIP_TRUE)) {		//Если установлен признак идущей записи, мы одновременно ставим в "нажатое" состояние кнопку записи и запускаем анимацию
			recordInProgress = true;
			recButton.setImageResource(R.drawable.camera_rec_hover);
			recButton.startAnimation(animFadeIn);
		}
		final String PRESET_TRUE = "true";
		// This runs after the rotate check, so with rotate "false" and preset "true" the save
		// button is the only camera control left visible.
		if (possibilityPreset.equalsIgnoreCase(PRESET_TRUE)) {		//Если стоит признак возможности Сохранения пресетов
			ImageView panSavePos = (ImageView) findViewById(R.id.imagePanSavePos);
			panSavePos.setVisibility(View.VISIBLE);					//Ставим кнопку сохранить пресет
		}
		 
		// Indeterminate and cancelable; onPrepared dismisses it once buffering is done.
		progressDialog = ProgressDialog.show(VideoPlayerView.this, "", "Buffering video...", true);
		progressDialog.setCancelable(true);
		
		Log.e(LOG_TAG, "videoPath:" + videoPath.toString());
		// Example: ".../standalone/videos/Demo.mp4" loses "standalone/", keeps "Demo.mp4", becomes
		// "Demo_mp4" and then "demo_mp4" under raw; the ".mp4" replace is case-sensitive and runs
		// before lowercasing, so ".MP4" would stay as "demo.mp4".
		if (videoPath.toString().contains(STANDALONE)) {
			// Локальное видео берётся из ресурсов raw
			String url = videoPath.toString();
			String filepath = url.replace(STANDALONE, "");
			String rawvideoname = filepath.substring(filepath.lastIndexOf('/')+1 , filepath.length()).replace(".mp4", "_mp4");
			String fileName = "android.resource://" + getPackageName() + "/raw/" + rawvideoname.toLowerCase();  
			Log.e(LOG_TAG, "fileName:" + fileName);
			videoPath = Uri.parse(fileName);
		}
		 
		// Controls stay hidden until enableToolbar runs on prepare or error.
		toolbar.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		
		Log.d(LOG_TAG,"VideoPlayerView start!");    
		PlayVideo();		
	}
	
@Override
	 public void onRestart() {
		Log.i(LOG_TAG,"VideoPlayerView onRestart");
       super.onRestart();
	  }
	  
	  @Override
	  public void onStart() {
		  Log.i(LOG_TAG,"VideoPlayerView onStart");
          super.onStart();
	  }
	  
	  @Override
	  protected void onResume() {
		  Log.i(LOG_TAG,"VideoPlayerView onResume");
	    super.onResume();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	  protected void onPause() {
		  Log.i(LOG_TAG,"VideoPlayerView onPause");
		  
		// Cancels the repeating tick so it no longer updates a paused screen; progress counting
		// does not resume in onResume.
		handler.removeCallbacksAndMessages(null);		//Убираем все пошедшие по хэндлеру сообщения
		progressDialog.dismiss();
	           
		// Only live viewing notifies the page; JavaScript is enabled on the WebView first so the
		// javascript: URL runs.
		if (!isPlayback()) {
			WebViewEx wvex = IslandActivity.mActivity.getWebView();
			WebSettings wvexsettings=wvex.getSettings();
			wvexsettings.setJavaScriptEnabled(true);
			IslandActivity.mActivity.loadUrl("javascript:uic.videoManager.liveIsFinish();");
			Log.i(LOG_TAG,"VideoPlayerView liveIsFinish");
		}
	       super.onPause();
	  }
	  
	  @Override
	  public void onStop() {
		  Log.i(LOG_TAG,"VideoPlayerView onStop");	         
	          super.onStop();
	  }
	              
	  @Override
	  public void onDestroy() {
		  Log.i(LOG_TAG,"VideoPlayerView onDestroy");
		  super.onDestroy();
	  }
	  
	  /**
	   * Playback means type "RECORD" or opt "false", both ignoring case; for example type "LIVE"
	   * with opt "true" is live.
	   */
	  public Boolean isPlayback() {
		  Boolean b = false;
		  final String TYPE_RECORD = "RECORD";
		  final String OPT_FALSE = "false";
		  if (type.equalsIgnoreCase(TYPE_RECORD) || opt.equalsIgnoreCase(OPT_FALSE)) {
			  b = true;  //Describe Playback
		  }
		  return b;
	  }

	public int getDefaultVideoDuration() {
		return defaultVideoDuration;
	}
	
	public void setDefaultVideoDuration(int defaultVideoDuration) {
		this.defaultVideoDuration = defaultVideoDuration;
	}

	public int getProgressStartX() {
		return progressStartX;
	}

	public void setProgressStartX(int progressStartX) {
		this.progressStartX = progressStartX;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		//Если анимация запуска заммигалки завершилась, то
        if (animation == animFadeIn) {
      		recButton.startAnimation(animFadeOut);
      		recButton.startAnimation(animFadeIn);
        }
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
    /**
     * Maps elapsed time onto the bar: with a max of 100, 30000 ms of 120000 gives 25.
     */
    public void updateProgress(int timePassed)
    {
    	if (mProgressBar != null) {
    		// Guards the division below against a zero or negative duration.
    		if (getDefaultVideoDuration() > 0) {
		       int progress = mProgressBar.getMax() * timePassed / getDefaultVideoDuration();		//переводим пройденное время в долю от максимума прогресс бара
		       mProgressBar.setProgress(progress);				//задаём значение текущей позиции
		       
		       // Only playback shows the "elapsed / total" text; live hides it.
		       if (isPlayback()) {
			    	videoDurationText.setVisibility(View.VISIBLE);
			        String txtDuration = milliSecondsToTimer(timePassed) + " / " + milliSecondsToTimer(getDefaultVideoDuration());
			        videoDurationText.setText(txtDuration);
		       }
		       else {
		    	   videoDurationText.setVisibility(View.GONE);
		       }
		       
		       // The literal 100 matches the end of the video only when the bar's max is 100, for
		       // example 120000 of 120000 ms gives 100 and closes the screen.
		       if (progress >= 100) {
		    	   finish();
		       }
    		}
    	}
    }
	
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public void onBTClicked(View v) {
    	WebViewEx wvex = IslandActivity.mActivity.getWebView();
    	WebSettings wvexsettings=wvex.getSettings();
		wvexsettings.setJavaScriptEnabled(true);
		
		final String POSSIBILITY_PRESET_TRUE = "true";
		if (v.getId() == R.id.imagePanLeft) {
			IslandActivity.mActivity.loadUrl("javascript:uic.videoManager.panCamera('MVL');");
		}
		if (v.getId() == R.id.imagePanTop) {
			IslandActivity.mActivity.loadUrl("javascript:uic.videoManager.panCamera('MVU');");
		}
		if (v.getId() == R.id.imagePanRight) {
			IslandActivity.mActivity.loadUrl("javascript:uic.videoManager.panCamera('MVR');");
		}
		if (v.getId() == R.id.imagePanBottom) {
			IslandActivity.mActivity.loadUrl("javascript:uic.videoManager.panCamera('MVD');");
		}
		if (v.getId() == R.id.imagePanCenter) {
			// With a saved preset, center goes to that preset; otherwise it sends the plain home
			// move.
			if (possibilityPreset.equalsIgnoreCase(POSSIBILITY_PRESET_TRUE)) {
				//Если задан пресет, тогда он там отрабатывает пресет центра
				IslandActivity.mActivity.loadUrl("javascript:uic.videoManager.panCamera('PRESET_GOTO');");
			}
			else {
				// Если пресет пустой, то мы идём на обычный центр
				IslandActivity.mActivity.loadUrl("javascript:uic.videoManager.panCamera('MVH');");
			}
		}
		if (v.getId() == R.id.imagePanSavePos) {
			IslandActivity.mActivity.loadUrl("javascript:uic.videoManager.panCamera('PRESET_SAVE');");
		}
		if (v.getId() == R.id.imageStop) {
			finish();
		}
		if (v.getId() == R.id.imageRecord) {
			// A second tap while recording does nothing; recording is only marked stopped when a
			// new instance is created.
			if (!recordInProgress) {		//Если запись не идёт в настоящий момент
				recordInProgress = true;	//Устанавливаем признак "Запись идёт"
            	recButton.setImageResource(R.drawable.camera_rec_hover);
            	recButton.startAnimation(animFadeIn);
            	// The serial is placed inside single quotes in the JavaScript call.
            	IslandActivity.mActivity.loadUrl("javascript:uic.videoManager.recordVideo('" + serial + "');");
			}
		}
	}
    
    @Override
    public void onBackPressed() {
        finish();
    }

	@Override
    public boolean onTouchEvent(MotionEvent event)
    { 
        // Touches on the whole screen are handled here, with X taken in screen coordinates and
        // scaled against the bar's width.
        int eventaction = event.getAction(); 
        int progressBarWidth = mProgressBar.getWidth();
        
        switch (eventaction ) 
        { 
           case MotionEvent.ACTION_DOWN: 
           		setProgressStartX((int)event.getX());
        	   break;
           
           case MotionEvent.ACTION_UP: 
        	   // A tap hides a visible toolbar; a release that ends a seek drag keeps it shown,
        	   // because bUpdateSeekBar is cleared only further down.
        	   if ((toolbar.getVisibility() == View.VISIBLE) && (mProgressBar.getVisibility() == View.VISIBLE) && (!bUpdateSeekBar)) {
        		   toolbar.setVisibility(View.GONE);
        		   mProgressBar.setVisibility(View.GONE);
        	   }
        	   else {
        		   if (bPlayerReady) {
        			   toolbar.setVisibility(View.VISIBLE);
        			   mProgressBar.setVisibility(View.VISIBLE);
        		   }
        	   }
        	   if (isPlayback() && bPlayerReady) {
	        	   int X = (int)event.getX();
	               if ((X > 0) && (getDefaultVideoDuration() > 0) && (bUpdateSeekBar)) {
	            	   // Example: duration 60000 ms, bar width 600 px, X 150 gives 15000 ms; the
	            	   // long cast keeps duration times X from overflowing int.
	            	   timepassed = (int) ((long) getDefaultVideoDuration()*X/progressBarWidth);
	            	   updateProgress(timepassed);
		       			// Only the release seeks the player; moves just redraw the bar.
		       			videoView.seekTo(timepassed);
	            	   bUpdateSeekBar = false;
	               }
        	   }
        	   break; 
		
           case MotionEvent.ACTION_MOVE: 
        	   if (isPlayback() && bPlayerReady)
        	   {
	        	   int X = (int)event.getX();
	           
	               // Moving more than 20 px either way from the press point turns the touch into a
	               // seek drag.
	               if (X > getProgressStartX() + fingerMoveOffset || X < getProgressStartX() - fingerMoveOffset) 
	               {
	            	   bUpdateSeekBar = true;
	               }
	               if ((X > 0) && (getDefaultVideoDuration() > 0) && (bUpdateSeekBar)) {
		            	  // Same mapping as on release, but without seeking, so the bar follows
		            	  // the finger.
		            	  timepassed = (int) ((long) getDefaultVideoDuration()*X/progressBarWidth);
		            	  updateProgress(timepassed);
               }  
        	   	}
	        	   break; 
	    	}
	        return true; 
    }
    
    /**
     * Called from both the prepared and error listeners, enabling touch handling either way.
     */
    private void enableToolbar() {
		toolbar.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		bPlayerReady = true;
    }
    
    @SuppressLint("NewApi")
	private void PlayVideo() 
    {
    	try {
            // Translucent format is set before the video surface is used.
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            // No stock controller; this screen supplies its own toolbar and progress bar.
            videoView.setMediaController(null);
            
            videoView.setVideoURI(videoPath);
            videoView.requestFocus();
            
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // Close the progress bar and play the video
               @Override
               public void onPrepared(MediaPlayer mp) {
             	  
             	  Log.i(LOG_TAG,"*********************************************");
            	  Log.i(LOG_TAG,"VideoPlayerView onPrepared");
            	  Log.i(LOG_TAG,"*********************************************");
            	  
         		 enableToolbar();
         		 
         		 progressDialog.dismiss();
                  videoView.start();

                  // First tick one INTERVAL after start; each later tick is re-posted only while
                  // timepassed is below the duration.
                  handler.postDelayed(new Runnable() { 
                	   @Override
                	   public void run() 
                       { 
                		   // For playback the real duration replaces the 120000 ms window, so
                		   // progress is measured against the file's length.
                		   duration = videoView.getDuration();
                		   if (isPlayback()) {
	                		   setDefaultVideoDuration(duration);
                		   }
	            				// While the user drags, elapsed time is frozen at the dragged
	            				// position.
	            				if (!bUpdateSeekBar) {
	            					timepassed += INTERVAL; // 1 sec
	            				}
	                			if (timepassed < getDefaultVideoDuration()) {
	                				updateProgress(timepassed);
		            				handler.postDelayed(this, INTERVAL); 
	                			} else {
	                				// The last update reaches the end and can finish the activity;
	                				// removeCallbacks stops any pending repeat.
	                				updateProgress(timepassed);
	                				handler.removeCallbacks(this);
	                			} 
	                	}
                	   }, INTERVAL); 
                  
                  }
             });
            
            // On any media error the screen logs the codes, stops playback and closes.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){          
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra){
                	enableToolbar();//if there is an error
                	Log.d(LOG_TAG,"mediaplayer videoPath "+videoPath);
                	Log.d(LOG_TAG,"mediaplayer OnError - Error code: " + what + " Extra code: " + extra);
                	
                	// Only logs the error code; every case just breaks.
                	switch (what) {
                		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                			Log.d(LOG_TAG,"MEDIA_ERROR_UNSUPPORTED");
                			break;
                		case MediaPlayer.MEDIA_ERROR_MALFORMED:
                			Log.d(LOG_TAG,"MEDIA_ERROR_MALFORMED");
                			break;
                		case MediaPlayer.MEDIA_ERROR_IO:
                			Log.d(LOG_TAG,"MEDIA_ERROR_IO");
                			
                			break;
                		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                			Log.d(LOG_TAG,"MEDIA_ERROR_TIMED_OUT");
                			break;
                		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                			Log.d(LOG_TAG,"MEDIA_ERROR_UNKNOWN");
                			break;
                		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                			Log.d(LOG_TAG,"MEDIA_ERROR_SERVER_DIED");
                			break;
                		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                			Log.d(LOG_TAG,"MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                			break;
                	}
                	// The extra code is matched against MEDIA_INFO constants, again for logging
                	// only.
                	switch (extra) {
            			case MediaPlayer.MEDIA_INFO_UNKNOWN:
            				Log.d(LOG_TAG,"MEDIA_INFO_UNKNOWN");
            				break;
            			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
            				Log.d(LOG_TAG,"MEDIA_INFO_VIDEO_TRACK_LAGGING");
            				break;
            			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            				Log.d(LOG_TAG,"MEDIA_INFO_BUFFERING_START");
            				break;
            			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            				Log.d(LOG_TAG,"MEDIA_INFO_BUFFERING_END");
            				break;
            			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
            				Log.d(LOG_TAG,"MEDIA_INFO_BAD_INTERLEAVING");
            				break;
            			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
            				Log.d(LOG_TAG,"MEDIA_INFO_NOT_SEEKABLE");
            				break;
            			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
            				Log.d(LOG_TAG,"MEDIA_INFO_METADATA_UPDATE");
            				break;
            			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
            				Log.d(LOG_TAG,"MEDIA_INFO_VIDEO_RENDERING_START");
            				break;
                	}
                    videoView.stopPlayback();
                    finish();
                    // Returning true marks the error handled, so VideoView shows no error dialog
                    // of its own and no completion callback follows.
                    return true;
                }
            });
            
            videoView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					Log.d(LOG_TAG,"visibility changed");
				}
			});
    	}
            catch (Exception e) 
            {
           	 	Log.i(LOG_TAG,"*********************************************");
           	 	Log.i(LOG_TAG,"*********************************************");
                Log.d(LOG_TAG, "Video Play Error :"+e.toString());
                Log.i(LOG_TAG,"*********************************************");
           	 	Log.i(LOG_TAG,"*********************************************");
                // Closes the screen, then rethrows wrapped so the caller sees the failure.
                finish();
                
                throw new IslandException(e);
            }
          }
    
    /**
     * Example: 3725000 ms gives hours 1, minutes 2, seconds 5, so "1:2:05"; minutes are not
     * zero-padded, and 65000 gives "1:05".
     */
    public String milliSecondsToTimer(int milliseconds){
        String finalTimerString = "";
        String secondsString = "";
 
        // Convert total duration into time
           int hours = milliseconds / (1000*60*60);
           int minutes = milliseconds % (1000*60*60) / (1000*60);
           int seconds = (milliseconds % (1000*60*60)) % (1000*60) / 1000;
           // Add hours if there
           if(hours > 0){
               finalTimerString = hours + ":";
           }
 
           // Prepending 0 to seconds if it is one digit
           if(seconds < 10){ 
               secondsString = "0" + seconds;
           }else{
               secondsString = "" + seconds;}
 
           finalTimerString = finalTimerString + minutes + ":" + secondsString;
 
        // return timer string
        return finalTimerString;
    }
    
}
