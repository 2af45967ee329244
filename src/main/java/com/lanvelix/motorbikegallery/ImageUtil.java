/*
 * Decodes local image files into reduced bitmaps for display. Thumbnails are cut to a 160x160
 * square. Viewer images are decoded at a sample size chosen from the file's length. Another path
 * stamps a black strip across the top and bottom of a heavily subsampled picture. The strip
 * bitmaps are created once and kept in static fields, so every caller shares the same instances.
 */
package com.lanvelix.motorbikegallery;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageUtil {
	
	public static int IDATPOS;
	static Bitmap smallwaterbitmap;
	static Bitmap bigwaterbitmap;
	
	// PNG signature and raw chunk bytes
	public static byte[] HEADChunk={-119,80,78,71,13,10,26,10};
	public static byte[] tRNSChunk={0,0,0,1,116,82,78,83,0,64,-26,-40,102};
	public static byte[] IENDChunk={0,0,0,0,73,69,78,68,-82,66,96,-126};
	
	/**
	 * Lazily creates an 80x6 black bitmap and keeps it. Later calls return the same object, and
	 * createWaterBitmap stretches it to the width of each picture.
	 */
	public static Bitmap getSmallWaterBitmap(){
		
	  		if(smallwaterbitmap!=null){
	  			return smallwaterbitmap;
	  		}else{
	  			smallwaterbitmap=Bitmap.createBitmap(80, 6,Config.ARGB_4444);
	  			Canvas mCanvas=new Canvas(smallwaterbitmap);
	  			mCanvas.drawColor(Color.BLACK);
	  			mCanvas.save(Canvas.ALL_SAVE_FLAG);
	  			mCanvas.restore();		  
	  			return smallwaterbitmap;
	  		}	  	 	  		  
		}
	
	/**
	 * Same lazy pattern as the small strip, but 640x45, cached separately in bigwaterbitmap.
	 */
	public static Bitmap getBigWaterBitmap(){
		
  		if(bigwaterbitmap!=null){
  			
  			return bigwaterbitmap;
  		}else{
  			bigwaterbitmap=Bitmap.createBitmap(640, 45,Config.ARGB_4444);
  			Canvas mCanvas=new Canvas(bigwaterbitmap);
  			mCanvas.drawColor(Color.BLACK);
  			mCanvas.save(Canvas.ALL_SAVE_FLAG);
  			mCanvas.restore();		  
  			return bigwaterbitmap;
  		}
		}
	
	/**
	 * Returns null for a null path, a directory, or any exception during decoding. Otherwise it
	 * returns the picture decoded at 1/10 scale per side with the small black strip applied.
	 */
	public static Bitmap getScaledBitmap(String path){
    	
    	int scalesize;
    	Bitmap bitmap=null;

    	try{   		
    		if(path!=null){
    		File newfile=new File(path);
    		if(newfile.isDirectory()){  //if selection is folder, return;
    			return bitmap;
    		}  		
    	    
    	    scalesize=10;
    	    
    		BitmapFactory.Options opt= new Options();
    		// A sample size of 10 cuts each dimension to about a tenth, so a 2000x1500 photo
    		// decodes near 200x150.
    		opt.inSampleSize=scalesize;
    		
    	    Bitmap btu=BitmapFactory.decodeFile(path,opt);   	    
    	   btu=createWaterBitmap(btu, getSmallWaterBitmap());    	      	       	          
    	    
    	    WeakReference<Bitmap> scaledbtu=new WeakReference<Bitmap>(btu);
    	    bitmap=scaledbtu.get();   
    	    
    		}
    	}catch(Exception e){

    	}   	
    	    return bitmap;
    }
	
	  /**
	   * Builds a copy of src with the strip drawn over its bottom and top edges. The strip keeps
	   * its own height and is stretched to src's width. For example, a 300x200 picture with the
	   * 80x6 strip gets a 300x6 band at y=194 and another at y=0. A null src returns null.
	   */
	  public static Bitmap createWaterBitmap(Bitmap src, Bitmap watermark) {  			
   	        if (src == null) {  
   	            return null;  
   	        }  
   	        int w = src.getWidth();  
   	        int h = src.getHeight(); 
   	        int ww = watermark.getWidth();  
   	        int wh = watermark.getHeight(); 	        
   	        watermark = Bitmap.createScaledBitmap(watermark, w, wh, false);
   	        System.gc();
   	  	        
   	        
   	        // RGB_565 has no alpha channel, so the result is opaque even if src had transparency.
   	        Bitmap bitmap=Bitmap.createBitmap(w, h, Config.RGB_565);
   	        WeakReference<Bitmap> weakBitmap=new WeakReference<Bitmap>(bitmap);
   	        
   	        Canvas cv = new Canvas(weakBitmap.get());  
   	        
   	        // draw src into  
   	        cv.drawBitmap(src, 0, 0, null);// 在 0，0坐标开始画入src  
   	        // draw watermark into  
   	        cv.drawBitmap(watermark, 0, src.getHeight()-wh, null);// 在src的底部画入水印  
   	     cv.drawBitmap(watermark, 0, 0, null); 
   	        // save all clip  
   	        cv.save(Canvas.ALL_SAVE_FLAG);// 保存  
   	        // store  
   	        cv.restore();// 存储
   	        return weakBitmap.get();  
   	    }  
	
	  /**
	   * Files over 1,000,000 bytes are decoded at half width and half height, and smaller files at
	   * full size. The result is null if the file cannot be decoded.
	   */
	  public static Bitmap fitSizePic(String path){

		  	File f=new File(path);
		  	
			BitmapFactory.Options opts=new BitmapFactory.Options();
			
			if(f.length()>1000000){
			 opts.inSampleSize=2;			 
			} 
						
			Bitmap bitmap1=BitmapFactory.decodeFile(f.getPath(), opts);				

		return bitmap1;
	}
	  /**
	   * Chooses a sample size from the file length. Larger files are shrunk more, from 1 under 20
	   * KB up to 10 at 1 MB and above. For example, a 100 KB (102400-byte) file falls under 307200
	   * and decodes with sample size 4.
	   */
	  public static Bitmap fitSizePic(File f){
			BitmapFactory.Options opts=new BitmapFactory.Options();
			if(f.length()<20480){         //0-20k
            	opts.inSampleSize=1;
            }else if(f.length()<51200){   //20-50k
            	opts.inSampleSize=2;
            }else if(f.length()<307200){  //50-300k
            	opts.inSampleSize=4;
            }else if(f.length()<819200){  //300-800k
            	opts.inSampleSize=6;
            }else if(f.length()<1048576){ //0.8-1M
            	opts.inSampleSize=8;
            }else{                        //>1M
            	opts.inSampleSize=10;
            } 		
			Bitmap bitmap1=BitmapFactory.decodeFile(f.getPath(), opts);
						
		return bitmap1;
	}
	  
	  /**
	   * Produces a 160x160 thumbnail. The shorter side is scaled to 160 and the longer side is
	   * cropped: centred when the short side exceeds 160, from the top-left corner otherwise. A
	   * null path, a directory, or any exception (for example, an undecodable file leaving btu
	   * null) returns null.
	   */
	  public static Bitmap getSquare160Bitmap(String path){
			
			Bitmap bitmap=null;
			
			float slength=160;
			int scalesize;
			float scalewidth;
			float scaleheight;
			
			Bitmap btu=null;
	    	try{   		
	    		if(path!=null){
	    		File newfile=new File(path);
	    		if(newfile.isDirectory()){  //if selection is folder, return; 
	    			return bitmap;
	    		}  		
			   	    BitmapFactory.Options opts = new BitmapFactory.Options();
			    	// The first decode reads only the width and height into opts, without
			    	// allocating pixels.
			    	opts.inJustDecodeBounds = true;
			    	
				    BitmapFactory.decodeFile(path, opts);
				    int x=opts.outWidth;	
				    int y=opts.outHeight;
				    // Wider than tall: the height becomes 160 and the width follows the aspect
				    // ratio. Square and portrait images go to the else branch.
				    if(x>y){
				    	
				        if(y>slength){
				        	
				        	scaleheight=slength;
				        	scalewidth=x*scaleheight/y;				   	        	
				        
				        	// Integer division coarsely subsamples before the exact rescale. For
				        	// example, 1200x800 gives 800/160=5, and the target is
				        	// 1200*160/800=240 by 160.
				        	scalesize=y/(int)slength;
				        	
				    	   	opts.inSampleSize=scalesize;
				    	   	opts.inJustDecodeBounds = false;
				    	    btu=BitmapFactory.decodeFile(path,opts);
				    	    
				    	    btu=Bitmap.createScaledBitmap(btu, (int)scalewidth, (int)scaleheight, false);

				    	    // Crops the horizontal centre. In the 240x160 example, x starts at
				    	    // (240-160)/2=40.
				    	    btu=Bitmap.createBitmap(btu, (btu.getWidth()-(int)slength)/2, 0, (int)slength, (int)slength);
				  
				    	    
				        }else{
				        	
				        	scaleheight=slength;
				        	scalewidth=x*scaleheight/y;			        	       			        	
			        	
				        	// Here y is at most 160, so scalesize is 0 or 1, and the decoder
				        	// treats values below 1 as 1. For example, 200x100 is upscaled to
				        	// 320x160 and then cut from the left edge.
				        	scalesize=y/(int)slength;
				        	
				    	   	opts.inSampleSize=scalesize;
				    	   	opts.inJustDecodeBounds = false;
				    	    btu=BitmapFactory.decodeFile(path,opts);   	  
				    	    
				    		btu=Bitmap.createScaledBitmap(btu, (int)scalewidth, (int)scaleheight, false);				    	    
				    		btu=Bitmap.createBitmap(btu, 0,0, (int)slength, (int)slength);		
				    	    
				        	}				    	   
				  
					    	}else{			    	
							       // Tall or square: the width becomes 160 and the height follows.
							       // For example, 800x1200 gives 160x240 and a crop starting at
							       // y=40.
							       if(x>slength){
							    	   
							        	scalewidth=slength;
							        	scaleheight=y*scalewidth/x;				        		        			        	
							    				        	
							        	scalesize=x/(int)slength;
							        	
							    	   	opts.inSampleSize=scalesize;
							    	   	opts.inJustDecodeBounds = false;
							    	    btu=BitmapFactory.decodeFile(path,opts);
							    	    
							    	    btu=Bitmap.createScaledBitmap(btu, (int)scalewidth, (int)scaleheight, false);
							    	    btu=Bitmap.createBitmap(btu, 0,(btu.getHeight()-(int)slength)/2, (int)slength, (int)slength);
									    	    
							        }else{
							        	scalewidth=slength;
							        	scaleheight=y*scalewidth/x;
							        			        
							        	scalesize=x/(int)slength;
							        	
							    	   	opts.inSampleSize=scalesize;
							    	   	opts.inJustDecodeBounds = false;
							    	    btu=BitmapFactory.decodeFile(path,opts);							    	    
							    	    
							    	 	btu=Bitmap.createScaledBitmap(btu, (int)scalewidth, (int)scaleheight, false);			    				    		
							    	 	// Small or narrow-width pictures are cut from the top edge
							    	 	// instead of the centre.
							    	 	btu=Bitmap.createBitmap(btu, 0, 0, (int)slength, (int)slength);					    
							        			        	
						        }						       					            
					    		}
				       
				       bitmap=btu;
	    	}
	    	}catch(Exception e){

	    	}   	
	    	    return bitmap;
	    }
}
