/*
 * Shows the agreement layout and closes the screen when its back image is tapped, while
 * BaseActivity supplies the shared close-all-screens receiver.
 */
package activity.agreementinfo;

import activity.base.BaseActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cemung.anmaster.R;

public class AgreementInfoActivity extends BaseActivity {

    private ImageView img_reflect_intro_black;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the base onCreate, which sets the shared context and registers
        // the close receiver.
        setContentView(R.layout.activity_agreement_intro);
        super.onCreate(savedInstanceState);
        initView();
        initListener();
    }

    private void initView() {
        img_reflect_intro_black = (ImageView) findViewById(R.id.img_reflect_intro_black);
    }

    private void initListener() {
        img_reflect_intro_black.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


}
