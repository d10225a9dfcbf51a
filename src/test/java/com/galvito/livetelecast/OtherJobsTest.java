/*
 * Drives the app under Robolectric through its smaller screens: settings, recording definition,
 * feedback, help, the phone-specific authorisation screens, statistics and the logged-in-elsewhere
 * tip, all against an in-process BackendServer started before each test. A Host instance opens
 * activities, clicks views by id and runs the main looper until a Callable holds, and shown()
 * builds such conditions from an activity class. setUp records the shared encoder width, height
 * and bitrate so that tearDown can put them back. tearDown also clears the saved definition
 * preferences and the manager's user and session, because these singletons outlive a single test.
 */
package com.galvito.livetelecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.app.LiveTelecastManager;
import com.galvito.livetelecast.rongcloudchat.RongCloudChatMgr;
import com.galvito.livetelecast.ui.FeedBackActivity;
import com.galvito.livetelecast.ui.MainActivity;
import com.galvito.livetelecast.ui.RecordingGuideActivity;
import com.galvito.livetelecast.ui.RecordingResolutionActivity;
import com.galvito.livetelecast.ui.RegisterVerificationFinshActivity;
import com.galvito.livetelecast.ui.SettingActivity;
import com.galvito.livetelecast.ui.TipsActivity;
import com.galvito.livetelecast.ui.UseHelpActivity;
import com.galvito.livetelecast.ui.XiaoMiAuthorityOne;
import com.galvito.livetelecast.ui.XiaoMiSettingActivity;
import com.galvito.livetelecast.ui.XiaoMiUseHelpActivity;
import com.galvito.livetelecast.utils.LiveTelecastConstant;
import com.galvito.werec.utils.WeRec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Settings, definition, feedback, help, the Xiaomi screens, stats, and the login-elsewhere tip.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {

    /**
     * Test-side driver for screens and the looper, made afresh in each setUp.
     */
    private Host host;
    /**
     * Encoder values as found before the test; settingsAreKeptAndShownAgain overwrites them on the
     * LiveTelecastConstant singleton, and tearDown writes them back.
     */
    private int width, height, bitrate;

    @Before
    public void setUp() throws Exception {
        // The backend has to be running before any screen calls it.
        BackendServer.start();
        host = new Host();
        // Snapshot taken before any test step can change the constants.
        LiveTelecastConstant c = LiveTelecastConstant.getInstance();
        width = c.getWidth();
        height = c.getHeight();
        bitrate = c.getBitrate();
    }

    @After
    public void tearDown() {
        // Restores the snapshot so the next test starts with the same encoder settings.
        LiveTelecastConstant c = LiveTelecastConstant.getInstance();
        c.setWidth(width);
        c.setHeight(height);
        c.setBitrate(bitrate);
        // The server and definition choices saved by these tests live in this file; commit writes
        // synchronously, so the next test reads the getInt defaults of 0 again.
        recPrefs().edit().clear().commit();
        // Drops the user and session that login and registration leave on the manager singleton.
        LiveTelecastManager.getInstance(RuntimeEnvironment.getApplication()).setUserDao(null);
        LiveTelecastManager.getInstance(RuntimeEnvironment.getApplication()).setSessionDao(null);
    }

    /**
     * Preferences file from which the tests read back the server choice (key_sp_server) and the
     * definition (key_sp_definition).
     */
    private static SharedPreferences recPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RecDefinitionOpenOrClose", Context.MODE_PRIVATE);
    }

    /**
     * Resource id the view's background was created from; the settings screens mark the chosen
     * option with btn_selected_light and the others with btn_not_selected.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * All text in a dialog's view tree, gathered by Host.texts from its decor view.
     */
    private static String text(Dialog dialog) {
        return Host.texts(dialog.getWindow().getDecorView());
    }

    /**
     * Condition for host.runUntil that becomes true once the top activity is an instance of type;
     * it is used where the screen change waits on asynchronous work.
     */
    private Callable<Boolean> shown(final Class<?> type) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(host.current());
            }
        };
    }

    /** The server choice and width, height and bitrate are kept and shown again. */
    @Test
    public void settingsAreKeptAndShownAgain() {
        // Settings are reached from the main screen so that confirming has a MainActivity to
        // return to.
        host.start(MainActivity.class);
        host.click(R.id.tv_setting);
        SettingActivity setting = host.current(SettingActivity.class);
        assertNotNull(setting);
        // With nothing saved yet, the first server option is the one shown selected.
        assertEquals(R.drawable.btn_selected_light, background(setting.findViewById(R.id.tv_our_server)));

        // Picks the second server; the three numbers are typed as text and read when confirm is
        // pressed.
        host.click(R.id.tv_ucloud_server);
        ((EditText) setting.findViewById(R.id.et_video_width)).setText("720");
        ((EditText) setting.findViewById(R.id.et_video_height)).setText("1280");
        ((EditText) setting.findViewById(R.id.et_bitrate)).setText("800");
        // Confirm returns to MainActivity. The second server is stored as 1 under key_sp_server,
        // and 720, 1280 and 800 land on LiveTelecastConstant.
        host.click(R.id.btn_confirm);
        assertNotNull(host.current(MainActivity.class));
        assertEquals(1, recPrefs().getInt("key_sp_server", 0));
        assertEquals(720, LiveTelecastConstant.getInstance().getWidth());
        assertEquals(1280, LiveTelecastConstant.getInstance().getHeight());
        assertEquals(800, LiveTelecastConstant.getInstance().getBitrate());

        // Reopening reads the saved state back: the highlight has moved to the second server and
        // the fields are refilled from the constants.
        host.click(R.id.tv_setting);
        setting = host.current(SettingActivity.class);
        assertEquals(R.drawable.btn_selected_light, background(setting.findViewById(R.id.tv_ucloud_server)));
        assertEquals(R.drawable.btn_not_selected, background(setting.findViewById(R.id.tv_our_server)));
        assertEquals("720", ((EditText) setting.findViewById(R.id.et_video_width)).getText().toString());
        assertEquals("1280", ((EditText) setting.findViewById(R.id.et_video_height)).getText().toString());
        assertEquals("800", ((EditText) setting.findViewById(R.id.et_bitrate)).getText().toString());
    }

    /** The definition picked from the settings is saved, shown selected, and labelled on the settings. */
    @Test
    public void definitionIsSavedAndLabelled() {
        // Started straight on the settings screen; the definition row is all this test needs.
        host.start(SettingActivity.class);
        host.click(R.id.ll_setting_definition);
        RecordingResolutionActivity resolution = host.current(RecordingResolutionActivity.class);
        assertNotNull(resolution);
        // A tap saves the choice at once, with no confirm step. Low definition is stored as -1,
        // and the highlight moves from standard to low.
        host.click(R.id.ll_low_definition);
        assertEquals(-1, recPrefs().getInt("key_sp_definition", 0));
        assertEquals(R.drawable.btn_selected_light, background(resolution.findViewById(R.id.tv_low_definition)));
        assertEquals(R.drawable.btn_not_selected, background(resolution.findViewById(R.id.tv_standard_definition)));

        // Back returns to the settings, which relabel the definition row from the saved value.
        host.click(R.id.btn_navagation_back);
        SettingActivity setting = host.current(SettingActivity.class);
        assertEquals("低清", ((TextView) setting.findViewById(R.id.tv_recording_resolution)).getText().toString());

        // A second visit restores the low-definition highlight from the preferences.
        host.click(R.id.ll_setting_definition);
        resolution = host.current(RecordingResolutionActivity.class);
        assertEquals(R.drawable.btn_selected_light, background(resolution.findViewById(R.id.tv_low_definition)));
    }

    /** Empty and over-long feedback are refused; a good one reaches the server and the screen closes. */
    @Test
    public void feedbackIsCheckedAndSent() {
        host.start(UseHelpActivity.class);
        host.click(R.id.tv_feedback);
        FeedBackActivity feedback = host.current(FeedBackActivity.class);
        assertNotNull(feedback);
        // Count the server already holds, so the test checks only its own addition.
        int before = BackendServer.feedback().size();

        // Submitting with the content empty is refused with a toast.
        host.click(R.id.btn_navagation_right);
        assertEquals("请填写反馈建议", ShadowToast.getTextOfLatestToast());
        // 121 characters, one past the 120-character limit that the second toast names.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 121; i++) {
            longText.append('字');
        }
        ((EditText) feedback.findViewById(R.id.et_feedback_content)).setText(longText);
        host.click(R.id.btn_navagation_right);
        assertEquals("最多填写120个字", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt reached the server.
        assertEquals(before, BackendServer.feedback().size());

        ((EditText) feedback.findViewById(R.id.et_feedback_content)).setText("OtherJobs 录制时没有声音");
        ((EditText) feedback.findViewById(R.id.et_feedback_info)).setText("qq 10086");
        // A valid submission is posted asynchronously and the screen finishes only after the
        // reply, so runUntil waits for the help screen beneath it.
        host.click(R.id.btn_navagation_right);
        assertTrue(host.runUntil(shown(UseHelpActivity.class)));
        List<Map<String, Object>> all = BackendServer.feedback();
        assertEquals(before + 1, all.size());
        // The newest entry, at index size - 1, carries the content and the contact exactly as
        // typed.
        assertEquals("OtherJobs 录制时没有声音", all.get(all.size() - 1).get("content"));
        assertEquals("qq 10086", all.get(all.size() - 1).get("contact"));
    }

    /** The recording guide opens the help, whose feedback icon opens the feedback screen. */
    @Test
    public void helpFromRecordingGuideLeadsToFeedback() {
        // The help link on the recording guide is the entry point tested here.
        host.start(RecordingGuideActivity.class);
        host.click(R.id.tv_use_help);
        UseHelpActivity help = host.current(UseHelpActivity.class);
        assertNotNull(help);
        assertTrue(Host.texts(help).contains("使用帮助"));
        TextView tips = (TextView) help.findViewById(R.id.tv_feedback_tips);
        // The tips text is a Spanned with exactly one ClickableSpan; calling its onClick acts as a
        // tap on the link without any layout hit-testing.
        Spanned text = (Spanned) tips.getText();
        assertTrue(text.toString().startsWith("如果在使用中遇到问题"));
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(tips);
        // The link starts the feedback screen through an intent, so the test waits for it to come
        // up.
        assertTrue(host.runUntil(shown(FeedBackActivity.class)));
        // Back from feedback lands on the help screen again.
        host.click(R.id.btn_navagation_back);
        assertNotNull(host.current(UseHelpActivity.class));
    }

    /**
     * The Xiaomi screens as far as a phone without MIUI and su goes: the MIUI guide leads to the first-generation
     * authorisation, whose root step and the MIUI help's authorisation answer that there is no root; the MIUI
     * help also leads to the feedback.
     */
    @Test
    public void xiaomiScreensWithoutRoot() {
        // On this simulated phone there is no su, so every root check ends at the no-root dialog.
        host.start(XiaoMiSettingActivity.class);
        host.click(R.id.btn_xiaomi_next);
        // The next button starts the first authorisation screen through an intent, hence the wait.
        assertTrue(host.runUntil(shown(XiaoMiAuthorityOne.class)));
        host.click(R.id.tv_next_one);
        // The root step answers with a dialog, read as the latest one that ShadowDialog recorded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog).contains("您还未获取ROOT权限，可下载"));
        assertTrue(text(dialog).contains("等进行ROOT"));
        // The dialog's confirm button only closes it.
        dialog.findViewById(R.id.btn_sure).performClick();
        assertFalse(dialog.isShowing());

        // A fresh help screen is started on top; the earlier screens are left beneath it.
        host.start(XiaoMiUseHelpActivity.class);
        host.click(R.id.btn_authority);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog).contains("您还未获取ROOT权限，可下载"));
        // Closed directly rather than through its button, so that the help screen's feedback link
        // can be clicked next.
        dialog.dismiss();
        host.click(R.id.tv_feedback);
        assertNotNull(host.current(FeedBackActivity.class));
    }

    /** Registering sends "AppUserRegister" with the new user's id to the stats server; the engine's
     *  info reaches the MTA stand-in. */
    @Test
    public void statsReachServerAndMta() {
        String mobile = "13700190025";
        // The registration-finish screen takes the phone number and invite code from the
        // verification step as extras; here the invite code is empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterVerificationFinshActivity.class)
                .putExtra("mobile", mobile).putExtra("invite_code", "");
        RegisterVerificationFinshActivity register = (RegisterVerificationFinshActivity) host.start(intent);
        ((EditText) register.findViewById(R.id.et_register_nickname)).setText("其他统计");
        ((EditText) register.findViewById(R.id.et_register_password)).setText("secret25");
        ((EditText) register.findViewById(R.id.et_register_agin_password)).setText("secret25");
        // Stats count before the click; it is final because the anonymous condition reads it.
        final int before = BackendServer.stats().size();
        // Registering sends its reports asynchronously, so the wait runs until the server's stats
        // list has grown by at least one.
        host.click(R.id.tv_register_finsh);
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BackendServer.stats().size() > before;
            }
        }));
        // The stat at index before is the first one this click added, and its user_id must equal
        // the one the server gave the new account.
        Map<String, Object> user = BackendServer.user(mobile);
        Map<String, Object> stat = BackendServer.stats().get(before);
        assertEquals("AppUserRegister", stat.get("msg_type"));
        assertEquals(user.get("user_id"), stat.get("user_id"));
        assertEquals("mobile", stat.get("from"));
        // Compared as an Integer 2, so the server has to hold the value as an Integer rather than
        // a Long.
        assertEquals(2, stat.get("platform"));

        // Clears the log so that only lines from the callback below are searched.
        ShadowLog.clear();
        // Calls the engine's static info callback directly; the app passes it on to StatService,
        // whose log lines must mention the event id and the message.
        WeRec.MtaInfoCallback(2001, 3, "OtherJobs fps");
        boolean tracked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatService")) {
            // The or-assignment keeps the flag true once any line has matched.
            tracked |= item.msg.contains("event_telecast") && item.msg.contains("OtherJobs fps");
        }
        assertTrue(tracked);
    }

    /** A login elsewhere: the chat is dropped, the header shows logged out and the tip says so. */
    @Test
    public void loginElsewhereShowsTip() {
        // Account created on the server before login so the credentials are accepted.
        BackendServer.addUser("13700190026", "secret26", "其他冲突");
        host.start(MainActivity.class);
        host.login("13700190026", "secret26");
        MainActivity main = host.current(MainActivity.class);
        assertNotNull(main);
        // Chat token the app saved at login under "<uid>_rc_token"; the server uses it to connect
        // a second client with the same account.
        int uid = LiveTelecastManager.getInstance(main).getUserDao().getUser_id();
        String token = LiveTelecastApplication.getInstance().getSharedPreferences().getString(uid + "_rc_token", "");
        assertNotNull(BackendServer.connectFromOtherClient(token));

        // The app reacts to the second connection by opening the tip screen.
        assertTrue(host.runUntil(shown(TipsActivity.class)));
        assertTrue(Host.texts(host.current()).contains("您的账号已在其他设备登录"));
        // Extra looper time lets the disconnect and the main screen's logged-out refresh finish
        // before they are checked.
        host.run(100);
        assertFalse(RongCloudChatMgr.getInstance().isConnected());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tv_logout).getVisibility());
        // OK closes the tip and returns to the main screen.
        host.click(R.id.dialog_ok);
        assertNotNull(host.current(MainActivity.class));
    }
}
