/*
 * Builds a bottom share panel as a PopupWindow: it inflates popup_share_layout, fills its grid
 * with share targets through a SimpleAdapter, and passes taps on a target to the caller's item
 * listener. The full constructor can also dim the given activity's window to half alpha and show
 * an invite banner and an invite code. The overridden dismiss restores full alpha on that same
 * activity, so dimming and restoring both depend on the activity field set at construction. The
 * cancel button and a release above the panel body both close the popup through that dismiss.
 */
package com.galvito.livetelecast.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galvito.livetelecast.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 分享视图
 */
public class SharePopupWindow extends PopupWindow {

	/**
	 * Inflated root of the panel; the touch listener looks up ll_popup_window in it on each event
	 * to find where the panel body starts.
	 */
	private View mMenuView;
	private GridView mGridView;
	private Button cancelBtn;
	private TextView tvInvite;
	private static String invate_code = "";
	private TextView tv_invite_code;
	/**
	 * Window that gets dimmed; the two shorter constructors leave it null, and then no dimming or
	 * restoring takes place.
	 */
	private Activity activity;
	/**
	 * Changes alpha on the activity's window attributes and reapplies them, so the whole activity
	 * behind the popup fades; the constructor passes 0.5 and dismiss passes 1.
	 */
	public void backgroundAlpha(float bgAlpha,Activity activity)
    {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        activity.getWindow().setAttributes(lp);
    }
	/**
	 * Delegates with no invite banner, an empty code and a null activity, so the window behind is
	 * not dimmed.
	 */
	public SharePopupWindow(Context context,AdapterView.OnItemClickListener onItemClickListener){
		this(context,onItemClickListener,false,false,"",null);
	}
	
