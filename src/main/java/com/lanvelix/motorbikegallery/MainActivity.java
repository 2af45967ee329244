/*
 * Shows a grid of image thumbnails for one category, with a sliding side menu for picking the
 * category. Each category's image names are read as a JSON array from an asset file with the same
 * name. totalImgList holds every name, and imgList holds the page-sized prefix the grid shows.
 * When the user stops scrolling at the end of the grid, an AddThread appends the next page on a
 * copy and hands it back on the UI thread. Thumbnails come from the local cache or are fetched by
 * DownloadThread. Tapping a cell opens ShowActivity with the full list and the tapped position.
 */
package com.lanvelix.motorbikegallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar.OnNavigationListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvelix.lib.sm.SlidingFragmentActivity;
import com.lanvelix.lib.sm.SlidingMenu;
import com.lanvelix.motorbikegallery.SampleListFragment.OnArticleSelectedListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends SlidingFragmentActivity implements
		OnNavigationListener, OnArticleSelectedListener,OnScrollListener {
	
	/**
	 * Static, so the selected category is kept across activity instances in the same process.
	 */
	static String currentCategory="Racing";
	
	/**
	 * Page size for the grid. getDeviceHeight() recomputes it, so 20 only applies until onCreate
	 * runs.
	 */
	static int preloadNumImage=20; 
	LinearLayout linearLayout;
	GridView gridView;
	GridAdapter gridAdapter;
	/**
	 * True while the grid is being dragged or flung. getView then shows the placeholder instead of
	 * decoding or downloading thumbnails.
	 */
	public boolean mBusy;
	ArrayList<String> totalImgList=new ArrayList<String>();
	ArrayList<String> imgList=new ArrayList<String>();
	
	ArrayList<String> downloadList;
	boolean needAdding;
	boolean isAdding;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Must run before getResArray, which uses preloadNumImage to size the first page.
		getDeviceHeight();
	
		setTitle(currentCategory);
		getResArray(currentCategory);
		//restore loaded images
		if(savedInstanceState!=null){
			imgList.clear();
		// Replaces the first page just built with the names already loaded before recreation, so
		// pages appended by scrolling survive a restart.
		imgList=savedInstanceState.getStringArrayList("imgList");
		}
		gridView=(GridView)findViewById(R.id.grid);	
		linearLayout=(LinearLayout)findViewById(R.id.text);
		
		gridAdapter=new GridAdapter();
		gridView.setAdapter(gridAdapter);		
		gridView.setOnScrollListener(this);
		
		gridView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) { 
				Intent intent=new Intent(MainActivity.this,ShowActivity.class);
			
				intent.putExtra("index", position);
				intent.putExtra("totalIndex", totalImgList.size());
				// The viewer receives every name in the category, not just the loaded pages, so it
				// can page past what the grid shows.
				intent.putExtra("imgList", totalImgList);	
				
				startActivity(intent);
			}			
		});
		
		setBehindContentView(R.layout.frame);
		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();		
		SampleListFragment frag = new SampleListFragment();
		t.replace(R.id.frame, frag);				
		t.commit();				
		
		// customize the SlidingMenu
		setSlidingActionBarEnabled(true);
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.actionbar_home_width);
		sm.setBehindScrollScale(0.25f);    

		// Creates the cache and save folders that DownloadThread and others write to, including
		// any missing parent folders.
		File cacheDir=new File(StringUtil.staticCachePath);
		cacheDir.mkdirs();		
		File saveDir=new File(StringUtil.staticSavePath);
		saveDir.mkdirs();
		
	}  
	
	public void onSaveInstanceState(Bundle outState){
		outState.putStringArrayList("imgList", imgList);
	}
	private void getDeviceHeight(){
		
		DisplayMetrics metric=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int screenHeight=metric.heightPixels;
		float density=metric.density;
		// Allows for one row of 80 dp per screen height, times 4 columns, plus 1. For example,
		// 1280 px at density 2 is 640 dp, giving 8 rows and 8*4+1=33 names per page.
		preloadNumImage=((int)(screenHeight/density/80f))*4+1;
	}

	/**
	 * 函数用于创建选项目录
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * 选项目录点击响应事件，用于根据不同的选项目录执行不同的任务
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button opens or closes the side menu. Every item is reported as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			toggle();
			return true;
		}
		return true;
	}

	@Override
	public void onArticleSelected(String category) {
		
		currentCategory=category;
		getResArray(category);
		toggle();
		gridAdapter.notifyDataSetChanged();
		setTitle(currentCategory);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

 //-----------------------------------------------------------------------------------------------------------
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// True when the last cell is on screen. The flag stays set until an AddThread posts its
		// result back.
		if(firstVisibleItem+visibleItemCount==totalItemCount){
		
		needAdding=true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		switch(scrollState){
		// Stopping re-renders the visible cells with real thumbnails. If the end was reached, it
		// starts one AddThread; isAdding blocks a second one until the first reports back.
		case OnScrollListener.SCROLL_STATE_IDLE:
			mBusy=false;	
			gridAdapter.notifyDataSetChanged();
			if(needAdding){
				if(!isAdding){
					linearLayout.setVisibility(View.VISIBLE);
					isAdding=true;
				AddThread add=new AddThread(new Handler());
				add.start();
				}
			}
			break;
		case OnScrollListener.SCROLL_STATE_FLING: 
			mBusy=true;
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy=true;
			break;
		}
	}

	class GridAdapter extends BaseAdapter{


		public GridAdapter(){
			
		}
		@Override
		public int getCount() {
			return imgList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			ViewHolder viewHolder;
			if(convertView==null){
				convertView=getLayoutInflater().inflate(R.layout.gridelement, null);		
				viewHolder=new ViewHolder();
				viewHolder.imageView=(ImageView)convertView.findViewById(R.id.image);	
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder)convertView.getTag();			
			}		
			
			// While scrolling, every cell gets the bundled default image, so no file reads or
			// downloads start during a fling.
			if(mBusy){				
				Bitmap bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.defaultimg);
			    
				viewHolder.imageView.setImageBitmap(bitmap);
				
			}else{

				// The thumbnail address is THUMBPATH + name + ".jpg". A null result means the file
				// is not cached yet, so the placeholder shows until a download fills this
				// ImageView.
				Uri uri= getPicUri(StringUtil.THUMBPATH+imgList.get(position)+".jpg",viewHolder.imageView); 
        		if(uri!=null){
        			
        			Bitmap bitmap=ImageUtil.getSquare160Bitmap(uri.getPath());  
    				viewHolder.imageView.setImageBitmap(bitmap);
   
        	}else{
        		
        			Bitmap bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.defaultimg);
        			    		
        		viewHolder.imageView.setImageBitmap(bitmap);
      		  
        		}
			}
        			return convertView;
			
		}
		
		class ViewHolder{
			ImageView imageView;
		}
	}
	
	/**
	 * Rebuilds both lists for a category. If the JSON does not parse, both stay empty after the
	 * clear. For example, 50 names with a page size of 33 give a full list of 50 and a first page
	 * of 33.
	 */
	private void getResArray(String category){
		
		totalImgList.clear();
		imgList.clear();
		
		String picPath=readUrlAsset(category);
		JSONArray ja;
		try {
			ja =new JSONArray(picPath);
			for(int i=0;i<ja.length();i++){
				totalImgList.add(ja.getString(i));
			}
			
			if(ja.length()>preloadNumImage){
			for(int i=0;i<preloadNumImage;i++){
				imgList.add(ja.getString(i));
		}}else{
			imgList.addAll(totalImgList);
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

/**
 * Reads the whole asset file as text, using available() as its size. It returns null if the asset
 * cannot be opened or read.
 */
private String readUrlAsset(String path) {
    String result = null;
    try {
        InputStream is = getAssets().open(path);
        int length = is.available();
        byte[] buffer = new byte[length];
        is.read(buffer);
        is.close();
        result = new String(buffer);
    } catch (IOException e) {
        e.printStackTrace();
    }

    return result;
}
	
	class AddThread extends Thread{
		
		Handler handler;
		// Copies made on the UI thread, which creates this thread; the page is added to them and
		// handed back there, and only if the category is still the one they came from.
		String category=currentCategory;
		ArrayList<String> imgList=new ArrayList<String>(MainActivity.this.imgList);
		ArrayList<String> totalImgList=new ArrayList<String>(MainActivity.this.totalImgList);
		
		public AddThread(Handler h){			
			handler=h;
		}
		
		/**
		 * Appends one page to the copied list. If the rest fits, it adds everything left. For
		 * example, 33 loaded of 50 adds the last 17, while 33 of 100 adds names 33 to 65. Each
		 * name waits 100 ms, so a 33-name page takes about 3.3 seconds.
		 */
		public void run(){				

			int length=imgList.size();		
			if(length<totalImgList.size()){
				if(length+preloadNumImage>=totalImgList.size()){
					for(int i=length;i<totalImgList.size();i++){
						imgList.add(totalImgList.get(i));
						
						try {
							
							sleep(100);
							
						} catch (InterruptedException e) {
							
							e.printStackTrace();
						}
					}
				}else{
				for(int i=length;i<length+preloadNumImage;i++){
					imgList.add(totalImgList.get(i));
					
					try {
						sleep(100);
					} catch (InterruptedException e) {
					
						e.printStackTrace();
					}
				}
			}
			}
			handler.post(new Runnable(){
				@Override
				public void run() {
					// The flags are reset and the loading view is hidden even when the category
					// changed in the meantime, so a new page can be requested for the new
					// category.
					if(category.equals(currentCategory)){
						MainActivity.this.imgList=imgList;
					}
					gridAdapter.notifyDataSetChanged();
					needAdding=false;
					isAdding=false;
					linearLayout.setVisibility(View.GONE);
				}
			});
		}
	}
	//***********************************************************************************
	public Uri getPicUri(String uri,ImageView imageView){
		
		// Returns a file Uri only when the cached copy exists and decodes. Otherwise it returns
		// null, and a DownloadThread may be started for the ImageView.
		Uri finaluri=null;
		// downloadList remembers addresses already requested. Repeated getView calls for a missing
		// file therefore start only one download.
		if(downloadList==null)
			downloadList=new ArrayList<String>();
			
		if(uri!=null){
					
					String pic_localuri=StringUtil.getPicLocalUri(uri);
					if(pic_localuri!=null){
					File cacheFile=new File(StringUtil.staticCachePath+pic_localuri);
					  boolean localExist=cacheFile.exists();
					  if(localExist){	    						
					  		// Decodes the cached file only to check that it is a readable image. A
					  		// cached file that cannot be decoded is downloaded again, without
					  		// consulting downloadList.
					  		Bitmap bitmap=BitmapFactory.decodeFile(StringUtil.staticCachePath+pic_localuri);
					  		if(bitmap!=null){
					  		finaluri=Uri.fromFile(cacheFile);
					  		}else{
					  			
					  			downloadList.add(uri);
					  			new DownloadThread(uri,imageView,null).start();
					  		}
					  }else{
							if(!downloadList.contains(uri)){
									downloadList.add(uri);
									new DownloadThread(uri,imageView,null).start();
							}
					    }
					}	   					
		}
			return finaluri;
	}

	public boolean onKeyUp(int keyCode,KeyEvent event){
		
		boolean handled=true;
		
		  // Back closes the activity only while the side menu is open; otherwise it opens the
		  // menu.
		  if (keyCode == KeyEvent.KEYCODE_BACK) { 	  
	
			  if(this.getSlidingMenu().isBehindShowing()){
				  finish();
			  }else{
			  this.getSlidingMenu().showBehind();
			  }
		  } else{  
			  handled=super.onKeyDown(keyCode, event);     
		  }    
		  
		return handled;		
		
	}
}
