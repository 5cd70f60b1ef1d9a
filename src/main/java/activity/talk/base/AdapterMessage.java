/*
 * Binds a shared list of chat messages to rows of one inflated layout, where every row carries
 * both a received (left) and a sent (right) variant of each message kind: text, picture or GIF,
 * video, voice, emoticon and an order card. For each row, getView compares the message sender with
 * the local user's uid to pick a side, hides every view but the ones that side and kind need, then
 * fills them from the message content. Portraits, pictures and covers are fetched through
 * ImageLoading. Once a row is bound, the abstract initial hook runs so a subclass can finish it.
 * The add and remove helpers change the caller's list in place and refresh the list view.
 */
package activity.talk.base;

import myview.GIFView;
import myview.LeftTextBgCanvas;
import myview.RightTextBgCanvas;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cemung.anmaster.R;

import datetime.DateTime;
import datetime.DateUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import urltool.MengQConfig;

/**
 * Subclasses supply initial(), which getView calls after binding each row, with the row's
 * position, view, parent and the single layout id used for every row.
 */
public abstract class AdapterMessage extends BaseAdapter {
    final int VIEW_TYPE = 3;
    /**
     * Stored by reference, not copied, so add and remove change the caller's list and changes the
     * caller makes show up after the next notifyDataSetChanged.
     */
    private ArrayList<ChatMessage> lists;//必须要传过来的这个bean的ArrayList
    /**
     * Only the array's length is read, as the view type count; the content of each row always
     * comes from the one message layout.
     */
    private int[] Layouts;//布局对象
    /**
     * Looked up with the key "USER" followed by a sender id to find that sender's portrait file
     * name in private chats.
     */
    private HashMap<String, UsersChatLists> MapUsersChatLists;
    private Context context;
    LayoutInflater inflater;
    /**
     * Shared loader for portraits, still pictures and video covers; GIFs are loaded through a
     * fresh ImageLoading per bind instead.
     */
    private imageloading.ImageLoading ImgLoader;
    private InputStream crt_in;
    private LocalUsersLoginInfo MyUserInfo = null;
    /**
     * Computed once when the adapter is built, so messages are compared against the start of that
     * day for as long as the adapter lives.
     */
    private Date TODAY = DateUtil.str2Date(DateUtil.getDataTimeDayBegin());//获取今天零点的时间
    private AdapterMessage AdapterSelf = null;
    private Boolean _isLoadingGroup = false;
    private Boolean _isLoadingMember = false;
    private ArrayList<String> NewGpMembers=new ArrayList<String>();
    LinearLayout linearLayout = null;

