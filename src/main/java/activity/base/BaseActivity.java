/*
 * Lets every open screen of the app be closed by one broadcast. Each instance registers a receiver
 * in onCreate and unregisters it in onDestroy, and Boradcastsend sends the close message that each
 * registered instance acts on. A static field also tracks whichever instance was most recently
 * created, resumed or restarted.
 */
package activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class BaseActivity extends Activity {
    /**
     * Shared by all subclasses and overwritten in onCreate, onResume and onRestart, so it points
     * at the screen that last did one of these.
     */
    public static Context maincontent;
    private final String ACTION_NAME = "发送广播";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maincontent = this;
        registerBoradcastReceiver();
    }

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(ACTION_NAME);
        //注册广播
        registerReceiver(bcast, myIntentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        maincontent = this;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        maincontent = this;
    }

    /**
     * 发送关闭应用的广播
     */
    public void Boradcastsend() {
        Intent mIntent = new Intent(ACTION_NAME);
        mIntent.putExtra("sendmsg", "finishapp");//发送的内容
        sendBroadcast(mIntent);//发送广播
    }

    BroadcastReceiver bcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the action and the "sendmsg" extra must match, so other intents with this
            // action are ignored.
            if (ACTION_NAME.equals(intent.getAction()) && "finishapp".equals(intent.getStringExtra("sendmsg")))
                finishapp();
        }
    };

    /**
     * finishAffinity closes this activity and those below it in the task that share its affinity.
     */
    void finishapp() {
        finishAffinity();
        finish();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(bcast);
        super.onDestroy();
    }


}
