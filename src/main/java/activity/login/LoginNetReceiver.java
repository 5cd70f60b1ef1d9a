/*
 * Watches connectivity broadcasts, warning the user with a toast when the network drops and
 * reopening LoginActivity once it comes back after a drop this receiver saw.
 */
package activity.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.cemung.anmaster.R;

import othertool.NetUtils;

public class LoginNetReceiver extends BroadcastReceiver {
	/**
	 * Starts true, so a connected broadcast with no earlier loss does not relaunch the login
	 * screen.
	 */
	boolean isinternet=true;
	@Override
	public void onReceive(Context context, Intent intent) 
	{

		//意图过滤
        String action = intent.getAction();
        //网络状态的改变
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            //判断网络的连接，true表示网络已经连接
            boolean isConnected = NetUtils.isNetworkConnected(context);
            if(!isConnected) {
                //没有网络
                isinternet = false;
                Toast.makeText(context,"网络异常，请检查网络",Toast.LENGTH_LONG).show();
            } else {
                //网络恢复
                if(!isinternet) {
                    isinternet = true;
                    //重新打开登录页
                    Intent intent1 = new Intent(context, LoginActivity.class);
                    // CLEAR_TOP brings an existing LoginActivity to the top and finishes the
                    // activities above it. The cast that follows requires the receiver to be given
                    // an Activity context.
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent1);
					((Activity) context).overridePendingTransition(R.anim.alphain, R.anim.alphaour);
                }
            }
        }
	}

}
