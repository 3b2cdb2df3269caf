/*
 * Runs blocking UsbReader fingerprint operations on a worker thread and reports their results as
 * listener callbacks on the thread that created this handler. Request methods post a command code
 * to WorkerHandler, which runs on the supplied Looper, calls the reader and posts the outcome back
 * to the outer handler under the same code. handleMessage then dispatches to the matching
 * listener. Status results use 0 in arg1 for success, while buffer results signal failure with a
 * null obj. OpenDevice, CloseDevice and MatchTemplate run synchronously on the caller's thread
 * instead.
 */
package com.ellavo.fpdevice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class AsyncUsbReader extends Handler {

	public UsbReader usbReader = new UsbReader();
    private Handler mWorkerThreadHandler; 
	
	/**
	 * super() ties this handler, and so every callback, to the constructing thread's Looper, while
	 * the worker handler uses the given looper. Passing the caller's own looper would run the
	 * blocking reader calls on that thread too.
	 */
	protected AsyncUsbReader(Looper looper) {
		super();
		createHandler(looper);
	}

	//Message.what
	
    private static final int FP_GetImage=1;
    /**
     * Each code names both a worker request and its reply; the two never collide because they go
     * to different handlers.
     */
    private static final int FP_UpImage=2;
    private static final int FP_GenChar=3;
    private static final int FP_RegModel=4;
    private static final int FP_UpChar=5;
	
	
    public interface OnGetImageListener
    {
        public void onGetImageFail();
        public void onGetImageSuccess();
    }
    public void setOnGetImageListener(OnGetImageListener l)
    {
        onGetImageListener = l;
    }
    private OnGetImageListener onGetImageListener = null;

	
    public interface OnUpImageListener
    {
        public void onUpImageFail();
        public void onUpImageSuccess(byte[] image);
    }
    public void setOnUpImageListener(OnUpImageListener l)
    {
        onUpImageListener = l;
    }
    private OnUpImageListener onUpImageListener = null;
    
    /**
     * onGenTemplateSuccess receives the page id passed to GenTemplate, echoed back in the reply's
     * arg2.
     */
    public interface OnGenTemplateListener
    {
        public void onGenTemplateFail();
        public void onGenTemplateSuccess(int pageid);
    }
    public void setOnGenTemplateListener(OnGenTemplateListener l)
    {
        onGenTemplateListener = l;
    }
    private OnGenTemplateListener onGenTemplateListener = null;
    
    
    public interface OnRegModelListener
    {
        public void onRegModelFail();
        public void onRegModelSuccess();
    }
    public void setOnRegModelListener(OnRegModelListener l)
    {
        onRegModelListener = l;
    }
    private OnRegModelListener onRegModelListener = null;
    
    public interface OnUpTemplateListener {
		public void onUpTemplateFail();
		public void onUpTemplateSuccess(byte[] template);
	}
    public void setOnUpTemplateListener(OnUpTemplateListener l)
    {
    	onUpTemplateListener = l;
    }
	private OnUpTemplateListener onUpTemplateListener = null;
    
    
	//打开设备
    public int OpenDevice(Context context)
    {
    	// Matching is initialised and the context set, with a null handler, before the device is
    	// opened; the reader's status code is returned unchanged.
    	usbReader.InitMatch();
    	usbReader.SetContextHandler(context, null);
    	return usbReader.OpenDevice();
    }
    
    //关闭设备
    public int CloseDevice()
    {
    	return usbReader.CloseDevice();
    }
    
    //比对模板
    public int MatchTemplate(byte[] template_first, byte[] template_second)
    {
    	// Runs on the caller's thread and returns the reader's match result directly; no listener
    	// is involved.
    	return usbReader.MatchTemplate(template_first, template_second);
    }

	
    //获取图像
    public void GetImage()
    {
    	mWorkerThreadHandler.sendEmptyMessage(FP_GetImage);
    }
    //上传图像
    public void UpImage()
    {
    	mWorkerThreadHandler.sendEmptyMessage(FP_UpImage);
    }
    //生成模板
    public void GenTemplate(int pageid)
    {
    	// The page id travels to the worker in arg1, and the worker returns it in arg2 of the
    	// reply.
    	mWorkerThreadHandler.obtainMessage(FP_GenChar,pageid,-1).sendToTarget();
    }
    //注册模板
    public void RegModel()
    {
    	mWorkerThreadHandler.sendEmptyMessage(FP_RegModel);
    }
    //获取模板
    public void UpTemplate()
    {
    	mWorkerThreadHandler.sendEmptyMessage(FP_UpChar);
    }
    
    private Handler createHandler(Looper looper)
    {
    	mWorkerThreadHandler = new WorkerHandler(looper);
    	return mWorkerThreadHandler;
    }
    
    // Runs reader calls on the worker looper and posts results back to this handler
    protected class WorkerHandler extends Handler
    {

    	public WorkerHandler(Looper looper)
    	{
    		super(looper);
    	}
    	
    	@Override
    	public void handleMessage(Message msg)
    	{
    		switch(msg.what)
    		{
        	case FP_GetImage:  		
        			// arg1 of the reply carries FxGetImage's status, which the outer handler
        			// treats as success only when it is 0.
        			AsyncUsbReader.this.obtainMessage(FP_GetImage,usbReader.FxGetImage(-1),-1).sendToTarget();	
        		break;
        		
    		case FP_UpImage:
                	// A fixed 92160-byte capture buffer. FxUpImage writes the actual length into
                	// len[0], which sizes the bitmap buffer below.
                	byte[] lpBuffer = new byte[92160];
                	int[] len = new int[1];
                	
                	if(usbReader.FxUpImage(-1, lpBuffer, len) == 0)
                	{
                		// raw image plus 1078-byte bitmap header and palette
                		byte []bmbuffer =  new byte[len[0] + 1078];
                        usbReader.FPImageToBitmap(lpBuffer, bmbuffer);
                		AsyncUsbReader.this.obtainMessage(FP_UpImage,bmbuffer).sendToTarget();	
                	}
                	else
                	{
                		// A null obj is the failure signal the outer handler tests for.
                		AsyncUsbReader.this.obtainMessage(FP_UpImage,null).sendToTarget();
                	}
        		break;
        		
    		case FP_GenChar:
    				AsyncUsbReader.this.obtainMessage(FP_GenChar,usbReader.FxGenChar(-1, msg.arg1),msg.arg1).sendToTarget();	
    			break;
    			
    		case FP_RegModel:
				AsyncUsbReader.this.obtainMessage(FP_RegModel, usbReader.FPRegModule(-1),-1).sendToTarget();	
    			break;
    			
    		case FP_UpChar:
	            	// The success reply carries the whole 512-byte array; templatelen is filled by
	            	// the reader but not forwarded.
	            	byte[] template = new byte[512];
	            	int[] templatelen = new int[1];          	
	            	if(usbReader.FPUpChar(-1,1, template, templatelen) == 0)
	            	{
	            		AsyncUsbReader.this.obtainMessage(FP_UpChar,template).sendToTarget();	
	            	}
	            	else
	            	{
	            		AsyncUsbReader.this.obtainMessage(FP_UpChar,null).sendToTarget();
	            	}
	    			break;
    		}
    	}
    }
    
    @Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		switch(msg.what)
		{
		
		 case FP_GetImage:  		
			 if(onGetImageListener == null) return;
			 // Only a status of 0 counts as success; any nonzero code, including -1, triggers the
			 // fail callback.
			 if(msg.arg1 == 0)
			 {
				 onGetImageListener.onGetImageSuccess();
			 }
			 else
			 {
				 onGetImageListener.onGetImageFail();
			 }
			 break;
		case FP_UpImage:
			 if(onUpImageListener == null) return;
			 if(msg.obj != null)
			 {
				 onUpImageListener.onUpImageSuccess((byte[]) msg.obj);
			 }
			 else
			 {
				 onUpImageListener.onUpImageFail();
			 }
			 break;
		case FP_GenChar:
			if(onGenTemplateListener == null) return;
			if(msg.arg1 == 0)
			{
				onGenTemplateListener.onGenTemplateSuccess(msg.arg2);
			}
			else
			{
				onGenTemplateListener.onGenTemplateFail();
			}
			break;
		case FP_RegModel:
			if(onRegModelListener == null) return;
			if(msg.arg1 == 0)
			{
				Log.i("EllaVo", "onRegModelListener");
				onRegModelListener.onRegModelSuccess();	
			}
			else
			{
				onRegModelListener.onRegModelFail();	
			}
			break;
		case FP_UpChar:
			if(onUpTemplateListener == null) return;
			if(msg.obj != null){
				onUpTemplateListener.onUpTemplateSuccess((byte[]) msg.obj);
			}
			else
            {
				onUpTemplateListener.onUpTemplateFail();		
			}
			break;	
		}
	}
}
