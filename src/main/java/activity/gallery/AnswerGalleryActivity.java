package activity.gallery;

import activity.base.BaseActivity;
import activity.talk.base.ImageLoading;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cemung.anmaster.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the pictures of "imglist" (maps with the picture's URL under "picname_hospital_s") one per
 * page, starting at "position". A tap on a picture closes the viewer.
 */
public class AnswerGalleryActivity extends BaseActivity {
	private ViewPager pager;
	private ArrayList<HashMap<String, Object>> imglist;
	private ImageLoading imgLoader;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answergallery);
		Intent gi = getIntent();
		imglist = (ArrayList<HashMap<String, Object>>) gi.getSerializableExtra("imglist");
		imgLoader = new ImageLoading(this);
		pager = (ViewPager) findViewById(R.id.answergallery_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return imglist.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(AnswerGalleryActivity.this);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
				imgLoader.ishaveimage(iv, (String) imglist.get(position).get("picname_hospital_s"), 0, 0, 1, 0);
				container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setCurrentItem(Integer.parseInt(gi.getStringExtra("position")));
	}
}
