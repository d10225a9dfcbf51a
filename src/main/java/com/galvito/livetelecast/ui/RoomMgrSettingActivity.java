/*
 * Shows the managers of the current chat room and adds a new one by nickname. onCreate builds the
 * views, shows the wait indicator and calls loadData. Each request passes an integer post type to
 * excuteHttpPost, and the same number comes back to onSuccess or onFail to pick the branch: 65664
 * for the list and 65657 for adding a manager. A successful add reloads the whole list from the
 * server. mDatas is shared with the adapter and is rebuilt from empty on every load.
 */
package com.galvito.livetelecast.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.adapter.RoomMgrAdapter;
import com.galvito.livetelecast.model.RoomMgr;
import com.galvito.livetelecast.rongcloudchat.MultiUserChatMgr;
import com.galvito.livetelecast.ui.view.TipDialog;
import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.JsonCreater;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomMgrSettingActivity extends BaseActivity implements View.OnClickListener,HttpUtils.HttpBackListener{
	
	private ImageView mBackIv;
	private EditText mNickNameEt;
	private Button mAddRoomMgrBtn;
	private PullToRefreshListView mListView;
	private RoomMgrAdapter mAdapter;
	
	private Context mContext;
	/**
	 * This is the same list instance given to RoomMgrAdapter, so onSuccess fills it in place and
	 * then hands it back through setData.
	 */
	private List<RoomMgr> mDatas = new ArrayList<RoomMgr>();

	private HttpUtils mHttpUtils;
	private int offset=0;
	private int limit=10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_mgr_setting);
		mHttpUtils = new HttpUtils(this);
		mContext = this;
		initView();
    	// The indicator is dismissed only when the list response arrives, in either onSuccess or
    	// onFail under 65664.
    	showWait();
		loadData();
	}
	
	@Override
	public void initView() {
		mBackIv = (ImageView) findViewById(R.id.iv_back);
		mBackIv.setOnClickListener(this);
		mNickNameEt = (EditText) findViewById(R.id.et_nick_name);
		mAddRoomMgrBtn = (Button) findViewById(R.id.btn_add_room_mgr);
		mAddRoomMgrBtn.setOnClickListener(this);
		mListView = (PullToRefreshListView) findViewById(R.id.list_view);
		// PULL_FROM_START enables only the pull-down gesture. Both callbacks reload the full list
		// from the start.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mAdapter = new RoomMgrAdapter(this, mDatas);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
			}
		});
	}


	/**
	 * 加载数据
	 */
	public void loadData(){
		offset=0;
		// The list is emptied before the request so the response rebuilds it instead of appending
		// duplicates. Until the response arrives, the adapter is not told of the change.
		mDatas.clear();
		
    	// The room id comes from the MultiUserChatMgr singleton and is narrowed to int for the
    	// request body.
    	String params = JsonCreater.createGetRoomMgrListJson((int) MultiUserChatMgr.getInstance().getRoomId());
		mHttpUtils.excuteHttpPost(mContext, params, 65664, "http://api.streamhub.example", "/zhibo/room/admins/");
	}
	
    /**
     * 设置房管
     */
    private void setRoomMgr(String targetNickName,String action){
    	// The indicator stays up on success. The 65657 branch calls loadData, and the indicator is
    	// dismissed only when that reload's 65664 response arrives.
    	showWait();
    	String params = JsonCreater.createSetRoomMgr((int)MultiUserChatMgr.getInstance().getRoomId(), targetNickName, action);
    	mHttpUtils.excuteHttpPost(mContext, params, 65657, "http://api.streamhub.example", "/zhibo/room/admin/");
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back://返回
			finish();
			break;
		case R.id.btn_add_room_mgr://添加房管
			String nickName = mNickNameEt.getText().toString();
			// TextUtils.isEmpty only checks for zero length, so a nickname of spaces passes and is
			// sent.
			if(TextUtils.isEmpty(nickName)){
				TipDialog dlg = new TipDialog(mContext, "请输入要添加的房管昵称！", "确定");
				dlg.show();
				return;
			}
			setRoomMgr(nickName,"add");
			break;
		default:
			break;
		}
	}

	@Override
	public void onSuccess(int postType, JSONObject jsonObject) {
		switch (postType) {
		case 65657://设置房管
			offset=0;
			mDatas.clear();
			// loadData itself resets offset and clears mDatas again, so the list always comes
			// fresh from the server after an add.
			loadData();
			Log.e("pengtao", "HTTP_SET_ROOM_MGR:"+jsonObject);
			break;
		case 65664://获取房管列表
			dissmissWait();
			mListView.onRefreshComplete();
			// On a null body only the indicator and refresh state are stopped, and the list stays
			// as loadData left it, which is empty.
			if(jsonObject!=null){
				Log.e("pengtao", "HTTP_GET_ROOM_MGR_LIST:"+jsonObject);
				try {
					JSONArray adminAry = jsonObject.optJSONArray("room_admins");
					for (int i = 0; i < adminAry.length(); i++) {
						JSONObject o = adminAry.getJSONObject(i);
						RoomMgr m = new RoomMgr();
						// optString gives "" and optInt gives 0 when a key is missing, so each
						// entry still adds a RoomMgr.
						m.setNickName(o.optString("nickname"));
						m.setUserId(o.optInt("user_id"));
						mDatas.add(m);
					}
					mAdapter.setData(mDatas);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	@Override
	public void onFail(int postType, int errorCode, JSONObject errorResponse) {
		switch (postType) {
		case 65657://设置房管
			Log.e("pengtao", "HTTP_SET_ROOM_MGR errorCode:"+errorCode+",errorResponse:"+errorResponse);
			dissmissWait();
			// The server's "message" field is shown when an error body exists. Otherwise a generic
			// toast is shown.
			if(errorResponse!=null){
				TipDialog dlg = new TipDialog(mContext, errorResponse.optString("message"), "确定");
				dlg.show();
			}else{
				Toast.makeText(mContext, "请求出错啦", Toast.LENGTH_SHORT).show();
			}
			break;
		case 65664://获取房管列表
			dissmissWait();
			mListView.onRefreshComplete();
			// mDatas was already cleared by loadData, so after a failed load the list shows
			// nothing.
			Toast.makeText(mContext, "获取房管列表失败", Toast.LENGTH_SHORT).show();
			break;
		}
	}

}
