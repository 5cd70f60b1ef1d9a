/*
 * Shows an inflated layout as a full-screen, focusable PopupWindow. Subclasses supply their view
 * setup through Initialize. The constructor builds the content and window, optionally makes any
 * touch dismiss them, and calls Initialize last; show then places the window according to the
 * chosen feature. After finish or a touch dismissal the window reference is cleared, so the
 * instance cannot be shown again.
 */
package activity.talk.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.cemung.anmaster.R;

public abstract class CustomDialog {
	public static final int DIALOG_NORMAL=0x0000;
	public static final int DIALOG_MODAL=0x0001;
	/**
	 * Only NORMAL and MODAL have a branch in show; any other value, DIALOG_CENTER included, makes
	 * show do nothing.
	 */
	public static final int DIALOG_CENTER=0x0002;
	
		
	private	int Feature=DIALOG_NORMAL;
	private	View contentview;
	private View FromEventView;
	private View myview;
	private boolean ENABLE_TOUCH_SCREEN_EVENT=true;
	private PopupWindow window=null;
	private Context mcontext=null;
	/**
	 * Runs from the superclass constructor, before any field initialisers of the subclass have
	 * run.
	 */
	public abstract void Initialize(Context context,View myview,PopupWindow mywindow);
	
	/**
	 * A null FromView requires the context to be an Activity, since it is cast to reach the decor
	 * view.
	 */
	public CustomDialog(Context context,View FromView,int Layout,int DIALOG_FEATURE,boolean ENABLE_TOUCH_SCREEN_EVENT)
	{
		Feature=DIALOG_FEATURE;
		this.ENABLE_TOUCH_SCREEN_EVENT=ENABLE_TOUCH_SCREEN_EVENT;
		mcontext=context;
		if(FromView!=null)
		{
			FromEventView = FromView;
		}else
		{
			// without an anchor the popup is shown over the activity's own window
			FromEventView = ((Activity)context).getWindow().getDecorView();
		}
		if(DIALOG_FEATURE==DIALOG_MODAL)
		{
			// The modal layout is wrapped in a transparent, full-size RelativeLayout whose gravity
			// centres it on screen.
			RelativeLayout dialogLayout=new RelativeLayout(context);
			LayoutParams lp=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);  
			lp.addRule(RelativeLayout.CENTER_VERTICAL);  
			dialogLayout.setGravity(Gravity.CENTER);  
			dialogLayout.setBackgroundColor(Color.parseColor("#00000000"));
			dialogLayout.setLayoutParams(lp);
			// Passing the wrapper as parent without attaching lets the layout's own size
			// attributes apply before addView.
			View outfromview=LayoutInflater.from(context).inflate(Layout, dialogLayout, false);
			dialogLayout.addView(outfromview);
			contentview=dialogLayout;
		}else
		{
			// With no parent, the layout root's layout_ attributes are not applied.
			contentview=LayoutInflater.from(context).inflate(Layout, null, false);
		}
		window=new PopupWindow(contentview,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);
		window.setAnimationStyle(R.style.anim_fadein_fadeout);  
		// Resizes the popup when the soft keyboard opens, instead of letting the keyboard cover
		// it.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		if(ENABLE_TOUCH_SCREEN_EVENT)
		{
			// any touch on the content dismisses the dialog
			contentview.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View v,MotionEvent event)
				{
					// Clearing window makes later touches, finish() and show() do nothing. Returning
					// false leaves the touch unconsumed, so the view still handles it.
					if(window != null && window.isShowing() )
					{
						window.dismiss();
						window=null;
					}
					return false;
				}
			});
		}	
		Initialize(context,contentview,window);
	}

	/**
	 * Safe to call repeatedly; once the window has been dismissed and cleared, further calls do
	 * nothing.
	 */
	public void finish()
	{
		if(window != null && window.isShowing() )
		{
			System.out.println("$$$$$$$$$$$$$$$$$$$$$  Dialog Loading is exit $$$$$$$$$$$$$$$");
			window.dismiss();
			window=null;
		}
	}
	
	public void show()
	{
		if(window==null)
		{
			return;
		}
		if(Feature==DIALOG_NORMAL)
		{
			// The anchor only gives the window to show over; its screen position is only logged.
			// The popup is placed at the right edge, vertically centered.
			int[] location = new int[2];   
			FromEventView.getLocationOnScreen(location);
			
			window.showAtLocation(FromEventView,Gravity.RIGHT|Gravity.CENTER_VERTICAL,0, 0);
			System.out.println("##### X="+location[0]+",Y="+location[1]);	
		}else if(Feature==DIALOG_MODAL)
		{
			window.showAtLocation(FromEventView,Gravity.CENTER|Gravity.CENTER_VERTICAL,0, 0);
		}
	}
	
}
