/*
 * List adapter for pending orders, where each ChatMessage's content is a JSON object whose onm,
 * dsp and itfee fill a row. Tapping the row's placelist view records the message and posts a
 * receive_order_id request with the order's id and sign on a background thread. placelisthander
 * receives the reply and shows a toast based on the state. It then removes every recorded message
 * from the list and refreshes the view, whether the claim succeeded or not.
 */
package activity.gaodemap;

import activity.talk.base.ChatMessage;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cemung.anmaster.R;

import http.HttpsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import mytoast.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import urltool.Cemung_Url;

import usershare.UserSharePerference;

public class OrderlListAdapter extends BaseAdapter {
	private ArrayList<ChatMessage> orderMesslist;
	private Context context;
	private UserSharePerference userinfo;
	private Handler placelisthander;
	/**
	 * Tapped messages whose replies are still pending; the list is emptied after each reply, so
	 * with two taps in flight the first reply removes both rows.
	 */
	private ArrayList<ChatMessage> onclinkpostionlist;

	public OrderlListAdapter(final Context context,
			ArrayList<ChatMessage> ordermesslist) {
		this.context = context;
		this.orderMesslist = ordermesslist;
		userinfo = new UserSharePerference(context);
		onclinkpostionlist = new ArrayList<>();
		// Created in the constructor, so it binds to the looper of the thread that builds the
		// adapter, which lets it call notifyDataSetChanged.
		placelisthander = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String re = msg.getData().getString("data");
				try {

					JSONObject jo = new JSONObject(re);
					// state is read as a string, so a numeric 1 in the JSON still matches "1".
					String state = jo.getString("state");
					switch (state) {
					case "1":
						ToastUtil.show(context, "接单成功");

						break;

					case "2":
						ToastUtil.show(context, "接单失败，此单已被接");
						break;
					default:
						ToastUtil.show(context, "接单失败");

						break;
					}

					// remove(Object) matches by equals and removes only the first match for each
					// recorded entry.
					for (int i = 0; i < onclinkpostionlist.size(); i++) {
						orderMesslist.remove(onclinkpostionlist.get(i));
					}

					onclinkpostionlist.clear();

					notifyDataSetChanged();

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		};
	}

	@Override
	public int getCount() {

		return orderMesslist.size();
	}

	@Override
	public Object getItem(int position) {
		return orderMesslist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int i, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.waitelistitem,
					null, false);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.dsp = (TextView) view.findViewById(R.id.dsp);
			holder.monery = (TextView) view.findViewById(R.id.monery);
			holder. placelist = (TextView) view.findViewById(R.id. placelist);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		try {
			// If the content lacks any of these keys, the exception skips the binding, so a
			// recycled row keeps its old text and listener.
			JSONObject jo = new JSONObject(orderMesslist.get(i).getContent());
			final String listid = jo.getString("id");
			 final String title = jo.getString("onm");
			final String sign = jo.getString("sign");
			 String dsp = jo.getString("dsp");
			 String itfee = jo.getString("itfee");
			  holder.title.setText(title);
			    holder.dsp.setText(dsp);   
			  // The fee gets a ￥ prefix: for example, itfee "30" shows as ￥30.
			  holder.monery.setText("￥"+itfee);
		   
			   // A new listener is set on every bind, replacing the recycled row's, so i, listid
			   // and sign always match the row's current position.
			   holder. placelist.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View clickedView) {
					//提交接受单号
						ArrayList<String[]>  postkey=new ArrayList<>();
						
						postkey.clear();
						String[] OPERATION={"OPERATION","receive_order_id"};
						String[] id={"id",listid};
						String[] Sign={"sign",sign};
						postkey.add(OPERATION);
						postkey.add(id);
						postkey.add(Sign);
						// Recorded before the request starts, so the reply handler can remove it.
						onclinkpostionlist.add(orderMesslist.get(i));
						new Thread() {
							public void run() {
								try {
									// If opening the certificate asset throws IOException, the
									// post is skipped and no reply arrives, so the recorded
									// message stays until a later reply clears the list.
									InputStream crt_in = context.getAssets()
											.open("cemung.crt");
									HttpsUtils
									.HttpsPost2ServerWithCrt(
											Cemung_Url.placeorder,
											crt_in, placelisthander,
											postkey, null,
											null, null, 1,
											userinfo.getStringInfo("CEMUNGSESSION"));
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				});

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}

	private class ViewHolder {
		public TextView title,dsp,monery,placelist;
	}
}
