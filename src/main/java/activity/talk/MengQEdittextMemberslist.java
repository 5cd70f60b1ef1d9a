/*
 * Lists the group members passed in the "members" extra, a JSON array whose objects give "name"
 * and "potrait", and lets the user filter by name. Tapping a row returns that name under "name"
 * with result code 150 and closes the screen. The first load and every search rebuild dataList
 * from the same string and reattach the shared adapter.
 */
package activity.talk;

import activity.talk.base.AdapterGroupMembers;
import activity.talk.base.ChatGroupMember;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.cemung.anmaster.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MengQEdittextMemberslist extends Activity {
	private ImageView black;
	private ImageButton SearhDataForBlur;
	private EditText searchText;
	private ListView memberslist;
	private String members;
	private AdapterGroupMembers adapter;
	/**
	 * The adapter reads this list, so it is changed only through clear and add, followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<ChatGroupMember> dataList;
	
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mengqedittextmemberslist);
		
		//初始化组件
		initfind();
		//初始化对象
		initnew();
		//组建监听
		initlisten();
	
		this.members=getIntent().getStringExtra("members");
		//获取群成员信息图标
		dataList.clear();
		// On malformed JSON or a missing key, setAdapter is never reached, so the list shows
		// nothing.
		try {
			
			JSONArray ja=new JSONArray(members);
			for(int i=0;i<ja.length();i++)
			{
				JSONObject jo=ja.getJSONObject(i);
				String image=jo.getString("potrait");
				String Uname=jo.getString("name");
				ChatGroupMember member=new ChatGroupMember(Uname,image);
				dataList.add(member);
			}
			memberslist.setAdapter(adapter);
			adapter.notifyDataSetChanged();	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//初始化
	private void initnew(){
		dataList=new ArrayList<ChatGroupMember>();			
		adapter=new AdapterGroupMembers(this, dataList){
			// Each row keeps its position, and the listener reads dataList only when clicked, so
			// it gets the name shown after the latest filter.
			protected void initial(View view, final int position){
				view.setOnClickListener(new View.OnClickListener() {				
					public void onClick(View v) {
					
					Intent intent=new Intent();
					intent.putExtra("name", dataList.get(position).getUname());
					setResult(150,intent);
					System.out.println(dataList.get(position).getUname());
					finish();
					}
				});				
			}
		};	
	}
	//组装监听
	private void initlisten(){
		//看返回
		black.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			finish();
			}
		});
		//搜索联系人
		SearhDataForBlur.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// contains is case-sensitive and an empty text matches every member: "an" matches
				// "Zhang" but not "ANNA".
				String str=searchText.getText().toString();
				dataList.clear();
				try {
					
					// The search always parses the original string again, so an earlier filter
					// never narrows a later one.
					JSONArray ja=new JSONArray(members);
					for(int i=0;i<ja.length();i++)
					{
						JSONObject jo=ja.getJSONObject(i);
						String image=jo.getString("potrait");
						String Uname=jo.getString("name");
						if(Uname.contains(str)){
							ChatGroupMember member=new ChatGroupMember(Uname,image);
							dataList.add(member);
						}						
					}
					memberslist.setAdapter(adapter);
					adapter.notifyDataSetChanged();	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		
		

	}
	
	//初始化组件
	private void initfind(){
		black=(ImageView) this
				.findViewById(R.id.black);
		searchText=(EditText) this.findViewById(R.id.searchText);
		SearhDataForBlur=(ImageButton) this
				.findViewById(R.id.SearhDataForBlur);
		memberslist=(ListView) this.findViewById(R.id.memberslist);
	}
	
	
	
	
	
	
}
