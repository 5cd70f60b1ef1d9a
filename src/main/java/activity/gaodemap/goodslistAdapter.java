/*
 * Lists orders (GoodsObj items) by name in a dialog and, when one is tapped, recolours the map
 * markers of the shops tied to that order. shopFLjo maps an order's aid to a JSON array whose
 * entries hold an index into markerlist under "postion". The markers of the order currently held
 * by MapActivity are set back to the plain shop icon, then those of the tapped order get the
 * highlighted icon. Each icon is loaded from external storage if present, otherwise from bundled
 * assets. Finally the tapped order is stored, passed to oldaidlisten, and the dialog is closed.
 */
package activity.gaodemap;

import allobj.GoodsObj;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.cemung.anmaster.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class goodslistAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<GoodsObj> goodsAlist;
	private AlertDialog dialog;
	private AMap amap;
	private ArrayList<Marker> markerlist;
	private JSONObject shopFLjo;
	private GoodsObj goodsobj;

	public goodslistAdapter(Context context2,
			ArrayList<GoodsObj> goodsAlist2,AlertDialog dialog,
			AMap amap,ArrayList<Marker> markerlist,JSONObject shopFLjo,GoodsObj goodsobj) {
		this.context = context2;
		this.goodsAlist = goodsAlist2;
		this.dialog = dialog;
		this.amap = amap;
		this.markerlist = markerlist;
		this.shopFLjo = shopFLjo;
		this.goodsobj = goodsobj;
		
	}
	
	@Override
	public int getCount() {
		return goodsAlist.size() ;
	}

	@Override
	public Object getItem(int position) {
		return goodsAlist.get(position);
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
				convertView= LayoutInflater.from(context).inflate(R.layout.goodslistitem, null,false);
				
				holder.title=(TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
				
			}
			else
			{
				 holder=(ViewHolder) convertView.getTag();
				 
			}
			holder.title.setText(goodsAlist.get(position).getonm());
			holder.title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) 
				{
					// One try covers both loops. If the old aid has no key in shopFLjo,
					// getJSONArray throws JSONException and the new order's markers stay
					// unhighlighted, yet the code after the catch still runs.
					try {
						String oldaid = "";
						// The order picked last, here or through "我的订单", is the one to reset.
						goodsobj = ((MapActivity) context).goodsobj;
						if(goodsobj!=null) {
							oldaid  = goodsobj.getAid();
						}

						// An empty aid or a single space is treated as no previous order, so
						// nothing is reset.
						if(oldaid != null && !oldaid.equals(" ") && !oldaid.equals(""))
						{
							JSONArray shopja = shopFLjo.getJSONArray(oldaid);
							for (int j = 0; j < shopja.length(); j++) {
								System.out.println(oldaid);
								JSONObject jo = shopja.getJSONObject(j);
								// Each entry's "postion" string is parsed as an index; for example
								// {"postion":"3"} selects markerlist.get(3).
								int oldposition = Integer.parseInt(jo.getString("postion"));
								Marker markero = markerlist.get(oldposition);

								File f3 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/cemungsp/sp.png");
								if (f3.exists()) {
									markero.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/cemungsp/sp.png")));
								} else {
									// Try-with-resources closes the asset stream once the bitmap
									// is decoded.
									try (InputStream in = context.getAssets().open("sp.png")) {
										markero.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeStream(in)));
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}

						String aid  = goodsAlist.get(i).getAid();
						JSONArray shopja = shopFLjo.getJSONArray(aid);
						for (int j = 0; j < shopja.length(); j++) {
							JSONObject jo = shopja.getJSONObject(j);
							int newposition = Integer.parseInt(jo.getString("postion"));
							Marker markern = markerlist.get(newposition);
							File f3=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/sp1.png");
							if(f3.exists())
							{
								markern.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/sp1.png")));
							}
							else
							{
								try (InputStream in = context.getAssets().open("sp1.png")) {
									markern.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeStream(in)));
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The tapped order replaces the stored one before the subclass hook sees it,
					// and the dialog is dismissed last.
					goodsobj = goodsAlist.get(i);
					oldaidlisten(goodsAlist.get(i));
					dialog.dismiss();
				}
			});

			
			return convertView;
		
	}
	
	protected abstract void oldaidlisten(GoodsObj goodsobj) ;

	private class ViewHolder 
	{
		public TextView title;//标题
	}
}
