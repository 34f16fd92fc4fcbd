package com.qly.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the camera player view. It decodes no video: play() asks the in-memory cloud
 * (CmdDispose) whether the relay serves that stream, then reports OnPlaySuccess or OnPlayFailed on the
 * main thread; while playing it draws a plain frame with the stream id. PTZ commands go to the cloud.
 */
public class MyPlayView extends View {
	private PlayListener playListener;
	private boolean playing;
	private String playId;
	private int playRequest;
	private int showWidth;
	private int showHeight;
	private final Paint paint = new Paint();

	public MyPlayView(Context context) {
		super(context);
	}

	public MyPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPlayListener(PlayListener listener) {
		this.playListener = listener;
	}

	public void play(String ip, int port, String id, boolean isPlayback) {
		final int request = ++playRequest;
		final boolean ok = CmdDispose.getInstance().canPlay(ip, port, id, isPlayback);
		playing = false;
		playId = id;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// a stop() or a newer play() since this request drops it
				if (request != playRequest) {
					return;
				}
				playing = ok;
				invalidate();
				if (playListener != null) {
					if (ok) {
						playListener.OnPlaySuccess();
					} else {
						playListener.OnPlayFailed();
					}
				}
			}
		});
	}

	public void stop() {
		playRequest++;
		playing = false;
		invalidate();
	}

	public boolean isPlaying() {
		return playing;
	}

	public void ptzControl(String nodeId, int cmd) {
		if (playing) {
			CmdDispose.getInstance().ptzControl(nodeId, cmd);
		}
	}

	public void setPlayShowSize(int width, int height) {
		showWidth = width;
		showHeight = height;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.BLACK);
		if (!playing) {
			return;
		}
		int w = showWidth > 0 ? Math.min(showWidth, getWidth()) : getWidth();
		int h = showHeight > 0 ? Math.min(showHeight, getHeight()) : getHeight();
		int left = (getWidth() - w) / 2;
		int top = (getHeight() - h) / 2;
		paint.setColor(Color.DKGRAY);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(left, top, left + w, top + h, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(24);
		canvas.drawText(playId == null ? "" : playId, left + 12, top + 36, paint);
	}
}