	/**
	 * Dims the activity before the view is built; the alpha only goes back to 1 in dismiss, so the
	 * window stays dimmed until this popup is dismissed.
	 */
	public SharePopupWindow(Context context,AdapterView.OnItemClickListener onItemClickListener,boolean isInvite,boolean isInviteCode,String invite_code,Activity activity) {
		super(context);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
		if(activity != null){
			 backgroundAlpha(0.5f,activity);
		}
		mMenuView = mInflater.inflate(R.layout.popup_share_layout, null);
		tv_invite_code = (TextView)mMenuView.findViewById(R.id.tv_invite_code);
		tvInvite = (TextView) mMenuView.findViewById(R.id.tv_invite);
		mGridView = (GridView) mMenuView.findViewById(R.id.gv_video_share); 	
		cancelBtn = (Button) mMenuView.findViewById(R.id.btn_share_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Four columns with the five targets below lay them out as a row of four plus a row of
		// one.
		if(isInvite){
			tvInvite.setVisibility(View.VISIBLE);
			mGridView.setNumColumns(4);
		}
		// invite_code is concatenated as given, so a null value shows the text null after the
		// label.
		if(isInviteCode){
			tv_invite_code.setVisibility(View.VISIBLE);
			tv_invite_code.setText("邀请码："+invite_code);
		}
		// I、数据
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		// Insertion order fixes grid positions 0 to 4, which the caller's item listener receives
		// as position, so reordering these blocks changes which target a tap means.
		HashMap<String, Object> mapweixin = new HashMap<String, Object>();
		mapweixin.put("ItemImage", R.drawable.ic_share_item_wx);
		mapweixin.put("ItemText", context.getResources().getString(R.string.share_item_weixin));
		lstImageItem.add(mapweixin);
		
		HashMap<String, Object> mapwxfriend = new HashMap<String, Object>();
		mapwxfriend.put("ItemImage", R.drawable.ic_share_item_friend);
		mapwxfriend.put("ItemText", context.getResources().getString(R.string.share_item_wx_friend));
		lstImageItem.add(mapwxfriend);
		
		HashMap<String, Object> mapqqfriend = new HashMap<String, Object>();
		mapqqfriend.put("ItemImage", R.drawable.ic_share_item_qq);
		mapqqfriend.put("ItemText", context.getResources().getString(R.string.share_item_qq_friend));
		lstImageItem.add(mapqqfriend);
		
		HashMap<String, Object> mapqqzone = new HashMap<String, Object>();
		mapqqzone.put("ItemImage", R.drawable.ic_share_item_zone);
		mapqqzone.put("ItemText", context.getResources().getString(R.string.share_item_qq_zone));
		lstImageItem.add(mapqqzone);
		
		
		HashMap<String, Object> mapsinawb = new HashMap<String, Object>();
		mapsinawb.put("ItemImage", R.drawable.ic_share_item_wb);
		mapsinawb.put("ItemText", context.getResources().getString(R.string.share_item_sina_weibo));
		lstImageItem.add(mapsinawb);
		
		// Keys and view ids pair up by index: ItemImage, an Integer drawable id, binds to
		// iv_popup_icon and ItemText binds to tv_popup_title.
		SimpleAdapter saImageItems = new SimpleAdapter(context, 
				lstImageItem,// 数据来源 
				R.layout.share_item,//item的XML实现
				//动态数组与ImageItem对应的子项 
				new String[] {"ItemImage","ItemText"}, 
				//ImageItem的XML文件里面的一个ImageView,一个TextView ID 
				new int[] {R.id.iv_popup_icon,R.id.tv_popup_title});
		//添加并且显示 
		mGridView.setAdapter(saImageItems);
		// A transparent selector removes the grid's default press highlight.
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		//设置弹出窗体的View
		this.setContentView(mMenuView);
		// Item clicks go straight to the caller; nothing here dismisses the popup on an item
		// click.
		mGridView.setOnItemClickListener(onItemClickListener);
		//设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		//设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		//设置弹出窗体可点击
		this.setFocusable(true);
		//设置弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		//实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		//设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		
		//mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			
			// Dismisses when a finger is lifted at a y in mMenuView that is less than getTop of
			// ll_popup_window; e.g. with that top at 600 px, lifting at y=300 closes the popup and
			// lifting at y=700 does not. Returning true consumes each touch that reaches
			// mMenuView, whatever its action.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				int height = mMenuView.findViewById(R.id.ll_popup_window).getTop();
				int y=(int) event.getY();
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(y<height){
						dismiss();
					}
				}
				return true;
			}
		});

	}
	
	/**
	 * Lighter variant offering only two targets; it attaches no item listener and leaves activity
	 * null, so nothing is dimmed and dismiss skips the alpha reset.
	 */
	public SharePopupWindow(Context context) {
		super(context);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = mInflater.inflate(R.layout.popup_share_layout, null);
		mGridView = (GridView) mMenuView.findViewById(R.id.gv_video_share); 	
		cancelBtn = (Button) mMenuView.findViewById(R.id.btn_share_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				dismiss();
			}
		});
		// I、数据
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		// These two targets take grid positions 0 and 1 in this variant.
		HashMap<String, Object> mapqqfriend = new HashMap<String, Object>();
		mapqqfriend.put("ItemImage", R.drawable.ic_share_item_qq);
		mapqqfriend.put("ItemText", context.getResources().getString(R.string.share_item_qq_friend));
		lstImageItem.add(mapqqfriend);
		
		HashMap<String, Object> mapqqzone = new HashMap<String, Object>();
		mapqqzone.put("ItemImage", R.drawable.ic_share_item_zone);
		mapqqzone.put("ItemText", context.getResources().getString(R.string.share_item_qq_zone));
		lstImageItem.add(mapqqzone);
		
		SimpleAdapter saImageItems = new SimpleAdapter(context, 
				lstImageItem,// 数据来源 
				R.layout.share_item,//item的XML实现
				
				//动态数组与ImageItem对应的子项 
				new String[] {"ItemImage","ItemText"}, 
				//ImageItem的XML文件里面的一个ImageView,一个TextView ID 
				new int[] {R.id.iv_popup_icon,R.id.tv_popup_title});
		//添加并且显示 
		mGridView.setAdapter(saImageItems);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		//设置弹出窗体的View
		this.setContentView(mMenuView);

		//设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		//设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		//设置弹出窗体可点击
		this.setFocusable(true);
		//设置弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		//实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		//设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		
		
		//mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			
			// Same release-above-the-panel rule as in the full constructor.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				int height = mMenuView.findViewById(R.id.ll_popup_window).getTop();
				int y=(int) event.getY();
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(y<height){
						dismiss();
					}
				}
				return true;
			}
		});

	}
	
	/**
	 * Restores full opacity before the base dismiss; the cancel button, the release above the
	 * panel and outside callers all close the popup through this method.
	 */
	@Override
	public void dismiss() {
		if(activity!=null) {
			backgroundAlpha(1f,activity);
		}
		super.dismiss();
	}

}
