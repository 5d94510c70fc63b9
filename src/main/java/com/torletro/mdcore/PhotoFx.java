/*
 * Wraps a native image-adjustment library loaded in the static block. A caller first turns a
 * Bitmap into an integer handle with createHandle, then either gets an auto-adjusted copy or
 * writes an adjusted JPEG through that handle, and finally calls closeHandle. Every native call
 * takes the handle, so createHandle must come first and closeHandle last.
 */
package com.torletro.mdcore;

import android.graphics.Bitmap;

public class PhotoFx {

	  /**
	     * use auto adjust
	     * 
	     * @param
	     * 	    h : handle returned by createHandle
	     * @param
	     *      eType : Enum value of AdjustType
	     * @return
	     * 		Bitmap: The auto-adjusted bitmap.
	     */
	    public static Bitmap autoAdjust(int h, PhotoEx.AdjustType eType) {
	         // The native call fills index 0 and index 1, which become the new bitmap's width and
	         // height, so the result has the same size as the handle's image.
	         int[] anW = new int[2];
	    	 PhotoFx.getImageWidthHeight(h, anW);

	    	 Bitmap bmp = Bitmap.createBitmap(anW[0], anW[1], Bitmap.Config.ARGB_8888);
	    	 
	         // Native code receives only the enum's ordinal, so reordering the AdjustType
	         // constants changes which adjustment runs.
	         PhotoFx.autoAdjustFx(h, bmp, eType.ordinal());
	    	 
	    	 return bmp;
	    }
	
		public static boolean saveAdjustedImage(int h, String input, String output)
	    {
	    	 PhotoFx.saveAdjustedJPG(h, input, output);
	    	 return true;
	    }
		
		public static int createHandle(Bitmap bmp)
	    {

	    	// A null bitmap gives -1 without any native call. Otherwise the handle is read back
	    	// from the one-element out-array.
	    	int ret = -1;	    	
	    	if(bmp != null) {	    	
	    		int[] anH = new int[1];
	    	
	    		PhotoFx.createFxHandle(bmp, bmp.getWidth(), bmp.getHeight(), anH);
	    		ret = anH[0];
	    	}
	    	
	    	return ret;
	    }  
	    
	    public static boolean closeHandle(int h)
	    {
	    	PhotoFx.closeFxHandle(h);	    	
	        return true;
	    }
	    
	    
	    
	    // Load library
	    static
	    {
	    	System.loadLibrary("photoex");
	    }
	    
	    // Native methods
	    protected static native void createFxHandle( Bitmap bmp, int width, int height, int[] anH);
	    protected static native void closeFxHandle(int h);
	    protected static native void getImageWidthHeight( int h, int[] anSize);
	    protected static native void autoAdjustFx(int h, Bitmap bmp, int e);
	    protected static native void saveAdjustedJPG(int h, String SrcPath, String DestPath);
	    
   

}
