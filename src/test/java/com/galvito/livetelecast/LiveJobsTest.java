/*
 * Drives the live-room flows end to end on Robolectric: each test starts the backend server,
 * builds a fresh Host, logs a new user in and walks through the create screen, the recording guide
 * and the screen-capture request. The helpers chain as openCreateRoom, createRoom, startLive and
 * goLive, each running the one before it and stopping one step further into the flow. Results are
 * checked in three places: the room records BackendServer holds, the float windows found in the
 * shadow window manager, and the recording state that ShadowWeRec reports. Each test uses its own
 * mobile number, and roomOf returns the first room whose owner has that number.
 */
package com.galvito.livetelecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvito.livetelecast.cropImage.CropImageActivity;
import com.galvito.livetelecast.rongcloudchat.MultiUserChatMgr;
import com.galvito.livetelecast.service.LivetelecastFloatWindowService;
import com.galvito.livetelecast.ui.CreateLiveRoomActivity;
import com.galvito.livetelecast.ui.MainActivity;
import com.galvito.livetelecast.ui.RecordingGuideActivity;
import com.galvito.livetelecast.ui.RecordingGuideViewActivity;
import com.galvito.livetelecast.ui.RoomMgrSettingActivity;
import com.galvito.livetelecast.ui.TelecastRulesActivity;
import com.galvito.livetelecast.ui.view.FloatWindowCamerView;
import com.galvito.livetelecast.ui.view.FloatWindowMsgViewNew;
import com.galvito.livetelecast.ui.view.FloatWindowSmallView;
import com.galvito.livetelecast.ui.view.FloatWindowTips;
import com.galvito.werec.utils.ShadowWeRec;
import com.galvito.werec.utils.WeRec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import backend.BackendServer;

