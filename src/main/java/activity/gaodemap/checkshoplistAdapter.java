/*
 * Lists map shop markers by name in a popup and, when a name is tapped, recentres the map on that
 * shop, marks its marker as selected and closes the popup. Each marker carries a ShopObj as its
 * attached object, which supplies both the label and the coordinates. Icons come from a folder on
 * external storage when the file exists there, otherwise from the app's bundled assets. Subclasses
 * learn of the choice through mymkselecter, which runs before the camera moves and the popup is
 * dismissed.
 */
package activity.gaodemap;

import allobj.ShopObj;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.cemung.anmaster.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class checkshoplistAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<Marker> shopliast;

	private AMap aMap;
	private PopupWindow checkshoppopwin;
	/**
	 * This marker's icon is reset to the plain shop icon on each tap. It is assigned only in the
	 * constructor and may be null, in which case no reset happens.
	 */
	private Marker mkselected;
	private MarkerOptions mkoselected;

	public checkshoplistAdapter(Context context2, ArrayList<Marker> shopliast2
            ,AMap aMap,PopupWindow checkshoppopwin,Marker mkselsected) {
		this.context = context2;
		this.shopliast = shopliast2;
		this.aMap = aMap;
		this.checkshoppopwin = checkshoppopwin;
		this.mkselected = mkselsected;

	}
	
	@Override
	public int getCount() {
		return shopliast.size() ;
	}

	@Override
	public Object getItem(int position) {
		return shopliast.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final int i = position;
		
			if (convertView==null)
			{
				holder=new ViewHolder();
				convertView=LayoutInflater.from(context).inflate(R.layout.checkshoplistitem, null,false);
				
				holder.title=(TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
				
			}
			else
			{
				 holder=(ViewHolder) convertView.getTag();
				 
			}
			holder.title.setText(((ShopObj) shopliast.get(i).getObject()).getNm());
			holder.title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Lbs is read as "longitude,latitude": for "116.40,39.90", index 1 gives
					// latitude 39.90 and index 0 gives longitude 116.40, so the result is
					// LatLng(39.90, 116.40). A value with no comma throws
					// ArrayIndexOutOfBoundsException.
					LatLng ll= new LatLng(Double.parseDouble(((ShopObj) shopliast.get(i).getObject()).getLbs().split(",")[1])
							, Double.parseDouble(((ShopObj) shopliast.get(i).getObject()).getLbs().split(",")[0]));

					CameraUpdate cu = CameraUpdateFactory.changeLatLng( ll );
					//恢复原来的图标
					if(mkselected!=null)
					{
						// An icon file on external storage takes precedence over the bundled asset
						// of the same name, and the same lookup is repeated below for the selected
						// icon.
						File f3=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/sp.png");
						if(f3.exists())
						{
							mkselected.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/sp.png")));
						}
						else
						{
							try {
								mkselected.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeStream(context.getAssets().open("sp.png"))));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					File f3=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/spselected.png");
					if(f3.exists())
					{
						shopliast.get(i).setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/spselected.png")));
					}
					else
					{
						try {
							shopliast.get(i).setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeStream(context.getAssets().open("spselected.png"))));
						} catch (Exception e) {
							e.printStackTrace();
						}
    				}

					// The subclass hook gets the marker just highlighted, and the camera update
					// built above is applied only after it returns.
					mymkselecter(shopliast.get(i));
					aMap.moveCamera( cu );
					checkshoppopwin.dismiss();
					// The field is cleared after dismissing, so this adapter keeps no reference to
					// the closed popup.
					checkshoppopwin = null;
				}
			});

			return convertView;
		
	}
	
	protected abstract void mymkselecter(Marker marker) ;

	private class ViewHolder 
	{
		public TextView title;//标题

	}
}
