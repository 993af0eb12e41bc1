/*
 * Broadcast receiver that shows a floating drawing pad over YDSYH131Activity on "tablet.open" and
 * dismisses it on "tablet.close". The pad's MyView loads the existing PNG at path + fileName +
 * ".png", or else starts a blank BitmapWidth x BitmapHeight bitmap. Each finished stroke is drawn
 * into that bitmap and written back on a new SaveBitmapThread. The close button saves a copy and
 * dismisses. The toolbar buttons and MyView share one Paint, so a button's choice applies to the
 * next stroke.
 */
package com.zallario.plugins.openmz;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zallario.ebook.YDSYH131.R;
import com.zallario.ebook.YDSYH131.YDSYH131Activity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class TabletOpenReceiver extends BroadcastReceiver {
	/**
	 * Static so every receiver instance sees the same dialog; the open guard relies on this.
	 */
	public static Activity activity;
	private Paint mPaint;
	private Bitmap mBitmap;
	private ImageView closeBtn, thinBtn, midBtn, thickBtn, blueBtn, greenBtn,
			yellowBtn, redBtn, eraserBtn;
	public static Dialog dialog;
	public static WebView webView;
	String path, fileName;
	int bitmapWidth, bitmapHeight;
	TabletPlugin tabletPlugin;
	String callBackId = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("tablet.open".equals(intent.getAction())) {
			openTablet(intent);
		} else if ("tablet.close".equals(intent.getAction())) {
			closeTablet();
		}
	}

	public void setTabletPlugin(TabletPlugin tablet) {
		this.tabletPlugin = tablet;
	}

	public void setCallBackId(String callBackId) {
		this.callBackId = callBackId;
	}

	private void openTablet(final Intent intent) {
		// A second "tablet.open" while the pad is showing is ignored rather than stacking another
		// dialog.
		if (dialog != null && dialog.isShowing())
			return;

		activity = YDSYH131Activity.activity;
		View view = activity.getLayoutInflater().inflate(R.layout.tablet, null);
		LinearLayout paintLayout = (LinearLayout) view
				.findViewById(R.id.view_layout);
		// mBitmap stays null until layout gives MyView a size and its onSizeChanged loads or
		// creates the bitmap.
		paintLayout.addView(new MyView(activity));
		closeBtn = (ImageView) view.findViewById(R.id.close);
		thinBtn = (ImageView) view.findViewById(R.id.thin_size);
		midBtn = (ImageView) view.findViewById(R.id.mid_size);
		thickBtn = (ImageView) view.findViewById(R.id.thick_size);
		blueBtn = (ImageView) view.findViewById(R.id.blue_color);
		greenBtn = (ImageView) view.findViewById(R.id.green_color);
		redBtn = (ImageView) view.findViewById(R.id.red_color);
		yellowBtn = (ImageView) view.findViewById(R.id.yellow_color);
		eraserBtn = (ImageView) view.findViewById(R.id.eraser);

		mPaint = new Paint();
		mPaint.setAlpha(0x80);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		// The pad starts with an opaque black pen of width 8, the same width the thick button
		// selects.
		mPaint.setColor(0xFF000000);
		mPaint.setStrokeWidth(8);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);

		path = intent.getStringExtra("path");
		fileName = intent.getStringExtra("fileName");
		// These defaults apply only when no saved PNG exists; a loaded image keeps its own size.
		bitmapWidth = intent.getIntExtra("BitmapWidth", 80);
		bitmapHeight = intent.getIntExtra("BitmapHeight", 80);

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Saves a copy on the UI thread before dismissing. saveBitmap is synchronized,
					// so this write cannot interleave with a stroke's background save.
					Bitmap bit = Bitmap.createBitmap(mBitmap);
					saveBitmap(path, fileName, bitmapWidth, bitmapHeight, bit);
				} catch (IOException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});
		thinBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clearing the Xfermode takes the pen out of eraser mode; only the size highlights
				// change, and the colour highlight stays.
				mPaint.setXfermode(null);
				mPaint.setStrokeWidth(4);
				thinBtn.setBackgroundResource(R.drawable.select);
				midBtn.setBackgroundResource(0);
				thickBtn.setBackgroundResource(0);
				eraserBtn.setBackgroundResource(0);
			}
		});
		midBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mPaint.setXfermode(null);
				mPaint.setStrokeWidth(6);
				midBtn.setBackgroundResource(R.drawable.select);
				thinBtn.setBackgroundResource(0);
				thickBtn.setBackgroundResource(0);
				eraserBtn.setBackgroundResource(0);
			}
		});
		thickBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mPaint.setXfermode(null);
				mPaint.setStrokeWidth(8);
				thickBtn.setBackgroundResource(R.drawable.select);
				thinBtn.setBackgroundResource(0);
				midBtn.setBackgroundResource(0);
				eraserBtn.setBackgroundResource(0);
			}
		});
		blueBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The colour buttons also leave eraser mode but keep the current width, so a
				// colour picked right after the eraser still draws 20 px wide until a size is
				// chosen.
				mPaint.setXfermode(null);
				mPaint.setColor(Color.BLUE);
				blueBtn.setBackgroundResource(R.drawable.select);
				greenBtn.setBackgroundResource(0);
				yellowBtn.setBackgroundResource(0);
				redBtn.setBackgroundResource(0);
				eraserBtn.setBackgroundResource(0);
			}
		});
		greenBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mPaint.setXfermode(null);
				mPaint.setColor(Color.GREEN);
				greenBtn.setBackgroundResource(R.drawable.select);
				blueBtn.setBackgroundResource(0);
				yellowBtn.setBackgroundResource(0);
				redBtn.setBackgroundResource(0);
				eraserBtn.setBackgroundResource(0);
			}
		});
		redBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mPaint.setXfermode(null);
				mPaint.setColor(Color.RED);
				redBtn.setBackgroundResource(R.drawable.select);
				blueBtn.setBackgroundResource(0);
				yellowBtn.setBackgroundResource(0);
				greenBtn.setBackgroundResource(0);
				eraserBtn.setBackgroundResource(0);
			}
		});
		yellowBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mPaint.setXfermode(null);
				mPaint.setColor(Color.YELLOW);
				yellowBtn.setBackgroundResource(R.drawable.select);
				blueBtn.setBackgroundResource(0);
				redBtn.setBackgroundResource(0);
				greenBtn.setBackgroundResource(0);
				eraserBtn.setBackgroundResource(0);
			}
		});
		eraserBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mPaint.setStrokeWidth(20);// 画笔宽度
				// CLEAR turns the pixels under the stroke transparent once the stroke is committed
				// to the bitmap; every other highlight is removed.
				mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				eraserBtn.setBackgroundResource(R.drawable.select);
				blueBtn.setBackgroundResource(0);
				redBtn.setBackgroundResource(0);
				greenBtn.setBackgroundResource(0);
				yellowBtn.setBackgroundResource(0);
				thinBtn.setBackgroundResource(0);
				midBtn.setBackgroundResource(0);
				thickBtn.setBackgroundResource(0);
			}
		});

		// Translucent theme without a title bar, so only the pad layout is visible over the page.
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);// 创建对话框
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉对话框的标题
		dialog.setContentView(view);// 将画板布局和对话框绑定上
		Window dialogWindow = dialog.getWindow();// 得到对话框的窗口
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		int left = intent.getIntExtra("left", 0);
		int top = intent.getIntExtra("top", 0);
		int height = intent.getIntExtra("height", 320);
		int width = intent.getIntExtra("width", 480);
		// With LEFT|TOP gravity, x and y are offsets from the screen's top-left corner; without
		// extras the pad is 480x320 at (0,0).
		lp.x = left;
		lp.y = top;
		lp.height = height;
		lp.width = width;
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		// Assignment replaces all existing window flags. NOT_FOCUSABLE routes key input to the
		// window behind while the pad still takes touches.
		lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		dialogWindow.setAttributes(lp);
		dialog.show();
	}

	private void closeTablet() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	public class MyView extends View {
		public MyView(Context c) {
			super(c);
		}

		/**
		 * A move under 4 px on both axes adds nothing to the path and keeps the last anchor point.
		 */
		private static final float TOUCH_TOLERANCE = 4;
		private Path mPath = new Path();
		private Canvas mCanvas;
		private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		private float mX, mY;

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			// Plain concatenation, so path must end with a separator; for example "/sdcard/notes/"
			// and "p1" give "/sdcard/notes/p1.png".
			File myCaptureFile = new File(path + fileName + ".png");
			if (myCaptureFile.exists()) {
				FileInputStream fis;
				try {
					fis = new FileInputStream(myCaptureFile);
					// The decoded bitmap is immutable, so it is copied as a mutable ARGB_8888
					// bitmap that the Canvas below can draw into.
					mBitmap = BitmapFactory.decodeStream(fis).copy(
							Bitmap.Config.ARGB_8888, true);
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// A newly created bitmap is fully transparent, so only strokes appear over the
				// page.
				mBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
						Bitmap.Config.ARGB_8888);// 创建一张Bitmap
			}
			mCanvas = new Canvas(mBitmap);// 将Bitmap放入Canvas里
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The bitmap holds finished strokes, and mPath is the stroke in progress, drawn over
			// it with the current pen on each frame.
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);// 将该图片画到Canvas上，并设定画笔
			canvas.drawPath(mPath, mPaint);// 画路径
		}

		private void touch_start(float x, float y) {// 手指按下去时调用
			mPath.reset();// 重置路线，进行新的线段绘制
			mPath.moveTo(x, y);// 给出路线起始点
			mX = x;// 记录坐标来进行判断，移动距离是否足够
			mY = y;
		}

		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {// 判断是否达到可移动范围
				// The last point is the control and the midpoint is the end; from (0,0) to (10,4)
				// the curve ends at (5,2), which smooths corners.
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);// 贝塞尔曲线
				mX = x;
				mY = y;
			}
		}

		private void touch_up() {// 手指离开屏幕
			// The stroke ends at the last accepted point, not the exact lift position.
			mPath.lineTo(mX, mY);// 将最后坐标给路线
			mCanvas.drawPath(mPath, mPaint);// 将路线画到Canvas上
			mCanvas.drawColor(Color.TRANSPARENT);
			mPath.reset();// 将路线重置
			try {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy年MM月dd日   HH:mm:ss  SSS   ");
				Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
				String strStartTime = formatter.format(curDate);
				Log.d("开始时间", strStartTime);
				// Each stroke starts its own thread that saves mBitmap itself, not a copy, while
				// drawing can continue. The two timestamps only bracket the thread start, not the
				// write.
				Thread mThread = new SaveBitmapThread();
				mThread.start();
				Date curDate1 = new Date(System.currentTimeMillis());// 获取当前时间
				String strEndTime = formatter.format(curDate1);
				Log.d("结束时间", strEndTime);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {// 响应手指触碰事件

			float x = event.getX(); // 获取触摸X坐标
			float y = event.getY(); // 获取触摸Y坐标
			switch (event.getAction()) {// 判断动作
			case MotionEvent.ACTION_DOWN: // 动作按下
				touch_start(x, y);// 调用按下方法执行
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE: // 滑动
				touch_move(x, y); // 调用移动方法
				invalidate();
				break;

			case MotionEvent.ACTION_UP: // 动作抬起
				touch_up(); // 调用抬起方法
				invalidate();
				break;
			}
			return true;
		}

	}

	/**
	 * An empty path falls back to a relative default folder. The file is overwritten on each call,
	 * and synchronized keeps concurrent saves from writing at once.
	 */
	public synchronized void saveBitmap(String path, String fileName,
			int bitmapWidth, int bitmapHeight, Bitmap bitmap)
			throws IOException {

		String defaultPath = "sdcard/DCIM/100ANDRO/";
		if (path.equals(""))
			path = defaultPath;
		File dbDir = new File(path);
		if (!dbDir.exists())
			dbDir.mkdirs();
		File myCaptureFile = new File(path + fileName + ".png");
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		// Keeping alpha lets erased and untouched areas stay transparent in the PNG; PNG is
		// lossless, so the quality value 80 has no effect.
		bitmap.setHasAlpha(true);
		bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
		bos.flush();
		bos.close();
	}

	/**
	 * Reads the outer fields when run starts, so it saves whatever path, fileName and mBitmap are
	 * current at that moment.
	 */
	class SaveBitmapThread extends Thread {

		public SaveBitmapThread() {
		}

		@Override
		public void run() {
			super.run();
			try {
				saveBitmap(path, fileName, bitmapWidth, bitmapHeight, mBitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
