/*
 * Loads images bundled in the app's assets and puts them into ImageView widgets. The constructor
 * keeps the context, the asset folder name and the AssetManager; ReadAssestsList lists that folder
 * and toBitmap decodes one asset. AssetManager.list returns bare entry names, while toBitmap opens
 * its argument relative to the asset root, so a listed name must be joined with the folder first.
 */
package activity.talk;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AssetsResoucesForImage {
	private InputStream is = null;
	private String AssetFolder = null;
	private Context mContext = null;
	private List<ImageView> ListImageViews = null;
	private ImageView mygif  = null;
	private AssetManager am = null;
	public AssetsResoucesForImage(Context context,String AssetFolder){
		this.mContext  = context;
		this.AssetFolder = AssetFolder;
		am = mContext.getResources().getAssets();
	}
	
	 /**
	  * Returns null, not an empty array, when listing throws IOException, so callers must check
	  * for null before looping.
	  */
	 public String[] ReadAssestsList(){
		 String[] filelist = null;
		 try {
			filelist = mContext.getResources().getAssets().list(AssetFolder);
		 } catch (IOException e) {
			e.printStackTrace();
		 }
		 return filelist;
	 }
	 
	 /**
	  * Yields null both when the asset cannot be opened and when BitmapFactory cannot decode its
	  * bytes as an image.
	  */
	 public Bitmap toBitmap(String fileName){
		 Bitmap bitmap;
		 try {
			InputStream is = am.open(fileName);
			bitmap =BitmapFactory.decodeStream(is);
			is.close();
		 } catch (IOException e) {
			e.printStackTrace();
			bitmap = null; 
		 }
		 return bitmap;
	 }
	 
	 public void setToImageView(ImageView imageView,Bitmap bm,int height,int width){
		 imageView.setImageBitmap(bm);
	 }
	 
	/**
	 * Static, so it can be used without an instance; a null view is skipped without error.
	 */
	public static void setToGifImageView(ImageView GifView,Bitmap drawable){
		 if(GifView != null){
			 GifView.setImageBitmap(drawable);
		 }
	 }
	 
	 private Bitmap getImageFromAssetsFile(String fileName)  
	 {     
	     Bitmap image = null;    
	     try {     
	         InputStream is = am.open(fileName);  
	         image = BitmapFactory.decodeStream(is);  
	         is.close();      
	     } catch (IOException e) {     
	         e.printStackTrace();     
	     } 
	     return image;     
	 }  
}
