/*
 * Feeds a list view of ChatGroupFriendOrMember entries for picking members; each row shows a name,
 * an avatar image and a checkbox. getView reuses rows through a holder kept in the view's tag. It
 * builds an image path from the entry's image name and sets the checkbox from the entry's checked
 * flag. It then hands the row to the abstract initial method, where subclasses add their own
 * behaviour. The selection count is only stored and returned here, so callers must keep it in step
 * with the checked entries.
 */
package activity.talk.base;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cemung.anmaster.R;

import java.util.ArrayList;

public abstract class ChatGroupaddMemberAdapter extends BaseAdapter {

    private DisplayMetrics dm;
    private Context mContext;
    private ArrayList<ChatGroupFriendOrMember> chatgronpfriendormember;
    private int SelectCount;

    /**
     * The context must be an Activity, because it is cast to one to read the default display's
     * metrics into dm. The list is held by reference, so changes the caller makes to it show up in
     * later getCount and getView calls.
     */
    public ChatGroupaddMemberAdapter(Context context,ArrayList<ChatGroupFriendOrMember> arrayls) {
        mContext=context;
        chatgronpfriendormember = arrayls;
        dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
    }
    public  int getSelectCount(){
        return SelectCount;
    }
    public  void setSelectCount(int selectCount){
        this.SelectCount=selectCount;
    }
    @Override
    public int getCount() {
        return chatgronpfriendormember.size();
    }

    @Override
    public Object getItem(int position) {
        return chatgronpfriendormember.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids can't be used to tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
 
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.chatgroup_addmember_item, parent,false);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.touxiang);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.checkbox=(CheckBox)convertView.findViewById(R.id.checkBox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The path stays empty when the image name is null, empty or the literal text "null".
        // Otherwise the name is appended to a fixed base path, and the image loader receives
        // either value.
        String imagepath = "";
        if ((chatgronpfriendormember.get(position).getImage() != null)    &&
                (!chatgronpfriendormember.get(position).getImage().equals("")) &&
                (!chatgronpfriendormember.get(position).getImage().equals("null"))) {
            imagepath = "http://icons.example/" + chatgronpfriendormember.get(position).getImage();
        }
        viewHolder.name.setText(chatgronpfriendormember.get(position).getName());
        ImageLoading imageload = new ImageLoading(mContext);
        imageload.ishaveimage(viewHolder.image,imagepath,200,200,1,1);
        // Both branches set the checkbox because a recycled row still carries the checked state of
        // the entry it showed before.
        if(chatgronpfriendormember.get(position).isIscheckboxtrue()){
            viewHolder.checkbox.setChecked(true);
        }
        else  {
            viewHolder.checkbox.setChecked(false);
           
        }
        // Called last, so the subclass sees a row whose name, image and checkbox are already
        // filled in.
        initial(convertView,position);

 
        return convertView;
    }
    protected abstract void initial(View convertview ,int position);


    private class ViewHolder {
        public ImageView image;
        public TextView name;
        public CheckBox checkbox;
    }
}
