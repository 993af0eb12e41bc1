/*
 * Plays a video in a floating, non-focusable dialog when an "android.video.play" broadcast
 * arrives, placed by the left, top, width and height extras. playVideo inflates the video layout
 * and wires a seek bar, a play/pause button and a tap-to-toggle control bar. Once the player is
 * prepared, a scheduler posts a once-a-second update of the total time and seek position to the
 * main thread. The dialog, video view, scheduler and the flag, errorFlag and isPause fields are
 * static, so closeDialog, isPlayling and other classes reading the flags all act on the video
 * opened last.
 */
package com.zallario.plugins.openmz;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.zallario.ebook.YDSYH131.R;
import com.zallario.ebook.YDSYH131.YDSYH131Activity;

import java.text.MessageFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class VideoBroadCast extends BroadcastReceiver{
	public static Dialog dialog;
	public static Activity activity;
	private static VideoView videoView;
	private static ScheduledExecutorService scheduledExecutorService;
	private Handler handler;
	/**
	 * flag is true from a fully successful playVideo until closeDialog dismisses a showing dialog;
	 * errorFlag is cleared at each play and set by the error listener; isPause follows the
	 * play/pause button.
	 */
	public static boolean flag = false;
	public static boolean errorFlag = false;
	public static boolean isPause = false;
	private String videoPath;
	private String type;
	private LinearLayout progress;
	private TextView totaltime;
	private View mediaControllerLayout;
	private SeekBar videoSeekBar;
	private ImageView playButton;
	private FrameLayout vLayout;
	private boolean mediaControllerVisable=false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The dialog is built on the host activity's static field rather than on the Context
		// argument; if that field is null, playVideo fails inside its try and only logs.
		activity = YDSYH131Activity.activity;
		String operate = intent.getAction();
		if ("android.video.play".equals(operate)) {
			videoPath = intent.getStringExtra("videofilename");
			playVideo(intent);
		}
	}
	/**
	 * mediaControllerVisable mirrors the bar's current visibility, so each tap on the frame
	 * inverts it.
	 */
	View.OnClickListener videoViewOnClickListener=new View.OnClickListener() {
		public void onClick(View v) {
			if(mediaControllerVisable){
				mediaControllerLayout.setVisibility(View.INVISIBLE);
				mediaControllerVisable=false;
			}else{
				mediaControllerLayout.setVisibility(View.VISIBLE);
				mediaControllerVisable=true;
			}
		}
	};
	//播放视频
	public synchronized void playVideo(Intent intent){
		try{
			// 关闭上一个仍在播放的视频，以免其对话框无法再关闭
			closeDialog();
			errorFlag = false;
			isPause = false;
			LayoutInflater layoutInflater=activity.getLayoutInflater();		
			View view=layoutInflater.inflate(R.layout.video, null);
			videoView = (VideoView) view.findViewById(R.id.videoView);
			// closeDialog shuts down whichever scheduler is stored here, so a new one is made per
			// play.
			scheduledExecutorService = Executors.newScheduledThreadPool(2);
			handler = new Handler();
			
			//进度条
			progress = (LinearLayout) view.findViewById(R.id.progress);
			totaltime = (TextView)view.findViewById(R.id.totaltime);
			videoSeekBar = (SeekBar) view.findViewById(R.id.videoSeekBar);
			videoSeekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
				
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if(fromUser){
						// Maps the bar position proportionally to milliseconds: with max 100,
						// progress 25 and a 200000 ms video, seekTo gets 50000; the 1.0 factor
						// forces floating-point division so the ratio is not truncated to 0.
						videoView.seekTo((int)(progress*1.0 / seekBar.getMax() * videoView.getDuration()));
						seekBar.setProgress(progress);
					}
				}
			});
			
			//播放暂停按钮
			playButton = (ImageView) view.findViewById(R.id.playButton);
			playButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The branch follows the player's live state rather than isPause; the icon is
					// swapped to show what the next tap will do.
					if(videoView.isPlaying()){
						videoView.pause();
						isPause = true;
						playButton.setImageResource(R.drawable.vp_play_shadow);
					}else{
						videoView.start();
						isPause = false;
						playButton.setImageResource(R.drawable.vp_pause_shadow);
					}
				}
			});
			
			//显示隐藏
			mediaControllerLayout=view.findViewById(R.id.mediaControllerLayout);
			vLayout = (FrameLayout) view.findViewById(R.id.vLayout);
			vLayout.setOnClickListener(videoViewOnClickListener);
			
			//准备完成
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				  { 
				   public void onPrepared(MediaPlayer mp) 
				   { 
					   mp.start();
					   try {
						   // Playback has already started; the 400 ms pause runs on the thread
						   // delivering onPrepared, before the loading indicator is hidden.
						   Thread.sleep(400);
						   progress.setVisibility(View.INVISIBLE);
						   
						   // The timer thread only posts to handler, which was created on the
						   // thread that ran playVideo, so views are touched there; the first run
						   // comes 1 s after preparation, then every 1 s until shutdown.
						   scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
								public void run() {
									handler.post(new Runnable() {
										public void run() {
											if(videoView.isPlaying()){
										           float t1 = videoView.getCurrentPosition(); // 当前播放的时间
													 int t2 = videoView.getDuration(); // 全部播放时间
													 totaltime.setText(getTimeFormatValue(t2));
													 // t1 is a float, so the ratio keeps its fraction: at
													 // 30000 of 120000 ms with max 100 the bar is set to
													 // 25; while paused no update happens.
													 videoSeekBar.setProgress((int) (t1/t2 * videoSeekBar.getMax()));
											}
										}
									});
								}
								
							}, 1000, 1000, TimeUnit.MILLISECONDS);
					   } catch (Exception e) {
						   closeDialog();
						e.printStackTrace();
					}
				  }
				  }); 
			
			//播放完成
			videoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener(){ //监听播放完毕事件
				
				 public void onCompletion(MediaPlayer mediaPlayer){ 
					 closeDialog();
					 
				    }
			});
			
			
			// When an extra is absent the window defaults to the origin and 480 by 320.
			int left = intent.getIntExtra("left",0);
			int top = intent.getIntExtra("top",0);
			int height = intent.getIntExtra("height",320);
			int width = intent.getIntExtra("width",480);
			//定义一个dialog , 打开自定义的Dialog
			dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(view);
			Window mwindow = dialog.getWindow();
			WindowManager.LayoutParams lp = mwindow.getAttributes();
			lp.x = left;
			lp.y = top;
			lp.height = height;
			lp.width = width;
			// TOP|LEFT gravity makes x and y offsets from the top-left corner; assigning flags
			// replaces all of them with FLAG_NOT_FOCUSABLE, so key input stays with the activity
			// behind.
			lp.gravity = Gravity.TOP | Gravity.LEFT; 
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; 
			mwindow.setAttributes(lp);
			dialog.show();
			type = intent.getStringExtra("type");
			// With any type other than "0" or "1" no source is set, so onPrepared never fires and
			// the progress view stays up.
			if("0".equals(type)){
				videoView.setVideoPath(videoPath); 
			}else if("1".equals(type)){
				videoView.setVideoURI(Uri.parse(videoPath));
			}
			// Only a height of exactly 40 leaves the control bar as the layout defines it; any
			// other height hides it until the frame is tapped.
			if(height != 40){
				mediaControllerLayout.setVisibility(View.INVISIBLE);
				mediaControllerVisable=false;
			}
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if("1".equals(type)){
						closeDialog();
					}else{
						closeDialog();
					}
					errorFlag = true;
					// Returning false leaves the error unhandled, so VideoView goes on with its
					// default error handling.
					return false;
				}
			});
			videoView.setFocusable(true); 
			videoView.requestFocus(); 
			// Any exception above is caught and logged before this line, leaving flag at its
			// previous value.
			flag = true;
		}catch (Exception  e) {
			Log.e("", e.toString());
		}
	}
	
	
	/** 
	 * 视频时间转换
	 * 
	 * @param time
	 *            视频长度
	 * @return 时间格式 02:02:30(时:分:秒)
	 */
	private static String getTimeFormatValue(long time) { 
		// For example, 7350000 ms gives 2, 2 and 30, formatted as "02:02:30"; the 00 pattern pads
		// to two digits, and hours above 99 print in full.
		return MessageFormat.format("{0,number,00}:{1,number,00}:{2,number,00}", 
		time / 1000 / 60 / 60, time / 1000 / 60 % 60, time / 1000 % 60);
		}
	
	public static void closeDialog() {
		try {
			// Has no effect unless a dialog is showing, so later calls from completion, error or
			// the plugin change nothing.
			if(dialog!=null&&dialog.isShowing()){ 
				scheduledExecutorService.shutdown();
				    dialog.dismiss();
				    flag = false;
			   }  
		} catch (Exception  e) {
			Log.e("", e.toString());
		}
	}
	
	//是否正在播放
	public static boolean isPlayling(){
		// Returns false before any video has been created; afterwards it reads the last created
		// view.
		return videoView != null ? videoView.isPlaying() : false;
	}
}
