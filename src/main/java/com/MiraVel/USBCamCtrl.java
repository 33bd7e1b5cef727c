/*
 * Wraps a native UVC camera library and keeps the camera state in static fields. The static block
 * loads the library and records whether that worked. initUSBCamera builds a command string, passes
 * it to native init and run, and clears the stop flag. Frames are then pulled either one at a time
 * with getSingleFrame, or by a background thread that hands each buffer to the callback. Stop,
 * pause and resume reuse the stored command string, so initUSBCamera must succeed first.
 */
package com.MiraVel;

import android.content.Context;
import android.util.Log;

public class USBCamCtrl{

	private final static String TAG = "USBCamCtrl";
	private static String usbCameraNode = null;
	private static String startCameraCMD = null;
	public static boolean isSoLoaded=false;//so是否加载成功
	public static FrameCallback usbCamCtrlInterface = null;
	static{
		try {
			System.loadLibrary("inputuvc_jni");
			isSoLoaded = true;
			System.out.println("isSoLoaded = " + isSoLoaded);
		} catch (Throwable e) {
			isSoLoaded = false;
			e.printStackTrace();
		}
    	
	}

	/**
	 * 初始化摄像头
	 * @param mContext
	 * @param usbCamNode 摄像头所在 /dev/ 下的节点名
	 * @param with 摄像头要设置的宽度 如分辨率为640x480，则宽度为640
	 * @param heigh 摄像头要设置的高度，如分辨率为640x480，则高度为480
	 * @return 摄像头初始化成功则返回true，失败返回false
	 */
	public static boolean initUSBCamera(Context mContext,String usbCamNode,int with,int heigh){
		usbCameraNode = usbCamNode;
		if(!isSoLoaded){
			Log.e(TAG, "摄像头SDK加载失败！");
			return false;
		}
		// For node "video0" at 640x480 this gives "-d /dev/video0 -r 640x480 -f 25 -n", with the
		// frame rate fixed at 25.
		startCameraCMD = "-d /dev/" + usbCamNode + " -r " + with + "x" + heigh + " -f 25" + " -n";
		Log.e(TAG, "startCameraCMD " + startCameraCMD +  mContext);
		// Any nonzero result counts as failure, so UVCRun and clearing the stop flag happen only
		// after a successful init.
		if(0 != UVCInit(mContext, startCameraCMD)){
			Log.e(TAG, "摄像头初始化失败");
			return false;
		}
		UVCRun(usbCamNode);
		isStopCaptrue = false;
		return true;
	}
	
	@Deprecated
	public static void startFramesCaptrueLoop(){
		new FrameCaptureThread().start();
	}
	
	public static byte[] getSingleFrame(){
		if(!isStopCaptrue){
			// A new 500000-byte buffer is filled on each call, and UVCGetFrame returns the number
			// of bytes it wrote.
			byte[] frameData = new byte[500000];
			int frame_len = UVCGetFrame(frameData, usbCameraNode);
			// Any length below 18 returns null before the marker bytes are read.
			if(frame_len < 18)
				return null;
			int frame_head = 0;
			int frame_start = 0;
			int frame_head_sec = frameData[frame_len - 2] & 0xff;
			int frame_start_sec = frameData[frame_len - 1] & 0xff;
			frame_head = frameData[0] & 0xff;//0xff
			frame_start = frameData[1] & 0xff;//0xd8
			// JPEG 帧需以 FFD8 开头、FFD9 结尾
			if(0xff == frame_head && 0xd8 == frame_start 
					&& 0xff == frame_head_sec && 0xd9 == frame_start_sec){
				return frameData;
			}else{
				Log.i(TAG, "camera get frame error");
			}
		}
		return null;
	}
	

	
	/**
	 * Reads four bytes from offset as a big-endian int: 00 00 01 02 gives 1<<8 + 2 = 258. A first
	 * byte of 0x80 or higher makes the result negative.
	 */
	public static int byteArrayToInt(byte[] b, int offset) {
	    int value = 0;
	    for (int i = 0; i < 4; i++) {
	        int shift = (4 - 1 - i) * 8;
	        value += (b[i + offset] & 0x000000FF) << shift;
	    }
	    return value;
	}

	@Deprecated
    public interface FrameCallback {
        void onFrame(byte[] frame);
    }
	
	public static synchronized native int UVCInit(Context mContext, String mString);

	
	public static synchronized native int UVCStop(String mString);
	

	public static synchronized native int UVCRun(String mString);

	
	public static synchronized native int UVCCmd(String mString);
	

	public static native int UVCGetFrame(byte[] buf, String mString);
			
	public static synchronized native int RGB565toGray(byte[] rgb, byte[] gray, int W, int h);


	public static synchronized native int UVCYuvtoRgb(int width, int height, byte[] yuv, byte[] rgba);
		
	public static synchronized native int UVCYuvFlip(int height, int width, byte[] yuvimage);

	public static synchronized native int UVCYuvSPMirror(int width, int height, byte[] yuvimage, int flipmirror, int spformat);
		
	public static synchronized native int UVCPthreadSleep(String mString);
	
	public static synchronized native int UVCPthreadContinue(String mString);
	
	public static native int Rotation90(byte[] bmpimage, int height, int width);
	
	public static native int Rotation(byte[] bmpimage, int height, int width, int right, int hot);
	
	public static native int bmpFlip(byte[] bmpimage, int avg, int hot);
	
	public static native int ImageDistortionCorrection(String image1, String image2);
	
	public static native int ImageDistortionInit(int width, int height);
	
	public static native int ImageDistortionDeInit();

	/**
	 * Volatile, so the capture thread sees a stop set from another thread. It starts true, so
	 * getSingleFrame returns null until init succeeds.
	 */
	private static volatile boolean isStopCaptrue = true;

	private static class FrameCaptureThread extends Thread{
		public FrameCaptureThread(){
			super();
		}
		@Override
		public void run(){
			// Each pass passes the whole buffer on to the callback and ignores the length
			// UVCGetFrame returns.
			while (!isStopCaptrue) {
				byte[] frameData = new byte[500000];
				UVCGetFrame(frameData, usbCameraNode);
				if(usbCamCtrlInterface != null){
					usbCamCtrlInterface.onFrame(frameData);
				}
			}
		}
	}
	
	public static void stopFramesCapture(){
		// The flag is set before the native stop, so the loop and getSingleFrame stop asking for
		// frames.
		isStopCaptrue = true;
		UVCStop(startCameraCMD);
	}
	
	public static void pauseFramesCapture(){
		UVCPthreadSleep(startCameraCMD);
	}
	
	public static void resumeFramesCapture(){
		UVCPthreadContinue(startCameraCMD);
	}
	
	public static void bmpToFilp(byte[] frameData, int avg, int hot){
		bmpFlip(frameData, avg, hot);
	}
}