    /**
     * The context, list, map and local user info must be non-null: getView dereferences the list,
     * the map and MyUserInfo on every private-chat row.
     */
    public AdapterMessage(Context context, ArrayList<ChatMessage> lists, HashMap<String, UsersChatLists> MapUsersChatLists, int[] layouts, LocalUsersLoginInfo lcMyUserInfo) {
        this.AdapterSelf = this;
        this.lists = lists;
        this.MapUsersChatLists = MapUsersChatLists;
        this.Layouts = layouts;
        this.context = context;
        this.MyUserInfo = lcMyUserInfo;
        // Anonymous subclass with an empty body; it behaves like a plain ImageLoading bound to
        // this context.
        ImgLoader = new imageloading.ImageLoading(context) {
        };
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * 添加一个元素
     */
    public void add(ChatMessage data) {
        lists.add(data);
        notifyDataSetChanged();
    }

    /**
     * Shifts every later message down by one, so positions and the position-based item ids of
     * those rows change.
     */
    public void remove(int position) {
        lists.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Precondition: the list is not empty, otherwise getCount is 0 and remove(-1) throws
     * IndexOutOfBoundsException.
     */
    public void removeLast() {
        remove(this.getCount() - 1);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so a ListView can be given this adapter before any messages
        // exist.
        return lists != null && lists.size() > 0 ? lists.size() : 0;
    }

    @Override
    public ChatMessage getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across insertions or removals.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The layouts array must hold at least one entry, since a ListView refuses an adapter
        // whose view type count is below one.
        return Layouts.length;
    }

    /**
     * Builds or reuses a row for one message. The sender test (sender equals MyUserInfo uid)
     * decides received versus sent; the message type selects a case; each case sets visibility on
     * the shared holder views, picks the timestamp, portrait and content views for the chosen
     * side, loads the portrait and fills the content. Every path ends by calling initial before
     * returning the row.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MengQViewHolder holder = null;
        // 1 marks a private chat; only then are the portrait URL and the timestamps filled in, so
        // other chat types keep the default portrait.
        final int chatType = lists.get(position).getUtype();
        // A new row is inflated with attachToRoot false so the ListView, not the inflater, adds it
        // to the parent; the holder caches every lookup so findViewById runs once per row view.
        if (convertView == null) {
            holder = new MengQViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.messagelayout, parent, false);
            holder.imagesendMengQPictureIV = (ImageView) convertView.findViewById(R.id.imagesendMengQPictureIV);
            holder.imagerecvMengQPictureIV = (ImageView) convertView.findViewById(R.id.imagerecvMengQPictureIV);
            holder.videosendMengQPictureIV = (ImageView) convertView.findViewById(R.id.videosendMengQPictureIV);
            holder.videorecvMengQPictureIV = (ImageView) convertView.findViewById(R.id.videorecvMengQPictureIV);
            holder.imagesendPortrait = (ImageView) convertView.findViewById(R.id.imagesendPortrait);
            holder.imagerecvPortrait = (ImageView) convertView.findViewById(R.id.imagerecvPortrait);
            holder.audiosendisreadPoint = (ImageView) convertView.findViewById(R.id.audiosendisreadPoint);
            holder.audiorecvisreadPoint = (ImageView) convertView.findViewById(R.id.audiorecvisreadPoint);
            holder.expsendMengQPictureIV = (GIFView) convertView.findViewById(R.id.expsendMengQPictureIV);
            holder.exprecvMengQPictureIV = (GIFView) convertView.findViewById(R.id.exprecvMengQPictureIV);

            holder.imagesendmessagedatetime = (TextView) convertView.findViewById(R.id.imagesendmessagedatetime);
            holder.imagerecvmessagedatetime = (TextView) convertView.findViewById(R.id.imagerecvmessagedatetime);
            holder.textsendMessageTv = (TextView) convertView.findViewById(R.id.textsendMessageTv);
            holder.textrecvMessageTv = (TextView) convertView.findViewById(R.id.textrecvMessageTv);
            holder.audiosendvoicetime = (TextView) convertView.findViewById(R.id.audiosendvoicetime);
            holder.audiorecvvoicetime = (TextView) convertView.findViewById(R.id.audiorecvvoicetime);
            holder.videosendvsize_seconds = (TextView) convertView.findViewById(R.id.videosendvsize_seconds);
            holder.videorecvvsize_seconds = (TextView) convertView.findViewById(R.id.videorecvvsize_seconds);
            holder.messageproduct = (LinearLayout) convertView.findViewById(R.id.messageproduct);
            holder.messagesend = (LinearLayout) convertView.findViewById(R.id.messagesend);
            holder.messagerecv = (LinearLayout) convertView.findViewById(R.id.messagerecv);
            holder.audiosendplayvoice = (LinearLayout) convertView.findViewById(R.id.audiosendplayvoice);
            holder.audiorecvplayvoice = (LinearLayout) convertView.findViewById(R.id.audiorecvplayvoice);
            holder.audiosendplayVoice = (LinearLayout) convertView.findViewById(R.id.audiosendplayVoice);
            holder.audiorecvplayVoice = (LinearLayout) convertView.findViewById(R.id.audiorecvplayVoice);
            holder.videosend = (RelativeLayout) convertView.findViewById(R.id.videosend);
            holder.videorecv = (RelativeLayout) convertView.findViewById(R.id.videorecv);
            holder.goodimg = (ImageView) convertView.findViewById(R.id.goodimg);
            holder.pdescpt = (TextView) convertView.findViewById(R.id.pdescpt);
            holder.pprice = (TextView) convertView.findViewById(R.id.pprice);
            holder.pname = (TextView) convertView.findViewById(R.id.pname);

            // The holder is stored as the tag; the reuse branch reads it back and depends on every
            // row view having been built here.
            convertView.setTag(holder);
        } else {
            // Recycled rows are reset to the stub image and default portrait so the previous
            // message's bitmap is not shown while the new load runs; requestLayout lets each image
            // view be measured again for its new content.
            holder = (MengQViewHolder) convertView.getTag();
            holder.imagesendMengQPictureIV.setImageResource(R.mipmap.mengq_image_stub_right);
            holder.imagerecvMengQPictureIV.setImageResource(R.mipmap.mengq_image_stub_right);
            holder.videosendMengQPictureIV.setImageResource(R.mipmap.mengq_image_stub_right);
            holder.videorecvMengQPictureIV.setImageResource(R.mipmap.mengq_image_stub_right);
            holder.expsendMengQPictureIV.setImageResource(R.mipmap.mengq_image_stub_right);
            holder.exprecvMengQPictureIV.setImageResource(R.mipmap.mengq_image_stub_right);
            holder.imagesendPortrait.setImageResource(R.mipmap.user_potrait);
            holder.imagerecvPortrait.setImageResource(R.mipmap.user_potrait);
            holder.goodimg.setImageResource(R.mipmap.mengq_image_stub_right);
            holder.imagesendMengQPictureIV.requestLayout();
            holder.imagerecvMengQPictureIV.requestLayout();
            holder.videosendMengQPictureIV.requestLayout();
            holder.videorecvMengQPictureIV.requestLayout();
            holder.expsendMengQPictureIV.requestLayout();
            holder.exprecvMengQPictureIV.requestLayout();
        }
        //get server crt_in
        crt_in = MengQConfig.getCerIn(null);
        // Default portrait, kept whenever the chat is not private or the other user has no
        // portrait on file.
        String UserPotraitURL = "http://icons.example/user_potrait.png";
        if (chatType == 1) {//私聊时设置头像地址
            // For a received message the map must contain "USER" plus the sender id; a portrait
            // stored as an empty string or the text "null" falls back to the default.
            if (!lists.get(position).getSender().equals(MyUserInfo.getUid())) {//对方头像显示
                if (!MapUsersChatLists.get("USER" + lists.get(position).getSender()).getPotrait().equals("") && !MapUsersChatLists.get("USER" + lists.get(position).getSender()).getPotrait().equals("null")) {
                    UserPotraitURL = "http://icons.example/" + MapUsersChatLists.get("USER" + lists.get(position).getSender()).getPotrait();
                    System.out.println("头像地址=【【" + UserPotraitURL + "】】");
                }
            } else {//自己发送的消息,单独显示出自己的头像
                // A sent message always takes the local user's portrait name, with no empty check.
                UserPotraitURL = "http://icons.example/" + MyUserInfo.getPotrait();
                System.out.println("头像地址=【【" + UserPotraitURL + "】】");
            }
        }

        // Each case hides all thirteen switchable views except the ones it shows, because a
        // recycled row may still show views from a different message kind.
        switch (lists.get(position).getMsgType()) {

            case MengQConfig.MESSAGE_TEXT://文字消息类型
                {
                TextView dtime;
                TextView TxtMessage;
                // Received text sits in the left bubble with a LeftTextBgCanvas background, sent
                // text in the right bubble with a RightTextBgCanvas; a new background drawable is
                // made on every bind.
                if (!lists.get(position).getSender().equals(MyUserInfo.getUid())) {//对方Text发送显示
                    holder.messagerecv.setVisibility(View.VISIBLE);
                    holder.messagesend.setVisibility(View.GONE);
                    holder.textrecvMessageTv.setVisibility(View.VISIBLE);
                    holder.textsendMessageTv.setVisibility(View.GONE);
                    holder.imagerecvMengQPictureIV.setVisibility(View.GONE);
                    holder.imagesendMengQPictureIV.setVisibility(View.GONE);
                    holder.videorecv.setVisibility(View.GONE);
                    holder.videosend.setVisibility(View.GONE);
                    holder.audiorecvplayVoice.setVisibility(View.GONE);
                    holder.audiosendplayVoice.setVisibility(View.GONE);
                    holder.exprecvMengQPictureIV.setVisibility(View.GONE);
                    holder.messageproduct.setVisibility(View.GONE);
                    holder.expsendMengQPictureIV.setVisibility(View.GONE);
                    dtime = holder.imagerecvmessagedatetime;
                    ImageView potrait = holder.imagerecvPortrait;
                    TxtMessage = holder.textrecvMessageTv;
                    TxtMessage.setBackground(new LeftTextBgCanvas());
                    ImgLoader.ishaveimage(potrait, UserPotraitURL, 0, 0, 1, 1);
                } else {//自己发送的
                    holder.messagerecv.setVisibility(View.GONE);
                    holder.messagesend.setVisibility(View.VISIBLE);
                    holder.textrecvMessageTv.setVisibility(View.GONE);
                    holder.textsendMessageTv.setVisibility(View.VISIBLE);
                    holder.imagerecvMengQPictureIV.setVisibility(View.GONE);
                    holder.imagesendMengQPictureIV.setVisibility(View.GONE);
                    holder.videorecv.setVisibility(View.GONE);
                    holder.videosend.setVisibility(View.GONE);
                    holder.audiorecvplayVoice.setVisibility(View.GONE);
                    holder.audiosendplayVoice.setVisibility(View.GONE);
                    holder.exprecvMengQPictureIV.setVisibility(View.GONE);
                    holder.expsendMengQPictureIV.setVisibility(View.GONE);
                    holder.messageproduct.setVisibility(View.GONE);
                    dtime = holder.imagesendmessagedatetime;
                    ImageView potrait = holder.imagesendPortrait;
                    TxtMessage = holder.textsendMessageTv;
                    TxtMessage.setBackground(new RightTextBgCanvas());
                    ImgLoader.ishaveimage(potrait, UserPotraitURL, 0, 0, 1, 1);
                }
                // Example: a message stamped yesterday at 18:30 is before TODAY and gets the date
                // style from FormateDate2ChinaStyle; one stamped today at 09:15 shows only its
                // time through date2JustTimeStr.
                if (chatType == 1) {
                    if (DateUtil.str2Date(lists.get(position).getDatetime()).before(TODAY)) {//早于今天则显示日期
                        dtime.setText(DateTime.FormateDate2ChinaStyle(lists.get(position).getDatetime(), false));
                    } else {
                        dtime.setText(DateUtil.date2JustTimeStr(DateUtil.str2Date(lists.get(position).getDatetime())));
                    }
                }
                // Content is shown as-is; only text messages use getContent directly without
                // splitting it.
                TxtMessage.setText(lists.get(position).getContent());
                break;
                }
            case MengQConfig.MESSAGE_PICTURE://图片+表情(GIF)类型
                {
                GIFView gifView;
                TextView dtime;
                ImageView PicImageview;
                if (!lists.get(position).getSender().equals(MyUserInfo.getUid()))//对方图片发送显示
                {
                    holder.messagerecv.setVisibility(View.VISIBLE);
                    holder.messagesend.setVisibility(View.GONE);
                    holder.textrecvMessageTv.setVisibility(View.GONE);
                    holder.textsendMessageTv.setVisibility(View.GONE);
                    holder.imagerecvMengQPictureIV.setVisibility(View.VISIBLE);
                    holder.imagesendMengQPictureIV.setVisibility(View.GONE);
                    holder.videorecv.setVisibility(View.GONE);
                    holder.videosend.setVisibility(View.GONE);
                    holder.audiorecvplayVoice.setVisibility(View.GONE);
                    holder.audiosendplayVoice.setVisibility(View.GONE);
                    holder.exprecvMengQPictureIV.setVisibility(View.GONE);
                    holder.expsendMengQPictureIV.setVisibility(View.GONE);
                    holder.messageproduct.setVisibility(View.GONE);
                    // A name ending in .gif swaps the still image view for the GIF view on the
                    // same side, so exactly one of the two is visible.
                    if (isGifName(lists.get(position).getContent())) {
                        holder.imagerecvMengQPictureIV.setVisibility(View.GONE);
                        holder.exprecvMengQPictureIV.setVisibility(View.VISIBLE);
                    }
                    gifView = holder.exprecvMengQPictureIV;
                    dtime = holder.imagerecvmessagedatetime;
                    ImageView potrait = holder.imagerecvPortrait;
                    PicImageview = holder.imagerecvMengQPictureIV;
                    ImgLoader.ishaveimage(potrait, UserPotraitURL, 0, 0, 1, 1);
                } else {//自己图片发送显示
                    holder.messagerecv.setVisibility(View.GONE);
                    holder.messagesend.setVisibility(View.VISIBLE);
                    holder.messageproduct.setVisibility(View.GONE);
                    holder.textrecvMessageTv.setVisibility(View.GONE);
                    holder.textsendMessageTv.setVisibility(View.GONE);
                    holder.imagerecvMengQPictureIV.setVisibility(View.GONE);
                    holder.imagesendMengQPictureIV.setVisibility(View.VISIBLE);
                    holder.videorecv.setVisibility(View.GONE);
                    holder.videosend.setVisibility(View.GONE);
                    holder.audiorecvplayVoice.setVisibility(View.GONE);
                    holder.audiosendplayVoice.setVisibility(View.GONE);
                    holder.exprecvMengQPictureIV.setVisibility(View.GONE);
                    holder.expsendMengQPictureIV.setVisibility(View.GONE);
                    if (isGifName(lists.get(position).getContent())) {
                        holder.imagesendMengQPictureIV.setVisibility(View.GONE);
                        holder.expsendMengQPictureIV.setVisibility(View.VISIBLE);
                    }
                    gifView = holder.expsendMengQPictureIV;
                    dtime = holder.imagesendmessagedatetime;
                    ImageView potrait = holder.imagesendPortrait;
                    PicImageview = holder.imagesendMengQPictureIV;
                    ImgLoader.ishaveimage(potrait, UserPotraitURL, 0, 0, 1, 1);
                }
                if (chatType == 1) {
                    if (DateUtil.str2Date(lists.get(position).getDatetime()).before(TODAY)) {//早于今天则显示日期
                        dtime.setText(DateTime.FormateDate2ChinaStyle(lists.get(position).getDatetime(), false));
                    } else {
                        dtime.setText(DateUtil.date2JustTimeStr(DateUtil.str2Date(lists.get(position).getDatetime())));
                    }
                }

                gifView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);//使用软件渲染
                // Empty content loads the error icon into the still image view; otherwise the
                // content is a file name appended to the image host, routed to the GIF loader or
                // the still loader by its extension.
                if (!lists.get(position).getContent().equals("")) {
                    if (isGifName(lists.get(position).getContent())) //判断是否为GIF格式图片
                    {
                        new imageloading.ImageLoading(context).ishavegif(gifView, "http://images.example/" + lists.get(position).getContent());
                    } else {
                        ImgLoader.ishaveimage(PicImageview, "http://images.example/" + lists.get(position).getContent(), 420, 0, 2, 0);
                    }
                } else {
                    ImgLoader.ishaveimage(PicImageview, "http://icons.example/icon_error.png", 420, 0, 2, 0);
                }
                break;
                }
            case MengQConfig.MESSAGE_VIDEO://视频类型
                {
                String UrlFiles = lists.get(position).getContent();
                // Example: "c.jpg;v.mp4;2048;15" gives a cover under the video host ending in
                // c.jpg and a size label of 2048KB; missing fields become empty strings through
                // partAt, so a short string still binds without an exception.
                String[] filearr = UrlFiles.split(";");//编码格式 封面文件;视频文件;大小(KB);时长
                String coverName = "http://video.example/" + partAt(filearr, 0);
                String videoUrl = "http://video.example/" + partAt(filearr, 1);
                String vsize = partAt(filearr, 2);
                String duration = partAt(filearr, 3);
                TextView dtime;
                ImageView PicImageview;
                TextView vsize_seconds;
                if (!lists.get(position).getSender().equals(MyUserInfo.getUid()))//对方视频发送显示
                {
                    holder.messagerecv.setVisibility(View.VISIBLE);
                    holder.messagesend.setVisibility(View.GONE);
                    holder.textrecvMessageTv.setVisibility(View.GONE);
                    holder.textsendMessageTv.setVisibility(View.GONE);
                    holder.imagerecvMengQPictureIV.setVisibility(View.GONE);
                    holder.imagesendMengQPictureIV.setVisibility(View.GONE);
                    holder.videorecv.setVisibility(View.VISIBLE);
                    holder.videosend.setVisibility(View.GONE);
                    holder.audiorecvplayVoice.setVisibility(View.GONE);
                    holder.audiosendplayVoice.setVisibility(View.GONE);
                    holder.messageproduct.setVisibility(View.GONE);
                    holder.exprecvMengQPictureIV.setVisibility(View.GONE);
                    holder.expsendMengQPictureIV.setVisibility(View.GONE);
                    dtime = holder.imagerecvmessagedatetime;
                    ImageView potrait = holder.imagerecvPortrait;
                    PicImageview = holder.videorecvMengQPictureIV;
                    vsize_seconds = holder.videorecvvsize_seconds;
                    ImgLoader.ishaveimage(potrait, UserPotraitURL, 0, 0, 1, 1);
                } else {//自己发送的
                    holder.messagerecv.setVisibility(View.GONE);
                    holder.messagesend.setVisibility(View.VISIBLE);
                    holder.textrecvMessageTv.setVisibility(View.GONE);
                    holder.textsendMessageTv.setVisibility(View.GONE);
                    holder.imagerecvMengQPictureIV.setVisibility(View.GONE);
                    holder.imagesendMengQPictureIV.setVisibility(View.GONE);
                    holder.videorecv.setVisibility(View.GONE);
                    holder.videosend.setVisibility(View.VISIBLE);
                    holder.audiorecvplayVoice.setVisibility(View.GONE);
                    holder.audiosendplayVoice.setVisibility(View.GONE);
                    holder.messageproduct.setVisibility(View.GONE);
                    holder.exprecvMengQPictureIV.setVisibility(View.GONE);
                    holder.expsendMengQPictureIV.setVisibility(View.GONE);
                    dtime = holder.imagesendmessagedatetime;
                    ImageView potrait = holder.imagesendPortrait;
                    PicImageview = holder.videosendMengQPictureIV;
                    vsize_seconds = holder.videosendvsize_seconds;
                    ImgLoader.ishaveimage(potrait, UserPotraitURL, 0, 0, 1, 1);
                }
                if (chatType == 1) {
                    if (DateUtil.str2Date(lists.get(position).getDatetime()).before(TODAY)) {//早于今天则显示日期
                        dtime.setText(DateTime.FormateDate2ChinaStyle(lists.get(position).getDatetime(), false));
                    } else {
                        dtime.setText(DateUtil.date2JustTimeStr(DateUtil.str2Date(lists.get(position).getDatetime())));
                    }
                }
                // Only the size field reaches the screen here; the cover is loaded into the
                // picture view of the chosen side.
                vsize_seconds.setText("大小：" + vsize + "KB");
                ImgLoader.ishaveimage(PicImageview, coverName, 420, 0, 2, 2);
                break;
                }
            case MengQConfig.MESSAGE_RECORD://语音消息类型
                {
                TextView dtime;
                TextView voicetime;
                LinearLayout vlayout;
                ImageView isreadPoint;
                if (!lists.get(position).getSender().equals(MyUserInfo.getUid()))//对方语音发送显示
                {
                    holder.messagerecv.setVisibility(View.VISIBLE);
                    holder.messagesend.setVisibility(View.GONE);
                    holder.textrecvMessageTv.setVisibility(View.GONE);
                    holder.textsendMessageTv.setVisibility(View.GONE);
                    holder.imagerecvMengQPictureIV.setVisibility(View.GONE);
                    holder.imagesendMengQPictureIV.setVisibility(View.GONE);
                    holder.videorecv.setVisibility(View.GONE);
                    holder.videosend.setVisibility(View.GONE);
                    holder.audiorecvplayVoice.setVisibility(View.VISIBLE);
                    holder.audiosendplayVoice.setVisibility(View.GONE);
                    holder.exprecvMengQPictureIV.setVisibility(View.GONE);
                    holder.expsendMengQPictureIV.setVisibility(View.GONE);
                    holder.messageproduct.setVisibility(View.GONE);
                    dtime = holder.imagerecvmessagedatetime;
                    ImageView potrait = holder.imagerecvPortrait;
                    voicetime = holder.audiorecvvoicetime;
                    vlayout = holder.audiorecvplayvoice;
                    isreadPoint = holder.audiorecvisreadPoint;
                    ImgLoader.ishaveimage(potrait, UserPotraitURL, 0, 0, 1, 1);
                } else {//自己发送的
                    holder.messagerecv.setVisibility(View.GONE);
                    holder.messagesend.setVisibility(View.VISIBLE);
                    holder.textrecvMessageTv.setVisibility(View.GONE);
                    holder.textsendMessageTv.setVisibility(View.GONE);
                    holder.imagerecvMengQPictureIV.setVisibility(View.GONE);
                    holder.imagesendMengQPictureIV.setVisibility(View.GONE);
                    holder.videorecv.setVisibility(View.GONE);
                    holder.videosend.setVisibility(View.GONE);
                    holder.audiorecvplayVoice.setVisibility(View.GONE);
                    holder.audiosendplayVoice.setVisibility(View.VISIBLE);
                    holder.exprecvMengQPictureIV.setVisibility(View.GONE);
                    holder.expsendMengQPictureIV.setVisibility(View.GONE);
                    holder.messageproduct.setVisibility(View.GONE);
                    dtime = holder.imagesendmessagedatetime;
                    ImageView potrait = holder.imagesendPortrait;
                    isreadPoint = holder.audiosendisreadPoint;
                    voicetime = holder.audiosendvoicetime;
                    vlayout = holder.audiosendplayvoice;
                    ImgLoader.ishaveimage(potrait, UserPotraitURL, 0, 0, 1, 1);
                }
                if (chatType == 1) {
                    if (DateUtil.str2Date(lists.get(position).getDatetime()).before(TODAY)) {//早于今天则显示日期
                        dtime.setText(DateTime.FormateDate2ChinaStyle(lists.get(position).getDatetime(), false));
                    } else {
                        dtime.setText(DateUtil.date2JustTimeStr(DateUtil.str2Date(lists.get(position).getDatetime())));
                    }
                }
                // Example: "v.amr;5" yields seconds "5"; a received row shows 5'' and a sent row
                // shows ''5, with the marks on the opposite side.
                String AUrlFiles = lists.get(position).getContent();
                String[] Afilearr = AUrlFiles.split(";");//编码格式 amr.File;语音秒数(s)
                String fileUrl = partAt(Afilearr, 0);
                String Aseconds = partAt(Afilearr, 1);
                if (!lists.get(position).getSender().equals(MyUserInfo.getUid())) {
                    voicetime.setText(Aseconds + "''");
                } else {
                    voicetime.setText("''" + Aseconds);
                }
                // Width in pixels from the seconds: 0 to 2 seconds give 80 each (1 gives 80, 2
                // gives 160), 3 to 9 give 50 each (5 gives 250, 9 gives 450), 10 or more give 400.
                // Unreadable or negative seconds parse to 0, giving width 0.
                int twidth = parseCount(Aseconds);
                if (twidth <= 2) {
                    twidth = 80 * twidth;
                } else if (twidth < 10) {
                    twidth = 50 * twidth;
                } else if (twidth >= 10) {
                    twidth = 400;
                }
                //按语音秒数设置宽度
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(twidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                //更新控件的布局
                vlayout.setLayoutParams(layoutParams);

                // An isRead value of exactly 1 shows the dot on the chosen side; any other value
                // hides it, which also clears a dot left by a recycled row.
                if (lists.get(position).getIsRead() == 1) {
                    isreadPoint.setVisibility(View.VISIBLE);
                } else {
                    isreadPoint.setVisibility(View.GONE);
                }
                break;
                }
            case MengQConfig.MESSAGE_LOCALFACES://表情(GIF)
                {
                TextView dtime;
                GIFView gifView;
                if (!lists.get(position).getSender().equals(MyUserInfo.getUid())) //对方表情发送显示
                {
                    holder.messagerecv.setVisibility(View.VISIBLE);
                    holder.messagesend.setVisibility(View.GONE);
                    holder.textrecvMessageTv.setVisibility(View.GONE);
                    holder.textsendMessageTv.setVisibility(View.GONE);
                    holder.imagerecvMengQPictureIV.setVisibility(View.GONE);
                    holder.imagesendMengQPictureIV.setVisibility(View.GONE);
                    holder.videorecv.setVisibility(View.GONE);
                    holder.videosend.setVisibility(View.GONE);
                    holder.audiorecvplayVoice.setVisibility(View.GONE);
                    holder.audiosendplayVoice.setVisibility(View.GONE);
                    holder.messageproduct.setVisibility(View.GONE);
                    holder.exprecvMengQPictureIV.setVisibility(View.VISIBLE);
                    holder.expsendMengQPictureIV.setVisibility(View.GONE);
                    dtime = holder.imagerecvmessagedatetime;
                    ImageView potrait = holder.imagerecvPortrait;
                    gifView = holder.exprecvMengQPictureIV;
                    ImgLoader.ishaveimage(potrait, UserPotraitURL, 0, 0, 1, 1);
                } else {
                    holder.messagerecv.setVisibility(View.GONE);
                    holder.messagesend.setVisibility(View.VISIBLE);
                    holder.textrecvMessageTv.setVisibility(View.GONE);
                    holder.textsendMessageTv.setVisibility(View.GONE);
                    holder.imagerecvMengQPictureIV.setVisibility(View.GONE);
                    holder.imagesendMengQPictureIV.setVisibility(View.GONE);
                    holder.videorecv.setVisibility(View.GONE);
                    holder.videosend.setVisibility(View.GONE);
                    holder.audiorecvplayVoice.setVisibility(View.GONE);
                    holder.audiosendplayVoice.setVisibility(View.GONE);
                    holder.messageproduct.setVisibility(View.GONE);
                    holder.exprecvMengQPictureIV.setVisibility(View.GONE);
                    holder.expsendMengQPictureIV.setVisibility(View.VISIBLE);
                    dtime = holder.imagesendmessagedatetime;
                    ImageView potrait = holder.imagesendPortrait;
                    gifView = holder.expsendMengQPictureIV;//自己表情发送显示
                    ImgLoader.ishaveimage(potrait, UserPotraitURL, 0, 0, 1, 1);
                }
                if (chatType == 1) {
                    if (DateUtil.str2Date(lists.get(position).getDatetime()).before(TODAY)) {//早于今天则显示日期
                        dtime.setText(DateTime.FormateDate2ChinaStyle(lists.get(position).getDatetime(), false));
                    } else {
                        dtime.setText(DateUtil.date2JustTimeStr(DateUtil.str2Date(lists.get(position).getDatetime())));
                    }
                }

                if (MapUsersChatLists.get("USER" + lists.get(position).getSender()) != null) {
                }

                gifView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);//使用软件渲染
                String url;
                //表情消息格式 前缀:表情类型:地址
                String[] ExpMsg = lists.get(position).getContent().split(":");
                if (ExpMsg.length == 3) {
                    // Types 1 and 2 load the same way, passing the third part as the full address
                    // to a fresh GIF loader; any other type skips loading.
                    switch (parseCount(ExpMsg[1])) {
                        // Each branch calls initial and returns the row itself, the same outcome
                        // as leaving the switch and reaching the shared ending.
                        case 1:
                            url = ExpMsg[2];
                            new imageloading.ImageLoading(context).ishavegif(gifView, url);
                            initial(position, convertView, parent, R.layout.messagelayout);
                            return convertView;
                        case 2:
                            url = ExpMsg[2];
                            new imageloading.ImageLoading(context).ishavegif(gifView, url);
                            initial(position, convertView, parent, R.layout.messagelayout);
                            return convertView;
                        default:
                            initial(position, convertView, parent, R.layout.messagelayout);
                            return convertView;
                    }
                } else {
                    System.out.println("########## AdapterMessage=无效的表情消息格式 #############");
                }
                break;
                }
            // Order cards hide both chat bubbles and show only the product card, so no portrait or
            // timestamp is set for this kind.
            case MengQConfig.MESSAGE_PRODUCT_ORDER://推送结算单生成消息类型
                {
                    holder.messagerecv.setVisibility(View.GONE);
                    holder.messagesend.setVisibility(View.GONE);
                    holder.textrecvMessageTv.setVisibility(View.GONE);
                    holder.textsendMessageTv.setVisibility(View.GONE);
                    holder.imagerecvMengQPictureIV.setVisibility(View.GONE);
                    holder.imagesendMengQPictureIV.setVisibility(View.GONE);
                    holder.videorecv.setVisibility(View.GONE);
                    holder.videosend.setVisibility(View.GONE);
                    holder.audiorecvplayVoice.setVisibility(View.GONE);
                    holder.audiosendplayVoice.setVisibility(View.GONE);
                    holder.messageproduct.setVisibility(View.VISIBLE);
                    holder.exprecvMengQPictureIV.setVisibility(View.GONE);
                    holder.expsendMengQPictureIV.setVisibility(View.GONE);
                    TextView imagerecvmessagedatetime = holder.imagerecvmessagedatetime;
                    ImageView imagerecvPortrait = holder.imagerecvPortrait;
                    GIFView exprecvMengQPictureIV = holder.exprecvMengQPictureIV;
                    String orderinfo = lists.get(position).getContent();
                    // Example: "N1:2:desc:30:name:g.png" fills the description "desc", the price
                    // label with 30, the name "name", and loads g.png from the goods host.
                    String arrorderinfo[] = orderinfo.split(":");
                    String orderNo = partAt(arrorderinfo, 0);
                    String orderStatus = partAt(arrorderinfo, 1);
                    // With two parts or fewer the card keeps whatever text and image it already
                    // had; with three to five parts the missing fields are set to empty strings by
                    // partAt.
                    if (arrorderinfo.length > 2) {
                        String dsp = partAt(arrorderinfo, 2);
                        String itfee = partAt(arrorderinfo, 3);
                        String onm = partAt(arrorderinfo, 4);
                        String imgfile = partAt(arrorderinfo, 5);
                        holder.pdescpt.setText(dsp);
                        holder.pprice.setText("施工费：￥" + itfee);
                        holder.pname.setText(onm);
                        ImgLoader.ishaveimage(holder.goodimg, "http://goods.example/" + imgfile, 400, 400, 0, 1);
                    }
                }
                break;
            default:
                break;
        }

        // Reached by every case except an emoticon whose content splits into three parts, which
        // returns early after the same call.
        initial(position, convertView, parent, R.layout.messagelayout);
        return convertView;
    }

    /**
     * Returns the part at index or an empty string when index is out of range, so short or
     * malformed content never throws here; split never yields null parts, so neither does this.
     */
    private static String partAt(String[] parts, int index) {
        return index >= 0 && index < parts.length ? parts[index] : "";
    }

    /**
     * Trims, parses and clamps negatives to 0; non-numeric text also gives 0. Example: " 7 " gives
     * 7, "-3" gives 0, "abc" gives 0. The argument must be non-null.
     */
    private static int parseCount(String value) {
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Only the text after the last dot counts, matched case-sensitively: "a.gif" and "a.GIF" pass,
     * "a.Gif" and "gif.png" fail. A name with no dot is its own last part, so "gif" passes, while
     * the empty string does not.
     */
    private static boolean isGifName(String name) {
        String[] parts = name.split("\\.");
        return parts.length > 0 && (parts[parts.length - 1].equals("gif") || parts[parts.length - 1].equals("GIF"));
    }

    /**
     * Called once per bind after the row is filled, always with the message layout id, so
     * subclasses can attach listeners or adjust the row.
     */
    protected abstract void initial(int position, View v, ViewGroup parent, int layoutype);

    /**
     * Caches the views of one message row: a send and a receive variant for each message kind, the
     * two bubble containers, and the product card fields. Fields are filled once, when the row is
     * inflated.
     */
    public class MengQViewHolder implements Parcelable {

        public ImageView audiosendisreadPoint;
        public LinearLayout audiosendplayVoice;
        public TextView audiosendvoicetime;
        public LinearLayout audiosendplayvoice;
        public ImageView audiorecvisreadPoint;
        public ImageView imagesendMengQPictureIV;
        public ImageView imagesendPortrait;
        public ImageView imagerecvMengQPictureIV;
        public ImageView imagerecvPortrait;
        public LinearLayout audiorecvplayVoice;
        public TextView imagesendmessagedatetime;
        public TextView imagerecvmessagedatetime;
        public LinearLayout messagesend;
        public LinearLayout messagerecv;
        public TextView textsendMessageTv;
        public TextView textrecvMessageTv;
        public TextView audiorecvvoicetime;
        public LinearLayout audiorecvplayvoice;
        public ImageView videosendMengQPictureIV;
        public TextView videosendvsize_seconds;
        public ImageView videorecvMengQPictureIV;
        public TextView videorecvvsize_seconds;
        public RelativeLayout videorecv;
        public RelativeLayout videosend;
        public LinearLayout messageproduct;
        public ImageView goodimg;
        public TextView pdescpt;
        public TextView pname;
        public TextView pprice;
        public GIFView expsendMengQPictureIV;
        public GIFView exprecvMengQPictureIV;

        /**
         * Fields stay null until getView assigns them right after construction.
         */
        public MengQViewHolder() {

        }

        /**
         * No file descriptors are involved, so the content flags are 0.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes nothing, so a parcel built from a holder carries none of its views.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    }
}
