/*
 * Shows the anchor ranking: sets up the title bar, makes its back button close the screen and
 * places a TopListFragment in the content container.
 */
package com.galvito.livetelecast.ui;

import android.os.Bundle;
import android.view.View;

import com.galvito.livetelecast.R;
import com.galvito.livetelecast.fragment.TopListFragment;

/**
 * The anchors' ranking screen: hosts TopListFragment under the title bar.
 */
public class AnchorRankTopActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anchor_rank_top);
		setBar(true, false, "主播排行榜", R.anim.anim_common_back, -1, "", "");
		findViewById(R.id.btn_navagation_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// On recreation the fragment manager restores the existing fragment, so adding it only on
		// a fresh start keeps a second copy from stacking over it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.layout_rank_content, new TopListFragment()).commit();
		}
	}
}