/**
 * The live jobs: create a room, open it, go live with the float windows, stop.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {
    /**
     * Replaced in setUp for every test; it opens screens, clicks, runs the loopers and answers
     * system requests, and tearDown uses it to find a float service that is still running.
     */
    private Host host;
    private Application app;

    /**
     * The server starts before any screen opens, because login and room creation go to it; unlike
     * the launcher, a failure to start is not caught here, so it fails the test.
     */
    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        host = new Host();
        app = RuntimeEnvironment.getApplication();
    }

    /** Leaves no live room behind: the service's end removes the float windows and stops a recording. */
    @After
    public void tearDown() {
        // The stop is only sent while the service is still up, since tests that end in
        // assertClosed have already waited for it to go; the 100 ms run lets the stop take effect
        // before every activity is finished.
        if (host.service(LivetelecastFloatWindowService.class) != null) {
            LivetelecastFloatWindowService.stopService(app);
            host.run(100);
        }
        host.finishAll();
    }

    @Test
    public void createRoomRefusesBadInputAndShowsServerRefusal() {
        CreateLiveRoomActivity create = openCreateRoom("13710000001", "主播甲");
        // Each row is a title, game name, notice and the toast expected; every row corrects the
        // field the row before it refused and breaks only the next check, e.g. row 2 keeps the
        // one-character title after row 1's empty one. The last row is valid in every field but
        // leaves the rules box unchecked.
        String[][] refused = {
                {"", "", "", "标题不能为空"},
                {"直", "", "", "标题不得少于2字符"},
                {"直播", "", "", "游戏名不能为空"},
                {"直播", "王", "", "游戏名不得少于2字符"},
                {"直播", "王者", "", "公告不能为空"},
                {"直播", "王者", "欢", "公告不得少于2字符"},
                {"直播", "王者", "欢迎", "请先勾选我已阅读并同意《直播规则》"}};
        // The same activity is used for every row, and fill overwrites all three fields each time,
        // so no earlier input carries over.
        for (String[] input : refused) {
            fill(create, input[0], input[1], input[2]);
            host.click(R.id.btn_create);
            assertEquals(input[3], ShadowToast.getTextOfLatestToast());
        }
        // Going to the rules screen and back must return to this same instance, not a new create
        // screen, so the filled form survives the trip.
        host.click(R.id.tv_open_rules);
        assertNotNull(host.current(TelecastRulesActivity.class));
        host.click(R.id.btn_navagation_back);
        assertTrue(host.current() == create);

        host.click(R.id.chk_read_rules);
        // A title of two tab characters gets past the screen's own checks, so the request reaches
        // the server; its refusal comes back as a dialog, not a toast.
        fill(create, "\t\t", "王者", "欢迎");
        host.click(R.id.btn_create);
        // The refusal text may be anywhere in the dialog's view tree, so it is looked for among
        // the texts Host.texts collects from the decor view.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && Host.texts(dialog.getWindow().getDecorView()).contains("直播间标题不能为空");
            }
        });
        // After the refusal the user is still on the create screen and the server holds no room
        // owned by this user.
        assertTrue(host.current() == create);
        assertNull(roomOf("13710000001"));
    }

    /** On a 16:9 screen the room keeps the 16:9 size of its definition. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void createRoomWithCoverAndShowItAgain() throws Exception {
        CreateLiveRoomActivity create = openCreateRoom("13710000002", "主播乙");
        // The cover comes from the gallery: the system picker answers with a picture the documents provider serves.
        host.click(R.id.layout_choose_pic);
        // The cover chooser is an AlertDialog; clicking item 1 must produce the
        // ACTION_OPEN_DOCUMENT request checked just after it.
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(pick).clickOnItem(1);
        host.run(40);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, host.systemRequest().getAction());
        // A 1280x960 JPEG, 4:3 and wider than the portrait room; the Supplier builds a new
        // ByteArrayInputStream on each call, so every open of the URI reads the picture from its
        // first byte.
        final byte[] photo = jpeg(1280, 960);
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, new Supplier<InputStream>() {
            public InputStream get() {
                return new ByteArrayInputStream(photo);
            }
        });
        // The picker's answer carries the URI as its data; the app opens CropImageActivity in
        // response, and the wait below holds until it is on top.
        host.answerSystemRequest(Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.current() instanceof CropImageActivity;
            }
        });
        // After the crop is confirmed the wait needs both the create screen back on top and a
        // decoded bitmap in its cover view, not the resource drawable shown before.
        host.click(R.id.btn_crop_confirm);
        final ImageView cover = (ImageView) create.findViewById(R.id.iv_photo);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.current() == host.current(CreateLiveRoomActivity.class) && isPicture(cover.getDrawable());
            }
        });
        host.click(R.id.layout_telecast_portrait);
        host.click(R.id.layout_definition_high);
        // Both choices are saved at once: the portrait tap leaves 0 under key_rec_angle and the
        // high-definition tap leaves 1 under key_sp_definition; -1 as the default makes a missing
        // key fail the assert.
        SharedPreferences rec = app.getSharedPreferences("RecDefinitionOpenOrClose", Context.MODE_PRIVATE);
        assertEquals(0, rec.getInt("key_rec_angle", -1));
        assertEquals(1, rec.getInt("key_sp_definition", -1));
        fill(create, "乙的直播间", "英雄联盟", "八点开播");
        host.click(R.id.chk_read_rules);
        host.click(R.id.btn_create);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.current() instanceof RecordingGuideActivity;
            }
        });
        // The room is read back from the server, so this checks what the create request sent, not
        // what the screen shows.
        Map<String, Object> room = roomOf("13710000002");
        assertEquals("乙的直播间", room.get("name"));
        assertEquals("英雄联盟", room.get("game_name"));
        assertEquals("八点开播", room.get("notice"));
        assertEquals(1, room.get("screen_style"));
        assertEquals(1, room.get("definition"));
        // On this 360x640dp screen the record size is 420x746 in portrait: 746/420 is about 1.776,
        // close to 16:9 (1.778).
        assertEquals(420, room.get("record_width"));
        assertEquals(746, room.get("record_height"));
        // The thumbnail field names an image the server stored when the cover was uploaded.
        assertNotNull(BackendServer.image((String) room.get("thumbnail")));
        // A freshly created room is closed; the next test shows that passing the guide makes it
        // open.
        assertEquals("closed", room.get("status"));
        // The chat manager singleton holds the new room's id as a long, so the server's Integer id
        // is widened before comparing.
        assertEquals(((Integer) room.get("id")).longValue(), MultiUserChatMgr.getInstance().getRoomId());

        // The next visit shows what was saved for this user, the cover too.
        host.click(R.id.ib_record_back);
        // The main screen's room button opens the create screen again after the back tap leaves
        // the guide.
        host.click(R.id.btn_telecast_room);
        final CreateLiveRoomActivity again = host.current(CreateLiveRoomActivity.class);
        // A new instance, so the fields checked below come from what was saved for this user, not
        // from the old views.
        assertTrue(again != create);
        assertEquals("乙的直播间", ((EditText) again.findViewById(R.id.et_room_name)).getText().toString());
        assertEquals("英雄联盟", ((EditText) again.findViewById(R.id.et_game_name)).getText().toString());
        assertEquals("八点开播", ((EditText) again.findViewById(R.id.et_telecast_notice)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.chk_read_rules)).isChecked());
        // The cover loads after the screen opens, so the test waits for a decoded bitmap instead
        // of asserting at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return isPicture(((ImageView) again.findViewById(R.id.iv_photo)).getDrawable());
            }
        });
    }

    @Test
    public void openRoomShowsTheGuideFirstThenGoesLive() {
        createRoom("13710000003", "主播丙");
        // The chat manager's room id is the key for every later BackendServer.room lookup in this
        // test.
        int roomId = (int) MultiUserChatMgr.getInstance().getRoomId();
        // No cover was picked, so the room has no thumbnail.
        assertNull(BackendServer.room(roomId).get("thumbnail"));
        // On the first visit the guide's record button leads to the guide view screen, and by then
        // the server shows the room as open.
        host.click(R.id.btn_guide_record);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.current() instanceof RecordingGuideViewActivity;
            }
        });
        assertEquals("open", BackendServer.room(roomId).get("status"));
        // Backing out of the guide view lands on MainActivity with the first home page showing, so
        // nothing went live.
        host.current().onBackPressed();
        host.run(40);
        MainActivity main = host.current(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_home_page1).getVisibility());

        // Not the first time: the guide is left out and the float windows come up with the record started.
        host.click(R.id.btn_telecast_room);
        // The create screen still holds the saved form and the checked rules box, so the create
        // tap succeeds without filling anything.
        host.click(R.id.btn_create);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.current() instanceof RecordingGuideActivity;
            }
        });
        // On this second pass the same button goes straight back to MainActivity, with the float
        // service, the small float window and a pending system request all present.
        host.click(R.id.btn_guide_record);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.current() instanceof MainActivity && host.service(LivetelecastFloatWindowService.class) != null
                        && floatView(FloatWindowSmallView.class) != null && host.systemRequest() != null;
            }
        });
        // While live, the main screen shows its second home page.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_home_page2).getVisibility());
        assertNotNull(floatView(FloatWindowMsgViewNew.class));
        // The small window's label now offers to end the live, and ShadowWeRec already records
        // before capture is granted.
        assertEquals("结束直播", text(floatView(FloatWindowSmallView.class), R.id.tv_telecast));
        assertTrue(ShadowWeRec.isRecording());
    }

    /** On a 4:3 screen the room, the capture and the encoder take the 4:3 size of the definition. */
    @Test
    @Config(qualifiers = "w360dp-h480dp")
    public void goLiveWithTheFloatWindows() {
        // The room fields below come from the server record created on this 360x480dp screen.
        MainActivity main = goLive("13710000004", "主播丁");
        Map<String, Object> room = roomOf("13710000004");
        // 426/320 is about 1.33, the 4:3 shape in portrait.
        assertEquals(320, room.get("record_width"));
        assertEquals(426, room.get("record_height"));
        // Landscape was left on the create screen; portrait is picked on the guide: capture and encoder agree.
        VirtualDisplay display = ReflectionHelpers.getField(main, "virtualDisplay");
        ImageReader reader = ReflectionHelpers.getField(main, "imageReader");
        // The virtual display named vd renders into the image reader's surface, so captured frames
        // reach the reader.
        assertEquals("vd", display.getDisplay().getName());
        assertTrue(display.getSurface() == reader.getSurface());
        // The reader takes its width and height from the encoder size ShadowWeRec reports, and
        // both must match.
        assertEquals(320, ShadowWeRec.getWidth());
        assertEquals(416, ShadowWeRec.getHeight());
        assertEquals(ShadowWeRec.getWidth(), reader.getWidth());
        assertEquals(ShadowWeRec.getHeight(), reader.getHeight());
        // Host's projectionCalls log holds a single start at this point.
        assertEquals("[start]", host.projectionCalls.toString());
        // Frames whose copy fails (this host gives an image no planes) still go back to the reader,
        // so its four slots stay free for the next frames.
        Handler capture = ReflectionHelpers.getField(main, "mAndroid5Handler");
        // Five frames are one more than the reader's slots, so a single frame left unreleased
        // would block the fifth; each round idles the capture handler's looper and then the main
        // looper.
        for (int i = 0; i < 5; i++) {
            Surface surface = reader.getSurface();
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            shadowOf(capture.getLooper()).idle();
            ShadowLooper.idleMainLooper();
        }
        // No frame is still waiting in the reader after the last round.
        assertNull(reader.acquireLatestImage());

        final FloatWindowSmallView small = floatView(FloatWindowSmallView.class);
        // Two seconds of main-looper time move the float clock to 00:02 (minutes:seconds).
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("00:02", text(small, R.id.tv_float_recoding_timer));

        // The first tap mutes both the encoder and the system microphone; the second unmutes both.
        small.findViewById(R.id.rl_float_voice).performClick();
        assertEquals("关闭录制声音", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowWeRec.isMute());
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertTrue(audio.isMicrophoneMute());
        small.findViewById(R.id.rl_float_voice).performClick();
        assertEquals("打开录制声音", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowWeRec.isMute());
        assertFalse(audio.isMicrophoneMute());

        FloatWindowMsgViewNew msg = floatView(FloatWindowMsgViewNew.class);
        // The message window's starting visibility is recorded rather than assumed; two taps flip
        // it and flip it back, and the last toast matches the restored state.
        int shown = msg.getVisibility();
        small.findViewById(R.id.rl_float_msg).performClick();
        assertEquals(shown == View.VISIBLE ? View.GONE : View.VISIBLE, msg.getVisibility());
        small.findViewById(R.id.rl_float_msg).performClick();
        assertEquals(shown, msg.getVisibility());
        assertEquals(shown == View.VISIBLE ? "聊天窗口已打开" : "聊天窗口已关闭", ShadowToast.getTextOfLatestToast());

        // The front-camera toggle adds a FloatWindowCamerView to the window manager and removes it
        // again.
        small.findViewById(R.id.rl_float_front_camer).performClick();
        assertEquals("前置摄像头已打开", ShadowToast.getTextOfLatestToast());
        assertNotNull(floatView(FloatWindowCamerView.class));
        small.findViewById(R.id.rl_float_front_camer).performClick();
        assertEquals("前置摄像头已关闭", ShadowToast.getTextOfLatestToast());
        assertNull(floatView(FloatWindowCamerView.class));

        // The settings screen opens over MainActivity, and the float window's home button returns
        // to that same instance.
        host.click(R.id.iv_set_room_mgr);
        assertNotNull(host.current(RoomMgrSettingActivity.class));
        small.findViewById(R.id.rl_back_home).performClick();
        host.run(40);
        assertTrue(host.current() == main);
    }

    @Test
    public void refusingTheCaptureFourTimesClosesTheRoom() {
        // startLive leaves the capture request pending, without an answer.
        startLive("13710000005", "主播戊");
        int roomId = (int) MultiUserChatMgr.getInstance().getRoomId();
        // Each of the first three refusals is followed by a new capture request.
        for (int i = 0; i < 3; i++) {
            host.answerSystemRequest(Activity.RESULT_CANCELED, null);
            host.run(40);
            assertNotNull(host.systemRequest());
        }
        // The fourth refusal raises no new request and shows a tip dialog; confirming it closes
        // the room.
        host.answerSystemRequest(Activity.RESULT_CANCELED, null);
        host.run(40);
        assertNull(host.systemRequest());
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(tip.getWindow().getDecorView()).contains("您拒绝了主播助手获取您的屏幕画面，直播将停止"));
        tip.findViewById(R.id.btn_sure).performClick();
        assertClosed(roomId, host.current(MainActivity.class));
    }

    @Test
    public void stopFromTheFloatWindowAndFromHome() {
        MainActivity main = goLive("13710000006", "主播己");
        int roomId = (int) MultiUserChatMgr.getInstance().getRoomId();
        FloatWindowSmallView small = floatView(FloatWindowSmallView.class);
        // The close button stops the stream, and the record button starts it again.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // After 3 s live the close button stops the stream; the 700 ms run lets the stop complete.
        small.findViewById(R.id.iv_float_close).performClick();
        host.run(700);
        assertFalse(ShadowWeRec.isRecording());
        // Clearing the log after the restart makes the later check cover only the calls from this
        // grant onward.
        small.findViewById(R.id.rl_float_recoding).performClick();
        host.run(100);
        assertTrue(ShadowWeRec.isRecording());
        host.projectionCalls.clear();
        host.answerSystemRequest(Activity.RESULT_OK, host.screenCaptureGrant());

        // A stop tapped within 2 s of the restart is refused with a toast, and recording goes on.
        small.findViewById(R.id.rl_float_recoding).performClick();
        host.run(100);
        assertEquals("您的直播时间还没超过2秒哦!", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowWeRec.isRecording());

        // After 3 more seconds the stop is accepted: the log reads start then stop, the label
        // offers to start again and the server closes the room.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        small.findViewById(R.id.rl_float_recoding).performClick();
        host.run(100);
        assertEquals("停止直播", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowWeRec.isRecording());
        assertEquals("[start, stop]", host.projectionCalls.toString());
        assertEquals("开始直播", text(small, R.id.tv_telecast));
        waitFor(roomStatus(roomId, "closed"));
        // Settings and back home again; the live state label is now invisible.
        host.click(R.id.iv_set_room_mgr);
        small.findViewById(R.id.rl_back_home).performClick();
        host.run(40);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_tele_state).getVisibility());

        // The main screen's close button asks for confirmation first; OK closes the room as
        // assertClosed checks.
        host.click(R.id.iv_close_telecast);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(confirm.getWindow().getDecorView()).contains("是否关闭直播间"));
        confirm.findViewById(R.id.dialog_ok).performClick();
        assertClosed(roomId, main);
    }

    /** The engine refuses a stop: the float close button stops again, and that stop ends the record. */
    @Test
    public void stopRefusedByTheEngineCanBeTappedAgain() {
        goLive("13710000008", "主播辛");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        FloatWindowSmallView small = floatView(FloatWindowSmallView.class);
        // failNextStop makes only the engine's next stop fail, so the first close tap leaves
        // recording on.
        ShadowWeRec.failNextStop();
        small.findViewById(R.id.iv_float_close).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ShadowWeRec.isRecording());
        // The second tap issues a new stop, which succeeds.
        small.findViewById(R.id.iv_float_close).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(ShadowWeRec.isRecording());
    }

    @Test
    public void engineReportsWarnAndCloseTheRoom() {
        MainActivity main = goLive("13710000007", "主播庚");
        int roomId = (int) MultiUserChatMgr.getInstance().getRoomId();
        FloatWindowSmallView small = floatView(FloatWindowSmallView.class);
        // The same report from another app is not the engine's: the room stays live.
        host.otherApp().sendBroadcast(new Intent(LivetelecastFloatWindowService.ACTION_NET_TOO_BAD));
        // After 3 s and a run the second home page and the very same small window instance are
        // still in place.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        host.run(40);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_home_page2).getVisibility());
        assertTrue(floatView(FloatWindowSmallView.class) == small);
        // The engine reports a low push frame rate, again and again.
        for (int i = 0; i < 5; i++) {
            // Five reports with the same arguments are sent before the run; the warning tip must
            // then show.
            WeRec.ScreenRecordCallback(15, 5, 15);
        }
        host.run(40);
        assertEquals("直播网络不稳定，要报警了！", text(floatView(FloatWindowTips.class), R.id.title_text_view));

        // The failure code closes the room, and the tip text changes to the failure message.
        WeRec.ScreenRecordCallback(WeRec.MSG_SCREENRECORD_FAILED, 0, 0);
        host.run(40);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertClosed(roomId, main);
        // The live float window is gone, and its clock with it.
        String clock = text(small, R.id.tv_float_recoding_timer);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(clock, text(small, R.id.tv_float_recoding_timer));
        // The tips window stays on screen after the room closes.
        FloatWindowTips tips = floatView(FloatWindowTips.class);
        assertEquals("直播出现了一些问题，直播已停止，请再试一次", text(tips, R.id.title_text_view));

        // Live again; this time the RTMP server cannot be reached.
        host.click(R.id.btn_telecast_room);
        // The saved form lets create succeed again without filling anything.
        host.click(R.id.btn_create);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.current() instanceof RecordingGuideActivity;
            }
        });
        host.click(R.id.btn_guide_record);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.current() instanceof MainActivity && host.systemRequest() != null && ShadowWeRec.isRecording();
            }
        });
        // The grant comes after recording has started; the connection failure code then closes the
        // room.
        host.answerSystemRequest(Activity.RESULT_OK, host.screenCaptureGrant());
        WeRec.ScreenRecordCallback(WeRec.MSG_CONNECT_RTMP_SERVER_FAILED, 0, 0);
        host.run(40);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertClosed(roomId, main);
        // The same tips view instance is reused, with the connection-failure text replacing the
        // previous text.
        assertEquals("连接直播服务器失败，直播已停止", text(tips, R.id.title_text_view));
        // Its OK button removes the tips window from the window manager.
        tips.findViewById(R.id.dialog_ok).performClick();
        assertNull(floatView(FloatWindowTips.class));
    }

    // ------------------------------------------------------------------------------------------------

    private void assertClosed(int roomId, MainActivity main) {
        // The server status is awaited first, then the service's end, then a 40 ms run before the
        // main screen and float windows are checked.
        waitFor(roomStatus(roomId, "closed"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.service(LivetelecastFloatWindowService.class) == null;
            }
        });
        host.run(40);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_home_page1).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_home_page2).getVisibility());
        assertEquals("创建直播间", text(main.getWindow().getDecorView(), R.id.btn_telecast_room));
        assertNull(floatView(FloatWindowSmallView.class));
        assertNull(floatView(FloatWindowMsgViewNew.class));
        assertFalse(ShadowWeRec.isRecording());
    }

    /**
     * The room is looked up again on every call, so waitFor sees status changes as the loopers
     * run.
     */
    private Callable<Boolean> roomStatus(final int roomId, final String status) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return status.equals(BackendServer.room(roomId).get("status"));
            }
        };
    }

    /** Creates a room, picks portrait on the guide, goes through the guide and waits for the capture request. */
    private void startLive(String mobile, String nickname) {
        // Portrait is picked on the guide before its record button is pressed.
        createRoom(mobile, nickname);
        host.click(R.id.iv_record_port);
        host.click(R.id.btn_guide_record);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.current() instanceof RecordingGuideViewActivity;
            }
        });
        host.click(R.id.btn_guide_view_record);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.current() instanceof MainActivity && host.systemRequest() != null && ShadowWeRec.isRecording();
            }
        });
        // The pending request targets the systemui package, as the system's screen-capture intent
        // does.
        assertEquals("com.android.systemui", host.systemRequest().getComponent().getPackageName());
    }

    /** startLive, then the user allows the screen capture. */
    private MainActivity goLive(String mobile, String nickname) {
        // The grant comes from Host.screenCaptureGrant; the MainActivity returned is the one on
        // screen afterwards.
        startLive(mobile, nickname);
        host.answerSystemRequest(Activity.RESULT_OK, host.screenCaptureGrant());
        return host.current(MainActivity.class);
    }

    /**
     * The title is built from the nickname, and the rules box is checked before create.
     */
    private void createRoom(String mobile, String nickname) {
        CreateLiveRoomActivity create = openCreateRoom(mobile, nickname);
        fill(create, nickname + "的直播间", "王者荣耀", "欢迎来玩");
        host.click(R.id.chk_read_rules);
        host.click(R.id.btn_create);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.current() instanceof RecordingGuideActivity;
            }
        });
    }

    /**
     * The user is added on the server with the fixed password secret1, then logged in through the
     * app before the create screen is opened.
     */
    private CreateLiveRoomActivity openCreateRoom(String mobile, String nickname) {
        BackendServer.addUser(mobile, "secret1", nickname);
        host.start(MainActivity.class);
        host.login(mobile, "secret1");
        host.click(R.id.btn_telecast_room);
        return host.current(CreateLiveRoomActivity.class);
    }

    /**
     * Sets all three fields each call, so a previous fill never leaks into the next.
     */
    private static void fill(Activity create, String title, String game, String notice) {
        ((EditText) create.findViewById(R.id.et_room_name)).setText(title);
        ((EditText) create.findViewById(R.id.et_game_name)).setText(game);
        ((EditText) create.findViewById(R.id.et_telecast_notice)).setText(notice);
    }

    /**
     * Matches owner_id against the user's user_id; returns the first match, or null when the user
     * owns no room.
     */
    private static Map<String, Object> roomOf(String mobile) {
        Object userId = BackendServer.user(mobile).get("user_id");
        for (Map<String, Object> room : BackendServer.rooms()) {
            if (userId.equals(room.get("owner_id"))) {
                return room;
            }
        }
        return null;
    }

    /** A picture decoded from a file or stream, not a drawable of the app's resources. */
    private static boolean isPicture(Drawable drawable) {
        // A BitmapDrawable with no resource id (0 or less) was decoded from a stream or file.
        return drawable instanceof BitmapDrawable && shadowOf(drawable).getCreatedFromResId() <= 0;
    }

    /**
     * Fails the test when runUntil returns false, so every wait is bounded by Host.runUntil.
     */
    private void waitFor(Callable<Boolean> condition) {
        assertTrue(host.runUntil(condition));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The float window of this type on the screen, or null. */
    private <T extends View> T floatView(Class<T> type) {
        // Scans the views the shadow window manager holds and returns the first of the type, or
        // null.
        WindowManager wm = (WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red rises left to right, green top to bottom, blue stays 0x80: at x=640 of 1280,
                // red is 640*255/1280 = 127.
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x80);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The JDK's ImageIO writes the JPEG bytes into memory.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
