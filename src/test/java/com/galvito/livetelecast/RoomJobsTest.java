/*
 * Drives a live room end to end under Robolectric against the in-process BackendServer. Every test
 * goes through openRoom, which logs in, fills the create-room form and passes the recording guide.
 * It then waits until the room shows, the anchor is a chat member and recording runs. The tests
 * act through the home screen, the float chat window and its popups, and check both what the
 * server stored and what the views show. openRoom sets main and roomId for the helpers; until
 * wraps host.runUntil with a message showing the screen, the latest toast and the ticker. tearDown
 * closes any open room, stops the app's services and clears the singletons holding admins and
 * received gifts.
 */
package com.galvito.livetelecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.galvito.livetelecast.app.GiftInfosManager;
import com.galvito.livetelecast.app.LiveTelecastManager;
import com.galvito.livetelecast.app.UserIdentifyMgr;
import com.galvito.livetelecast.model.ChatMessage;
import com.galvito.livetelecast.model.Gift;
import com.galvito.livetelecast.rongcloudchat.MultiUserChatMgr;
import com.galvito.livetelecast.service.LivetelecastFloatWindowService;
import com.galvito.livetelecast.service.RongCloudService;
import com.galvito.livetelecast.ui.CreateLiveRoomActivity;
import com.galvito.livetelecast.ui.InputActivity;
import com.galvito.livetelecast.ui.MainActivity;
import com.galvito.livetelecast.ui.RecordingGuideActivity;
import com.galvito.livetelecast.ui.RecordingGuideViewActivity;
import com.galvito.livetelecast.ui.RoomMgrSettingActivity;
import com.galvito.livetelecast.ui.ShareToWeiboActivity;
import com.galvito.livetelecast.ui.view.FloatWindowMsgViewNew;
import com.galvito.livetelecast.ui.view.FloatWindowSmallView;
import com.galvito.livetelecast.ui.view.SharePopupWindow;
import com.galvito.livetelecast.utils.JsonCreater;
import com.galvito.livetelecast.utils.ParseUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * The jobs of a live room: chat sent and received, the gift panel, room admins and mute from the chat,
 * the room-admin screen, and sharing. Each test logs in and opens a room the app's own way first.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {
    /**
     * Password shared by every account made here; openRoom registers and logs in with it.
     */
    private static final String PASSWORD = "secret1";

    /**
     * Test-side driver, made afresh for each test.
     */
    private Host host;
    /**
     * Main screen of the opened room. It stays null until openRoom runs, and tearDown checks that
     * before closing a room.
     */
    private MainActivity main;
    /**
     * Chat room id that MultiUserChatMgr reports after the room opens; it is the key for
     * BackendServer's room and chat calls.
     */
    private int roomId;

    @Before
    public void setUp() throws Exception {
        // The backend has to run before login or any room call.
        BackendServer.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        // The install flags are static and the share test turns them on, so they go back to false
        // for the next test.
        WXAPIFactory.setAppInstalled(false);
        Tencent.setAppInstalled(false);
        WeiboShareSDK.setAppInstalled(false);
        // The anchor closes the room (the app stops the float windows and resets the room's counters), then the
        // process ends: the chat service stops, the screens close, and what it kept in memory is gone.
        if (main != null && main.findViewById(R.id.layout_home_page2).getVisibility() == View.VISIBLE) {
            // Close asks for confirmation; its OK ends the broadcast, and the wait holds until the
            // float window service has gone.
            main.findViewById(R.id.iv_close_telecast).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
            host.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return host.service(LivetelecastFloatWindowService.class) == null;
                }
            });
        }
        // Stops whichever of the two services is still up; a null from host.service is skipped.
        for (Class<? extends Service> type : new Class[] {LivetelecastFloatWindowService.class, RongCloudService.class}) {
            Service service = host.service(type);
            if (service != null) {
                service.stopSelf();
            }
        }
        // Lets the stop callbacks run before every activity is finished.
        host.run(100);
        host.finishAll();
        // Room admins and super and patrol admins are kept by id on a singleton that outlives the
        // activities; clearing them keeps one test's admins out of the next.
        UserIdentifyMgr identities = UserIdentifyMgr.getInstance(RuntimeEnvironment.getApplication());
        identities.getRoomMagIdList().clear();
        identities.getSuperTubeIdList().clear();
        identities.getPatrolTubeIdList().clear();
        // Received counts per gift id, which the gift strip shows.
        GiftInfosManager.getInstance(RuntimeEnvironment.getApplication()).getReceivedGiftsMap().clear();
        LiveTelecastManager.getInstance(RuntimeEnvironment.getApplication()).setUserDao(null);
        LiveTelecastManager.getInstance(RuntimeEnvironment.getApplication()).setSessionDao(null);
    }

    /**
     * Logs in as a new anchor and opens a room the app's own way: the create button, the create-room form, the
     * recording guide; then MainActivity shows the room, the float windows join its chat and start streaming.
     */
    private void openRoom(String mobile, String nickname) {
        // The anchor account must exist on the server before the login form is used.
        BackendServer.addUser(mobile, PASSWORD, nickname);
        host.start(MainActivity.class);
        host.login(mobile, PASSWORD);
        // The create button opens the form, and waitFor runs the looper until that screen is on
        // top.
        host.click(R.id.btn_telecast_room);
        CreateLiveRoomActivity create = waitFor(CreateLiveRoomActivity.class);
        ((EditText) create.findViewById(R.id.et_room_name)).setText(nickname + "的直播间");
        ((EditText) create.findViewById(R.id.et_game_name)).setText("王者荣耀");
        ((EditText) create.findViewById(R.id.et_telecast_notice)).setText("欢迎来玩");
        // Ticks the rules box, then submits the form.
        host.click(R.id.chk_read_rules);
        host.click(R.id.btn_create);
        // Creating the room leads to the recording guide.
        waitFor(RecordingGuideActivity.class);
        host.click(R.id.btn_guide_record);
        // Record on the guide may go on to a second guide screen first, so the wait only needs the
        // first guide to be gone.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(host.current() instanceof RecordingGuideActivity);
            }
        });
        // The second guide, when it appears, has its own record button.
        if (host.current() instanceof RecordingGuideViewActivity) {
            host.click(R.id.btn_guide_view_record);
        }
        main = waitFor(MainActivity.class);
        // Room the chat manager joined, cast to int for the server calls.
        roomId = (int) MultiUserChatMgr.getInstance().getRoomId();
        // Chat ids are "tt_" followed by the server user id.
        final String rcUserId = rcUserId(mobile);
        // The room counts as open only when all four hold: the live layout is visible, the server
        // lists the anchor among the chat members, the live status text shows and the float window
        // reports recording.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.layout_home_page2).getVisibility() == View.VISIBLE
                        && BackendServer.chatMembers(String.valueOf(roomId)).contains(rcUserId)
                        && Host.texts(main).contains("[正在直播中...]") && FloatWindowSmallView.isRecord;
            }
        });
    }

    // ------------------------------------------------------------------------------------------------
    // Send chat

    @Test
    public void chatIsSentFromHomeAndFloatWindowAndRefusedWhenEmptyOrMuted() {
        openRoom("13900001300", "主播十三");
        final String me = rcUserId("13900001300");

        // The chat icon opens an input popup; sending it empty gives the home screen's
        // empty-message toast.
        host.click(R.id.iv_to_chat);
        View input = latestPopup().getContentView();
        input.findViewById(R.id.btn_send).performClick();
        assertEquals("消息不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) input.findViewById(R.id.et_input_msg)).setText("大家好");
        input.findViewById(R.id.btn_send).performClick();
        // The text reaches the server under the anchor's chat id; the ticker shows it after the
        // anchor label and the home list shows it as a row.
        untilSent(me, "大家好");
        until(tickerShows("主播：大家好"));
        until(homeChatShows("大家好"));

        // Single float window instance. Its toggle opens its own input, whose empty-message toast
        // lacks the home one's final exclamation mark.
        final FloatWindowMsgViewNew floatWindow = FloatWindowMsgViewNew.getInstance();
        floatWindow.findViewById(R.id.btn_toggle_msg).performClick();
        floatWindow.findViewById(R.id.btn_send).performClick();
        assertEquals("消息不能为空", ShadowToast.getTextOfLatestToast());
        floatWindow.mMsgEt.setText("悬浮窗的消息");
        floatWindow.findViewById(R.id.btn_send).performClick();
        untilSent(me, "悬浮窗的消息");
        until(tickerShows("主播：悬浮窗的消息"));
        // The float input is cleared after each send.
        assertEquals("", floatWindow.mMsgEt.getText().toString());

        // the input screen hands its text to the float window, which sends it; another app neither hears that
        // text nor gets the float window to send its own
        Context other = host.otherApp();
        // Collects whatever another app's receiver gets on the float window's send action.
        final List<String> heard = new ArrayList<String>();
        other.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getStringExtra(FloatWindowMsgViewNew.KEY_MSG_DATA));
            }
        }, new IntentFilter(FloatWindowMsgViewNew.ACTION_SEND_MSG));
        // Had the float window accepted this broadcast, its text would appear among the room's
        // server messages, which the check below looks at.
        other.sendBroadcast(new Intent(FloatWindowMsgViewNew.ACTION_SEND_MSG).putExtra(FloatWindowMsgViewNew.KEY_MSG_DATA, "别的应用"));
        ((EditText) host.start(InputActivity.class).findViewById(R.id.et)).setText("输入框的消息");
        // The input screen's send hands its text to the float window, which posts it; the next
        // check shows the other app's receiver did not get it.
        host.click(R.id.btn_send);
        untilSent(me, "输入框的消息");
        assertFalse(heard.contains("输入框的消息"));
        assertFalse(contents(BackendServer.chatMessages(String.valueOf(roomId))).contains("别的应用"));

        // The server marks the anchor muted in this room, so the next send is answered with the
        // muted toast.
        BackendServer.muteUser(roomId, "13900001300");
        floatWindow.mMsgEt.setText("还能说话吗");
        floatWindow.findViewById(R.id.btn_send).performClick();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "您已被禁言".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Extra time so that a late send would already have reached the server before its absence
        // is checked.
        host.run(500);
        assertFalse(contents(BackendServer.chatMessages(String.valueOf(roomId))).contains("还能说话吗"));
    }

    // ------------------------------------------------------------------------------------------------
    // Receive

    @Test
    public void messagesFromTheRoomShowAndChangeWhatTheyCarry() throws Exception {
        // The viewer is registered before openRoom so that userId can look up its server id.
        BackendServer.addUser("13900001401", PASSWORD, "观众十四");
        int viewer = userId("13900001401");
        openRoom("13900001400", "主播十四");
        int anchor = userId("13900001400");
        String room = String.valueOf(roomId);

        // a viewer's chat, sent by the viewer's app (its extra encoded as the app encodes it)
        BackendServer.postChatMessage(room, "tt_" + viewer, "主播好",
                JsonCreater.getCommonMsgExtraJson(viewer, "tt_" + viewer, "观众十四", ""));
        // The ticker shows "nickname：content"; the home row shows the same text, bracketed by
        // Host.texts.
        until(tickerShows("观众十四：主播好"));
        until(homeChatShows("观众十四：主播好"));

        // a gift to the anchor
        JSONObject gift = viewerExtra(viewer, "观众十四").put("mtype", "gift").put("gift_type", "common")
                .put("gift", new JSONObject().put("id", 2).put("name", "么么哒").put("img_url", "http://api.example/images/gift_2.png"))
                .put("receive_user", new JSONObject().put("user_id", anchor).put("nickname", "主播十四"));
        // A gift message has empty content and carries the gift and its receiver in the extra,
        // with mtype gift.
        BackendServer.postChatMessage(room, "tt_" + viewer, "", gift.toString());
        until(tickerShows("观众十四 送给主播一个么么哒"));
        // The home gift strip's count for gift id 2 rises to one, matching the received-gifts map,
        // while gift 3 stays at zero.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "（1）".equals(giftCount(2));
            }
        });
        assertEquals(Integer.valueOf(1), GiftInfosManager.getInstance(main).getReceivedGiftsMap().get(2));
        assertEquals("（0）", giftCount(3));

        // system messages from the system sender
        BackendServer.postChatMessage(room, "tt_10000", "", new JSONObject().put("mtype", "system")
                .put("sys_type", "join").put("user_count", 5).toString());
        // A join from the system sender carries user_count 5, shown as "5人" in the float window
        // and "（在线：5）" on the home screen.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(FloatWindowMsgViewNew.getInstance(), R.id.tv_onlien_num).equals("5人")
                        && text(main, R.id.tv_online_num).equals("（在线：5）");
            }
        });
        // The mute text is built from the muted user's nickname and mute_time.
        BackendServer.postChatMessage(room, "tt_10000", "", new JSONObject().put("mtype", "system").put("sys_type", "mute")
                .put("muted_user", new JSONObject().put("user_id", viewer).put("nickname", "观众十四").put("mute_time", "1小时")).toString());
        until(tickerShows("系统消息：观众十四被管理员禁言1小时"));
        until(homeChatShows("系统消息：观众十四被管理员禁言1小时"));
        // A room_admin add from the system sender is shown as a congratulation.
        BackendServer.postChatMessage(room, "tt_10000", "", new JSONObject().put("mtype", "system").put("sys_type", "room_admin")
                .put("admin_user", new JSONObject().put("user_id", viewer).put("nickname", "观众十四").put("atype", "add")).toString());
        until(tickerShows("系统消息：恭喜观众十四成为了房管！"));
        until(homeChatShows("系统消息：恭喜观众十四成为了房管！"));
        // Home row count before close_room and the messages below; they must add no rows.
        int shown = ((ListView) main.findViewById(R.id.lv_chat_msg)).getAdapter().getCount();
        // close_room from the system sender is not shown in either list.
        BackendServer.postChatMessage(room, "tt_10000", "", new JSONObject().put("mtype", "system").put("sys_type", "close_room").toString());
        // the same message from a viewer is not a system message: the ticker keeps its text
        BackendServer.postChatMessage(room, "tt_" + viewer, "", viewerExtra(viewer, "观众十四").put("mtype", "system")
                .put("sys_type", "room_admin").put("admin_user", new JSONObject().put("user_id", viewer).put("nickname", "观众十四")
                        .put("atype", "remove")).toString());
        // data messages: the online count from anyone, room-admin changes only from the system sender
        BackendServer.postChatMessage(room, "tt_" + viewer, "", new JSONObject().put("mtype", "data")
                .put("data_type", "room_admin").put("admin_user", new JSONObject().put("user_id", 77).put("atype", "add")).toString());
        // The same data message from the system sender does add the viewer as a room admin.
        BackendServer.postChatMessage(room, "tt_10000", "", new JSONObject().put("mtype", "data")
                .put("data_type", "room_admin").put("admin_user", new JSONObject().put("user_id", viewer).put("atype", "add")).toString());
        BackendServer.postChatMessage(room, "tt_10000", "", new JSONObject().put("mtype", "data")
                .put("data_type", "user_count").put("user_count", 8).toString());
        // Waits for the last count posted, then gives extra time before checking what the earlier
        // messages did.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(main, R.id.tv_online_num).equals("（在线：8）");
            }
        });
        host.run(100);
        assertEquals("8人", text(FloatWindowMsgViewNew.getInstance(), R.id.tv_onlien_num));
        // Only the system sender's room_admin data added an admin: the viewer is in, and user 77
        // from the viewer's message is not.
        Map<Integer, Integer> roomAdmins = UserIdentifyMgr.getInstance(main).getRoomMagIdList();
        assertTrue(roomAdmins.containsKey(viewer));
        assertFalse(roomAdmins.containsKey(77));
        // The ticker still shows the last real system text, untouched by close_room, the viewer's
        // system-typed message and the data messages.
        assertEquals("系统消息：恭喜观众十四成为了房管！", ticker());
        // close_room leaves both lists; the viewer's "system" message stays out of both
        assertEquals(shown, ((ListView) main.findViewById(R.id.lv_chat_msg)).getAdapter().getCount());
        // Static list of every message the float window has kept.
        for (ChatMessage m : FloatWindowMsgViewNew.mAllMsgList) {
            assertFalse("close_room".equals(m.getSysType()));
            assertFalse("system".equals(m.getMtype()) && !"tt_10000".equals(m.getMsgSenderId()));
        }

        // a row that showed the mute message, reused for the join message, shows nothing (home and float lists)
        ListView homeList = (ListView) main.findViewById(R.id.lv_chat_msg);
        // Float chat list, which is checked together with the home list.
        final ListView floatList = (ListView) FloatWindowMsgViewNew.getInstance().findViewById(R.id.lv_msg);
        // Passing the mute row as convertView makes the adapter reuse it for the join message; the
        // result must have no text, so nothing from the mute row carries over.
        for (ListView list : new ListView[] {homeList, floatList}) {
            View row = list.getAdapter().getView(position(list, "mute"), null, list);
            assertEquals("", Host.texts(list.getAdapter().getView(position(list, "join"), row, list)));
        }
        // a mute message without its user, a room-admin message without its admin or with another action: no text
        final int before = floatList.getAdapter().getCount();
        BackendServer.postChatMessage(room, "tt_10000", "", new JSONObject().put("mtype", "system").put("sys_type", "mute").toString());
        BackendServer.postChatMessage(room, "tt_10000", "", new JSONObject().put("mtype", "system").put("sys_type", "room_admin").toString());
        BackendServer.postChatMessage(room, "tt_10000", "", new JSONObject().put("mtype", "system").put("sys_type", "room_admin")
                .put("admin_user", new JSONObject().put("user_id", viewer).put("nickname", "观众十四").put("atype", "keep")).toString());
        // Waits until all three rows have been added.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return floatList.getAdapter().getCount() == before + 3;
            }
        });
        host.run(100);
        // Malformed system messages leave the ticker empty.
        assertEquals("", ticker());
        // Each of the three new rows renders with no text.
        for (int i = before; i < before + 3; i++) {
            assertEquals("", Host.texts(floatList.getAdapter().getView(i, null, floatList)));
        }

        // a rich system message with an image whose download fails and one the server serves: the ticker lays
        // its text out again for the served image, and the failed one stays an empty placeholder that draws
        String images = new JSONArray()
                .put(new JSONObject().put("etype", "img").put("url", "http://api.example:81/images/gone.png"))
                .put(new JSONObject().put("etype", "img").put("url", "http://api.example/images/gift_1.png")).toString();
        // The image list goes in as the content, with sys_type common.
        BackendServer.postChatMessage(room, "tt_10000", images, new JSONObject().put("mtype", "system")
                .put("sys_type", "common").toString());
        // getNextView is the view the switcher's last setText wrote, as ticker's note explains.
        final TextView tickerView = (TextView) ((TextSwitcher) FloatWindowMsgViewNew.getInstance()
                .findViewById(R.id.tv_new_msg)).getNextView();
        // Waits until the served image has given its placeholder a size.
        until(imagesLoaded(tickerView));
        host.run(100);
        // A laid-out height of at least 64 shows that the ticker laid its text out again with the
        // image's size.
        assertTrue(tickerView.getLayout().getHeight() >= 64);
        // Both spans are drawn, including the placeholder whose download failed.
        drawImages(tickerView);
        // The home row's own TextView gets its spans and loads its images separately, so it is
        // waited on and drawn on its own.
        TextView rowText = (TextView) homeList.getAdapter().getView(position(homeList, "common"), null, homeList)
                .findViewById(R.id.tv_sys_msg_content);
        until(imagesLoaded(rowText));
        drawImages(rowText);
    }

    // ------------------------------------------------------------------------------------------------
    // Gift panel

    @Test
    public void giftPanelShowsEachGiftOfTheServerWithItsCount() throws Exception {
        openRoom("13900001500", "主播十五");
        // The strip fills once the gift list has come from the server, with one child per gift;
        // the server has four.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((LinearLayout) main.findViewById(R.id.layout_receice_gifts)).getChildCount() == 4;
            }
        });
        // The gift list's order and icon URLs are as the server sent them.
        List<Gift> gifts = GiftInfosManager.getInstance(main).getGiftInfos();
        assertEquals(4, gifts.size());
        assertEquals("鲜花", gifts.get(0).getName());
        assertEquals("http://api.example/images/gift_4.png", gifts.get(3).getGiftIcon());
        for (int id = 1; id <= 4; id++) {
            assertEquals("（0）", giftCount(id));
        }
        // A gift list that comes without the timing configs still gives every gift.
        JSONObject noTimingConfigs = new JSONObject().put("gift_list", new JSONArray()
                .put(new JSONObject().put("id", 1).put("name", "鲜花")).put(new JSONObject().put("id", 2).put("name", "么么哒")));
        // ParseUtils, given only a gift_list with no other keys, still returns both gifts.
        assertEquals(2, new ParseUtils().parseGiftInfos(noTimingConfigs).size());
    }

    // ------------------------------------------------------------------------------------------------
    // Room admin and mute from a chat row

    @Test
    public void chatRowSetsAndUnsetsRoomAdminAndMutesButSparesPlatformAdmins() throws Exception {
        BackendServer.addUser("13900001601", PASSWORD, "观众十六");
        // Platform admins are set on the server before openRoom, so the room sees them from the
        // start.
        BackendServer.addUser("13900001602", PASSWORD, "超管十六");
        BackendServer.setPlatformAdmin("13900001602", "super");
        BackendServer.addUser("13900001603", PASSWORD, "巡管十六");
        BackendServer.setPlatformAdmin("13900001603", "patrol");
        // Final because the wait below reads it.
        final int viewer = userId("13900001601");
        openRoom("13900001600", "主播十六");
        chatAs(viewer, "观众十六", "第一条");
        chatAs(userId("13900001602"), "超管十六", "我是超管");
        chatAs(userId("13900001603"), "巡管十六", "我是巡管");
        // User 99999 has no server account, yet its message still shows in the room.
        chatAs(99999, "陌生人", "我不在服务器上");
        // Waits on the last of the four posts.
        until(homeChatShows("陌生人：我不在服务器上"));

        // set as room admin: the server keeps it and tells the room; the row then offers to unset it
        PopupWindow popup = tapChatRow("第一条");
        // For a plain viewer the row popup offers to set them as room admin.
        assertEquals("设为房管", text(popup.getContentView(), R.id.tv_set_room_mgr));
        popup.getContentView().findViewById(R.id.tv_set_room_mgr).performClick();
        // The server confirms, and its admins list for the room becomes exactly the viewer.
        until(toastIs("操作成功"));
        assertEquals(Arrays.asList(viewer), BackendServer.room(roomId).get("admins"));
        // The room's notice updates the local admin list, after which the row shows the room-admin
        // prefix.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserIdentifyMgr.getInstance(main).getRoomMagIdList().containsKey(viewer);
            }
        });
        until(homeChatShows("[房管] 观众十六：第一条"));
        popup = tapChatRow("第一条");
        // Once the viewer is an admin, the same popup action offers to remove them.
        assertEquals("取消房管", text(popup.getContentView(), R.id.tv_set_room_mgr));
        // Reset so that the first success toast, still the latest, does not satisfy the second
        // wait.
        ShadowToast.reset();
        popup.getContentView().findViewById(R.id.tv_set_room_mgr).performClick();
        until(toastIs("操作成功"));
        assertEquals(Collections.emptyList(), BackendServer.room(roomId).get("admins"));

        // mute
        tapChatRow("第一条").getContentView().findViewById(R.id.tv_mute_some_one).performClick();
        // The muted map on the server room is keyed by user id.
        until(toastIs("禁言成功"));
        assertTrue(((Map<?, ?>) BackendServer.room(roomId).get("muted")).containsKey(viewer));

        // platform admins are not muted; an unknown user is refused by the server
        for (String content : new String[] {"我是超管", "我是巡管"}) {
            tapChatRow(content).getContentView().findViewById(R.id.tv_mute_some_one).performClick();
            assertEquals("别这样，大家都是管理员 放过他", dialogTexts());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Only the viewer is muted; neither admin was.
        assertEquals(1, ((Map<?, ?>) BackendServer.room(roomId).get("muted")).size());
        // The unknown user does go to the server, which answers that the user does not exist; the
        // dialog appears only after the reply.
        tapChatRow("我不在服务器上").getContentView().findViewById(R.id.tv_mute_some_one).performClick();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && dialogTexts().contains("该用户不存在");
            }
        });
    }

    // ------------------------------------------------------------------------------------------------
    // Room admin screen

    @Test
    public void roomAdminScreenListsAddsRefreshesAndRemoves() throws Exception {
        BackendServer.addUser("13900001701", PASSWORD, "观众十七");
        BackendServer.addUser("13900001702", PASSWORD, "访客十七");
        openRoom("13900001700", "主播十七");
        // The admin screen loads its list after opening; 300 ms of looper time leaves it empty for
        // this fresh room.
        host.click(R.id.iv_set_room_mgr);
        final RoomMgrSettingActivity screen = waitFor(RoomMgrSettingActivity.class);
        host.run(300);
        assertEquals(0, adminList(screen).getAdapter().getCount());

        // Adding with the nickname empty shows a prompt dialog.
        host.click(R.id.btn_add_room_mgr);
        assertTrue(dialogTexts().contains("请输入要添加的房管昵称！"));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) screen.findViewById(R.id.et_nick_name)).setText("没有这个人");
        // An unknown nickname is sent to the server, which answers that the user does not exist.
        host.click(R.id.btn_add_room_mgr);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog().isShowing() && dialogTexts().contains("该用户不存在");
            }
        });
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) screen.findViewById(R.id.et_nick_name)).setText("观众十七");
        // Adding by nickname updates the screen's list and the server's admins for the room.
        host.click(R.id.btn_add_room_mgr);
        until(adminsShown(screen, "[观众十七]"));
        assertEquals(Arrays.asList(userId("13900001701")), BackendServer.room(roomId).get("admins"));

        // an admin added elsewhere shows after a pull down
        BackendServer.addRoomAdmin(roomId, "13900001702");
        // After this wait only the first admin is still shown; the list changes only when pulled
        // down.
        host.run(300);
        assertTrue(adminsShown(screen, "[观众十七]").call());
        pullDown((PullToRefreshListView) screen.findViewById(R.id.list_view));
        until(adminsShown(screen, "[观众十七][访客十七]"));

        // the row button removes that admin
        View row = adminList(screen).getChildAt(0);
        // Each row's action button removes that row's admin; child 0 is the first admin.
        row.findViewById(R.id.tv_room_mgr_ope).performClick();
        until(adminsShown(screen, "[访客十七]"));
        assertEquals(Arrays.asList(userId("13900001702")), BackendServer.room(roomId).get("admins"));
    }

    // ------------------------------------------------------------------------------------------------
    // Share

    @Test
    public void shareGoesToEachAppAndReportsWhenTheAppFinishes() {
        openRoom("13900001800", "主播十八");
        // Share reports on the server before this test.
        int reports = BackendServer.shareReports().size();

        // without the apps
        share(0);
        // Targets 0 and 1 need the WeChat client and toast when it is missing.
        until(toastIs("请先安装微信客户端"));
        // Reset so that the second, identical toast is recognised.
        ShadowToast.reset();
        share(1);
        until(toastIs("请先安装微信客户端"));
        // Target 4 opens the Weibo screen, which toasts that Weibo is missing.
        share(2);
        share(3);
        share(4);
        until(toastIs("新浪微博尚未安装"));
        // the Weibo screen closes by itself, back to the room
        waitFor(MainActivity.class);
        // No share made without the apps was reported.
        host.run(300);
        assertEquals(reports, BackendServer.shareReports().size());

        // with the apps: each share is reported when the app finishes it
        WXAPIFactory.setAppInstalled(true);
        Tencent.setAppInstalled(true);
        WeiboShareSDK.setAppInstalled(true);
        // For targets 0 and 1 the wait repeats until answerPendingReq finds a request, which it
        // answers as finished, and the app goes back to the main screen.
        for (int position = 0; position < 2; position++) {
            share(position);
            until(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return WXAPIFactory.answerPendingReq(null);
                }
            });
            waitFor(MainActivity.class);
        }
        // Targets 2 and 3 finish at once through completePendingShare, which must find a pending
        // share.
        for (int position = 2; position < 4; position++) {
            share(position);
            assertTrue(Tencent.completePendingShare());
        }
        // Target 4 opens the Weibo screen again, now with the app present.
        share(4);
        // the phone is turned while Weibo is open: the screen comes back without sending the share again
        waitFor(ShareToWeiboActivity.class).recreate();
        // Lets the recreated screen settle before the log is read.
        host.run(200);
        // Counts the SDK's lines that start with sendRequest; one is expected.
        int sent = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WeiboShareSDK")) {
            sent += item.msg.startsWith("sendRequest") ? 1 : 0;
        }
        assertEquals(1, sent);
        // Completing the pending Weibo share returns the app to the main screen with a success
        // toast.
        assertTrue(WeiboShareSDK.completePendingShare() != null);
        waitFor(MainActivity.class);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // Five reports: two each from the first two pairs of targets and one from Weibo.
        final int expected = reports + 5;
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BackendServer.shareReports().size() == expected;
            }
        });
    }

    // ------------------------------------------------------------------------------------------------
    // helpers

    /** Posts a chat message into the room as that viewer's app does. */
    private void chatAs(int userId, String nickname, String content) {
        // The sender is "tt_" plus the user id, and the extra comes from the app's own JsonCreater
        // so that it parses as a real message does.
        BackendServer.postChatMessage(String.valueOf(roomId), "tt_" + userId, content,
                JsonCreater.getCommonMsgExtraJson(userId, "tt_" + userId, nickname, ""));
    }

    /** Taps the home chat row that holds this content; returns the window it opens. */
    private PopupWindow tapChatRow(String content) {
        // Matches on content in the adapter, then clicks the on-screen child. getChildAt takes an
        // index among visible rows, so the position is offset by getFirstVisiblePosition; the row
        // must be on screen for that child to exist.
        ListView list = (ListView) main.findViewById(R.id.lv_chat_msg);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (content.equals(((ChatMessage) list.getAdapter().getItem(i)).getMsgContent())) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                // A short run lets the popup open before it is read.
                host.run(50);
                return latestPopup();
            }
        }
        // Fails the test when no row holds the content.
        throw new AssertionError("no chat row " + content);
    }

    /** The position in the list of the first message of that system type. */
    private static int position(ListView list, String sysType) {
        // Returns the first match from the top, e.g. the earliest mute message.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (sysType.equals(((ChatMessage) list.getAdapter().getItem(i)).getSysType())) {
                return i;
            }
        }
        throw new AssertionError("no " + sysType + " message");
    }

    /** Whether the text's two images are there and the second one has come (its placeholder took its size). */
    private static Callable<Boolean> imagesLoaded(final TextView view) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Until the images are set the text may be plain, which counts as not loaded.
                if (!(view.getText() instanceof Spanned)) {
                    return false;
                }
                ImageSpan[] images = ((Spanned) view.getText()).getSpans(0, view.length(), ImageSpan.class);
                // Only the second span is checked: its drawable's bounds gain height once the
                // served image arrives, while the first download fails.
                return images.length == 2 && images[1].getDrawable().getBounds().height() > 0;
            }
        };
    }

    /** Draws each image of the text, as the view does when it is shown. */
    private static void drawImages(TextView view) {
        // A 64x64 bitmap serves only as a drawing target; each span's drawable is drawn, including
        // an empty placeholder.
        Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        Spanned text = (Spanned) view.getText();
        for (ImageSpan image : text.getSpans(0, text.length(), ImageSpan.class)) {
            image.getDrawable().draw(canvas);
        }
    }

    /**
     * True once the latest toast equals the text exactly.
     */
    private static Callable<Boolean> toastIs(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /**
     * Host.texts brackets each text; this turns "[a] [b]" into "a b", so a dialog's message
     * compares as a plain string.
     */
    private static String dialogTexts() {
        return text(ShadowDialog.getLatestDialog()).trim().replace("] [", " ").replace("[", "").replace("]", "");
    }

    /**
     * PullToRefreshListView wraps the ListView that holds the rows.
     */
    private static ListView adminList(RoomMgrSettingActivity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.list_view)).getRefreshableView();
    }

    /**
     * Joins each visible row's name in brackets, so rows A and B give "[A][B]", and compares the
     * result with names; only rows laid out as children count.
     */
    private static Callable<Boolean> adminsShown(final RoomMgrSettingActivity screen, final String names) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                StringBuilder shown = new StringBuilder();
                ListView list = adminList(screen);
                for (int i = 0; i < list.getChildCount(); i++) {
                    shown.append('[').append(text(list.getChildAt(i), R.id.tv_room_mgr_name)).append(']');
                }
                return names.equals(shown.toString());
            }
        };
    }

    /** A finger drags the list down from its top and lets go. */
    private void pullDown(View view) {
        // All events share one down time. The moves go from y 40 to y 400 in steps of 60 (seven
        // moves), and the lift comes at y 400 after 500 ms.
        long t = SystemClock.uptimeMillis();
        // The drag runs down the horizontal middle of the view.
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 400; y += 60) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
        // Lets the refresh start after the release.
        host.run(50);
    }

    /** Opens the share window from the home screen and taps a target. */
    private void share(int position) {
        // Opening the window dims the main window to half alpha; a tap on a target closes the
        // window before the target acts.
        host.click(R.id.iv_share);
        PopupWindow popup = latestPopup();
        assertTrue(popup instanceof SharePopupWindow && popup.isShowing());
        assertEquals(0.5f, main.getWindow().getAttributes().alpha, 0);
        GridView grid = (GridView) popup.getContentView().findViewById(R.id.gv_video_share);
        grid.performItemClick(grid.getChildAt(position), position, position);
        assertFalse(popup.isShowing());
        // 300 ms for the target's own work, such as a toast or a started screen.
        host.run(300);
    }

    private static String rcUserId(String mobile) {
        // Chat id derived from the server user id for that number.
        return "tt_" + userId(mobile);
    }

    private static int userId(String mobile) {
        // The server keeps user_id as an Integer, which this cast relies on.
        return (Integer) BackendServer.user(mobile).get("user_id");
    }

    /**
     * Viewer fields that a message extra carries; tests then add mtype and the rest.
     */
    private static JSONObject viewerExtra(int userId, String nickname) throws Exception {
        return new JSONObject().put("user_id", userId).put("rc_user_id", "tt_" + userId).put("nickname", nickname)
                .put("small_avatar", "");
    }

    /**
     * Runs the looper until the top activity is of that type, failing with until's diagnostics,
     * and returns it typed.
     */
    private <T> T waitFor(final Class<T> type) {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(host.current());
            }
        });
        return type.cast(host.current());
    }

    /**
     * runUntil returns false when the condition never held; the message then shows the top
     * screen's texts, the latest toast and the ticker to show where the flow stopped.
     */
    private void until(Callable<Boolean> condition) {
        boolean held = host.runUntil(condition);
        assertTrue("the device did not get there; shown: " + (host.current() == null ? null : Host.texts(host.current()))
                + "; toast: " + ShadowToast.getTextOfLatestToast() + "; ticker: " + (FloatWindowMsgViewNew.getInstance() == null ? null : ticker()), held);
    }

    /**
     * Scans the server's stored room messages for one from sender with exactly this content.
     */
    private void untilSent(final String sender, final String content) {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Map<String, Object> m : BackendServer.chatMessages(String.valueOf(roomId))) {
                    if (sender.equals(m.get("sender")) && content.equals(m.get("content"))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Joins every message's content with newlines so that contains() can look for a text.
     */
    private static String contents(List<Map<String, Object>> messages) {
        StringBuilder s = new StringBuilder();
        for (Map<String, Object> m : messages) {
            s.append(m.get("content")).append('\n');
        }
        return s.toString();
    }

    /**
     * Latest popup that Robolectric's application shadow recorded.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * The text the float chat window's ticker was given last. (Robolectric's ViewAnimator shadow keeps the shown
     * child in a field of its own, so TextSwitcher.setText always writes the view getNextView returns.)
     */
    private static String ticker() {
        // Only called while a float window instance exists; until checks for that first.
        TextSwitcher switcher = (TextSwitcher) FloatWindowMsgViewNew.getInstance().findViewById(R.id.tv_new_msg);
        return ((TextView) switcher.getNextView()).getText().toString();
    }

    private static Callable<Boolean> tickerShows(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ticker());
            }
        };
    }

    /** Whether a row of the home chat list (as its adapter draws it, scrolled into view or not) shows the text. */
    private Callable<Boolean> homeChatShows(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) main.findViewById(R.id.lv_chat_msg);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (Host.texts(list.getAdapter().getView(i, null, list)).contains("[" + text + "]")) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Finds the strip child tagged with the gift id as an Integer and reads its count label;
     * returns null when no child carries that tag.
     */
    private String giftCount(int giftId) {
        LinearLayout gifts = (LinearLayout) main.findViewById(R.id.layout_receice_gifts);
        for (int i = 0; i < gifts.getChildCount(); i++) {
            if (Integer.valueOf(giftId).equals(gifts.getChildAt(i).getTag())) {
                return text(gifts.getChildAt(i), R.id.tv_gift_num);
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * All text in the dialog's decor view, used by dialogTexts.
     */
    private static String text(Dialog dialog) {
        return Host.texts(dialog.getWindow().getDecorView());
    }
}
