/*
 * Downloads one image over HTTP into the local cache folder on a worker thread, then updates a
 * view on the thread that built it. One constructor targets a grid thumbnail ImageView and the
 * other targets the viewer's ImageSwitcher and progress bar. run() fetches the URL and stores the
 * file through downloadFile(), which also advances the progress bar. It then posts a single
 * Runnable that shows the image, or hides the target view when no file was saved. uri is the only
 * result handed from the worker side to the posted Runnable.
 */
package com.lanvelix.motorbikegallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread{
	
	/**
	 * Remote address; its cache file name comes from StringUtil.getPicLocalUri(imageUrl).
	 */
	String imageUrl;
	Bitmap bigBitmap;
	
	/**
	 * Content-Length of the response, or -1 when the server does not send one; downloadFile()
	 * reads it to scale the progress bar.
	 */
	int totalSize;	
	ImageView imageView;
	ImageSwitcher imageSwitcher;
	/**
	 * Set only when downloadFile() completes; a null value tells the posted Runnable that the
	 * download failed.
	 */
	Uri uri;
	ProgressBar pb;
	Context context;
	Handler handler;
	
	public DownloadThread(String path,ImageView imageView,ProgressBar pb){
		
		imageUrl=path;		
		this.imageView=imageView;
		this.pb=pb;
		// The Handler binds to the constructing thread's Looper, so the thread must be built on
		// the UI thread for the final post to reach the views.
		handler=new Handler();
		if(pb!=null){
		pb.setVisibility(View.VISIBLE);
		}
	}
	
	public DownloadThread(String path,ImageSwitcher imageSwitcher,ProgressBar pb,Bitmap bitmap){
		
		imageUrl=path;		
		this.imageSwitcher=imageSwitcher;
		this.pb=pb;
		// The switcher's context is later cast to ShowActivity, so this constructor requires the
		// switcher to live in that activity.
		context=imageSwitcher.getContext();
		handler=new Handler();
		if(pb!=null){
		pb.setProgress(0);
		pb.setVisibility(View.VISIBLE);
		}
		bigBitmap=bitmap;
	}

		public void run() { 
            // 创建一个URL对象  
			HttpURLConnection conn = null;
			try { 
				
				URL url = new URL(imageUrl);  
				conn =(HttpURLConnection) url.openConnection();   //获取一个http连接
                conn.setRequestMethod("GET"); 
                // Any status other than 200 skips the download and leaves uri null, and the views
                // are then hidden.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)  
                { 
                    totalSize=conn.getContentLength();
                    //得到输入流  
                    InputStream is = conn.getInputStream();
                    //拼接本地缓存路径  
                	StringBuilder builder=new StringBuilder();
                    builder.append(StringUtil.staticCachePath);
                    builder.append(StringUtil.getPicLocalUri(imageUrl));
                    String path=builder.toString();              
                    
                    uri=downloadFile(is,path);
                    
                } 
                
            } catch (Exception e) { 
              	// Connection, HTTP and file errors all end here with uri still null, so the UI
              	// step below still runs and hides the views.
              	e.printStackTrace();
            } finally { 
                if (conn != null) 
                    conn.disconnect();
            }	
            	 
               		// Runs after every attempt, successful or not, so the spinner or target view
               		// is always updated on the UI thread.
               		handler.post(new Runnable(){

						@Override
						public void run() {
							//UIThread
							if(uri==null){
		            			if(imageView!=null){
		            			imageView.setVisibility(View.GONE);
		            			   }
		            			if(imageSwitcher!=null){
		            			imageSwitcher.setVisibility(View.GONE);
		            			   }
		            			}else{
		            				  if(imageView!=null){
			                   			imageView.setVisibility(View.VISIBLE);
			                   			// The grid receives a 160x160 centre crop, not the full
			                   			// picture.
			                   			Bitmap bitmap=ImageUtil.getSquare160Bitmap(uri.getPath());           			
			                   			imageView.setImageBitmap(bitmap);
			                   		}
			                   		  if(imageSwitcher!=null){
			                   			imageSwitcher.setVisibility(View.VISIBLE);                   	                             			
			                   			Bitmap bitmap=ImageUtil.fitSizePic(uri.getPath());
			                   			// The viewer shares the picture it shows.
			                   			((ShowActivity)context).bigBitmap=bitmap;
			                   			Drawable drawable=new BitmapDrawable(bitmap);
			                   			imageSwitcher.setImageDrawable(drawable);       			
			                   		}
			                   		  if(pb!=null){
			                   			pb.setVisibility(View.GONE);
			                  
			                   		}
		            			}
						}           
            	});
               		
		}  
   
	/**
	 * Copies the stream to filePath in 1 KB reads, moving the bar toward 10000 as bytes arrive,
	 * and returns a file Uri for the saved copy.
	 */
	public Uri downloadFile(InputStream inputStream, String filePath)  
            throws Exception {  

        int c;
        int downloadSize=0;
        byte[] b = new byte[1024];        
        File file=new File(filePath);       
        FileOutputStream bos; 		
        bos = new FileOutputStream(file);      
        while ((c = inputStream.read(b)) != -1) { 
        	downloadSize+=c;
        	// Without a content length (-1) the bar is left at 0.
        	if(pb!=null&&totalSize>0){
        	// The bar runs on a 0 to 10000 scale. For example, 512 of 2048 bytes gives 2500. The
        	// long cast is needed because downloadSize*10000 overflows an int once downloadSize
        	// passes 214748 bytes.
        	pb.setProgress((int)((long)downloadSize*10000/totalSize));
        	}
            bos.write(b, 0, c); 
            }        
        inputStream.close();
        bos.close(); 
        Uri uri=Uri.fromFile(file);
        return uri;
    } 
}
