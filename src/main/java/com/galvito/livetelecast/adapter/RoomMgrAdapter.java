/*
 * Lists room managers by nickname and lets the user remove one by tapping the operation text on
 * its row. A tap shows a wait dialog and posts a request built by JsonCreater through HttpUtils,
 * with this adapter as the listener. The request type 65657 passed with the post is matched in
 * onSuccess and onFail. Each callback dismisses the dialog. On success the hosting screen reloads
 * its list. On failure the server's message is shown in a dialog, or a toast appears when there is
 * no response body.
 */
package com.galvito.livetelecast.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvito.livetelecast.R;
import com.galvito.livetelecast.model.RoomMgr;
import com.galvito.livetelecast.rongcloudchat.MultiUserChatMgr;
import com.galvito.livetelecast.ui.RoomMgrSettingActivity;
import com.galvito.livetelecast.ui.view.TipDialog;
import com.galvito.livetelecast.ui.view.WaitProgressDialog;
import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.JsonCreater;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RoomMgrAdapter extends BaseAdapter implements HttpUtils.HttpBackListener {
    private Context mContext;
    private List<RoomMgr> mDatas = new ArrayList<RoomMgr>();
    private WaitProgressDialog mDlg;
    private HttpUtils mHttpUtils;

    public RoomMgrAdapter(Context context, List<RoomMgr> data) {
        this.mContext = context;
        mDlg = new WaitProgressDialog(mContext);
        mHttpUtils = new HttpUtils(this);
        setData(data);
    }

    /**
     * The adapter keeps its own list: the caller's items are copied in, and a null argument just
     * empties it. The list view is then told to redraw.
     */
    public void setData(List<RoomMgr> data) {
        mDatas.clear();
        if (data != null) {
            mDatas.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_room_mgr, null);
            holder = new ViewHolder();
            holder.nickNameTv = (TextView) convertView.findViewById(R.id.tv_room_mgr_name);
            holder.opeTv = (TextView) convertView.findViewById(R.id.tv_room_mgr_ope);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final RoomMgr mgr = mDatas.get(position);
        holder.nickNameTv.setText(mgr.getNickName());
        // The listener is set again on every bind and captures this row's RoomMgr, so a recycled
        // row always removes the manager it currently shows.
        holder.opeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRoomMgr(mgr.getNickName(), "remove");
            }

        });

        return convertView;
    }

    /**
     * 设置房管
     * @param targetNickName
     * @param action  方法：add==添加房管，remove==删除房管
     */
    private void setRoomMgr(String targetNickName, String action) {
        // The dialog stays up until onSuccess or onFail dismisses it.
        mDlg.show();
        // The room id from MultiUserChatMgr is cast to int before it is put into the request body.
        String params = JsonCreater.createSetRoomMgr((int) (MultiUserChatMgr.getInstance().getRoomId()), targetNickName, action);
        mHttpUtils.excuteHttpPost(mContext, params, 65657, "http://api.zhibo.example", "/zhibo/room/admin/");
    }

    @Override
    public void onSuccess(int postType, JSONObject jsonObject) {
        switch (postType) {
            case 65657:
                mDlg.dismiss();
                Log.e("tester", "HTTP_SET_ROOM_MGR:" + jsonObject);
                // On success the context is treated as RoomMgrSettingActivity, which shows its own
                // wait state and reloads the manager list. Any new list then arrives through that
                // screen.
                if (mContext instanceof Activity) {
                    RoomMgrSettingActivity act = (RoomMgrSettingActivity) mContext;
                    act.showWait();
                    act.loadData();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFail(int postType, int errorCode, JSONObject errorResponse) {
        switch (postType) {
            case 65657:
                mDlg.dismiss();
                Log.e("tester", "HTTP_SET_ROOM_MGR errorCode:" + errorCode + ",errorResponse:" + errorResponse);
                // The dialog shows the "message" field of the error body with a "确定" button; a
                // null body falls back to a short toast.
                if (errorResponse != null) {
                    TipDialog dlg = new TipDialog(mContext, errorResponse.optString("message"), "确定");
                    dlg.show();
                } else {
                    Toast.makeText(mContext, "请求出错啦", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    private class ViewHolder {
        private TextView nickNameTv;
        private TextView opeTv;
    }
}
