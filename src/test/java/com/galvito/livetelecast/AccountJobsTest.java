/*
 * Drives the app's account flows end to end under Robolectric: splash restore, phone login, the
 * three third-party logins, password reset by SMS code, registration with an avatar, the user
 * agreement page and logout. Each test clicks and types on the app's own screens through Host,
 * which steps the main looper in real time, while BackendServer stands in for the server and is
 * read back for sessions, users, stats and SMS codes. newLaunch simulates a process restart by
 * clearing in-memory login and chat state while keeping SharedPreferences, so tests that call it
 * check what survives on disk. The wait helpers fail through Host's fifteen-second limit rather
 * than hanging.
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
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.app.LiveTelecastManager;
import com.galvito.livetelecast.cropImage.CropImageActivity;
import com.galvito.livetelecast.rongcloudchat.RongCloudChatMgr;
import com.galvito.livetelecast.service.RongCloudService;
import com.galvito.livetelecast.ui.FindPsdActivity;
import com.galvito.livetelecast.ui.LoginPreActivity;
import com.galvito.livetelecast.ui.MainActivity;
import com.galvito.livetelecast.ui.RegisterVerificationFinshActivity;
import com.galvito.livetelecast.ui.RegisterWriterVerificationCodeActivity;
import com.galvito.livetelecast.ui.ResetPsdActivity;
import com.galvito.livetelecast.ui.StartActivity;
import com.galvito.livetelecast.ui.UserAgreementActivity;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import io.rong.imkit.RongIM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** The account jobs through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Seven characters, so it passes the length check that rejects the five-character "12345" in
     * the validation test.
     */
    private static final String PWD = "secret1";

    /**
     * Replaced by each newLaunch, so every launch starts with an empty activity stack, no pending
     * system request and no running services.
     */
    private Host host;

    /**
     * The backend is started before the first launch, so the app's first network calls have a
     * server to reach.
     */
    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        newLaunch();
    }

    /**
     * Some tests mark the third-party apps as installed; resetting all three keeps the next test
     * seeing none installed. The closing newLaunch finishes whatever screens the test left open.
     */
    @After
    public void tearDown() {
        WXAPIFactory.setAppInstalled(false);
        Tencent.setAppInstalled(false);
        WeiboShareSDK.setAppInstalled(false);
        newLaunch();
    }

    /** The process starts anew: what it kept in memory is gone, the preferences stay. */
    private void newLaunch() {
        // Null only on the first call, from setUp.
        if (host != null) {
            host.finishAll();
        }
        // Clearing the manager's user and session objects drops the in-memory login, while the
        // werec and application preferences stay, as after a real process restart.
        LiveTelecastManager.getInstance(RuntimeEnvironment.getApplication()).setUserDao(null);
        LiveTelecastManager.getInstance(RuntimeEnvironment.getApplication()).setSessionDao(null);
        // The chat client and the manager's connected flag are both reset, so any isConnected
        // check afterwards reflects only what the new launch did.
        RongIM.getInstance().getRongIMClient().disconnect();
        RongCloudChatMgr.getInstance().setConnected(false);
        // Without this, getTextOfLatestToast could return a toast from before the restart and
        // satisfy a later wait too early.
        ShadowToast.reset();
        host = new Host();
    }

    /**
     * Steps the device until the top activity is of the given type and returns it cast. The
     * failure message names the screen shown at timeout, which is usually the quickest clue to
     * where a flow went.
     */
    private <T extends Activity> T waitFor(final Class<T> type) {
        assertTrue("waiting for " + type.getSimpleName() + ", shown: " + host.current(), host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(host.current());
            }
        }));
        return host.current(type);
    }

    /**
     * The view is looked up on whichever activity is on top at each step; if that activity lacks
     * the id, the cast view is null and Host.runUntil rethrows the resulting exception as
     * IllegalStateException.
     */
    private void waitForText(final int id, final String text) {
        assertTrue("waiting for " + text, host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView view = (TextView) host.current().findViewById(id);
                return view.getVisibility() == View.VISIBLE && text.equals(view.getText().toString());
            }
        }));
    }

    /**
     * Only the latest toast counts, so a matching toast already replaced by a newer one is missed
     * and the wait times out.
     */
    private void waitForToast(final String text) {
        assertTrue("waiting for toast " + text + ", last: " + ShadowToast.getTextOfLatestToast(), host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }));
    }

    /**
     * Sets the text directly with no key events, which is enough for screens that read the field
     * when a button is clicked.
     */
    private void type(int id, String text) {
        ((EditText) host.current().findViewById(id)).setText(text);
    }

    /** Logs in on the login screen that is shown. */
    private void loginHere(String mobile, String password) {
        // Assumes the login screen is already on top; it returns once the success toast appears,
        // not once the screen changes.
        type(R.id.et_login_pre_account, mobile);
        type(R.id.et_login_pre_password, password);
        host.click(R.id.bt_pre_login);
        waitForToast("登入成功");
    }

    /**
     * The app's preference file for the saved login; the tests read user_id, user_name,
     * user_nickname, user_session and user_psd from it.
     */
    private static SharedPreferences werec() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("werec", Context.MODE_PRIVATE);
    }

    /**
     * Checks only the home screen's views, not the manager's login flag, so it also works while
     * the flag is still settling.
     */
    private void assertLoggedIn(MainActivity main, String nickname) {
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_logout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_login).getVisibility());
        TextView name = (TextView) main.findViewById(R.id.tv_user_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(nickname, name.getText().toString());
    }

    /**
     * Unlike assertLoggedIn, this also checks the manager's flag, so a hidden login button with a
     * stale flag still fails.
     */
    private void assertLoggedOut(MainActivity main) {
        assertFalse(LiveTelecastManager.getInstance(main).isLogin());
        assertEquals(View.GONE, main.findViewById(R.id.tv_logout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tv_user_name).getVisibility());
    }

    // ---------------------------------------------------------------------------------------------
    // Splash

    @Test
    public void splashWithoutSavedLoginOpensLoggedOutHome() {
        host.start(StartActivity.class);
        // After half a second the splash must still be on top, so it does not forward straight
        // away.
        host.run(500);
        assertNotNull(host.current(StartActivity.class));
        assertLoggedOut(waitFor(MainActivity.class));
    }

    @Test
    public void splashRestoresSavedLoginAndFetchesATokenTheChatServerKnows() throws Exception {
        BackendServer.addUser("13611000101", PWD, "账号启动甲");
        host.start(MainActivity.class);
        host.login("13611000101", PWD);
        // Default 0 is returned if no user was saved; the cached chat token key is built from this
        // id, e.g. id 7 gives "7_rc_token".
        int uid = werec().getInt("user_id", 0);
        String rcToken = (String) BackendServer.user("13611000101").get("rc_token");
        SharedPreferences defaults = LiveTelecastApplication.getInstance().getSharedPreferences();
        // The login stored the server's chat token under the user-keyed entry in the application's
        // preferences.
        assertEquals(rcToken, defaults.getString(uid + "_rc_token", ""));
        // the cached token is one the chat server no longer knows
        defaults.edit().putString(uid + "_rc_token", "stale").commit();

        // After the restart the splash finds a saved login whose token is stale; the later asserts
        // require it to end up connected with the server's token stored again in place of "stale".
        newLaunch();
        host.start(StartActivity.class);
        MainActivity main = waitFor(MainActivity.class);
        assertEquals("登入成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(host.service(RongCloudService.class));
        assertTrue(RongCloudChatMgr.getInstance().isConnected());
        // The chat user id is the saved user id with a "tt_" prefix.
        assertEquals("tt_" + uid, RongCloudChatMgr.getInstance().getRongCloudUserId());
        assertEquals(rcToken, defaults.getString(uid + "_rc_token", ""));
        // The session the manager holds after the restore is the one saved in werec, not a new
        // one.
        assertEquals(werec().getString("user_session", ""), LiveTelecastManager.getInstance(main).getSession_ID());
        assertLoggedIn(main, "账号启动甲");

        // a slow phone: the chat has answered, but the home screen is still to come when the splash's
        // six seconds run out; the restored login stays
        newLaunch();
        host.start(StartActivity.class);
        // A plain sleep runs no looper work, so the splash's timed tasks pile up and then all run
        // in the first steps of waitFor, imitating a device too slow to keep up.
        Thread.sleep(5300);
        main = waitFor(MainActivity.class);
        // Gives any remaining timed splash work time to fire after the home screen is shown; the
        // login must still hold afterwards.
        host.run(1500);
        assertTrue(LiveTelecastManager.getInstance(main).isLogin());
        assertLoggedIn(main, "账号启动甲");
    }

    @Test
    public void splashWithAFailedTokenRequestOpensLoggedOutHome() {
        BackendServer.addUser("13611000102", PWD, "账号启动乙");
        host.start(MainActivity.class);
        host.login("13611000102", PWD);
        int uid = werec().getInt("user_id", 0);
        // With no cached token the splash must ask the server for one, and expiring the sessions
        // makes that request fail.
        LiveTelecastApplication.getInstance().getSharedPreferences().edit().remove(uid + "_rc_token").commit();
        BackendServer.expireSessions("13611000102");

        newLaunch();
        host.start(StartActivity.class);
        MainActivity main = waitFor(MainActivity.class);
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast must start with the login-failure prefix and carry the server's code 10004.
        assertTrue(toast, toast.startsWith("登录失败，") && toast.contains("10004"));
        assertFalse(RongCloudChatMgr.getInstance().isConnected());
        assertLoggedOut(main);
    }

    // ---------------------------------------------------------------------------------------------
    // Phone login

    @Test
    public void loginScreenRefusesEmptyShortAndNonMobileInput() {
        host.start(MainActivity.class);
        host.click(R.id.btn_login);
        LoginPreActivity login = waitFor(LoginPreActivity.class);
        EditText account = (EditText) login.findViewById(R.id.et_login_pre_account);
        EditText password = (EditText) login.findViewById(R.id.et_login_pre_password);

        // The checks run in a fixed order: empty account, empty password, short password, then a
        // number that is not a mobile number; each step fixes the previous error so the next one
        // is reached.
        type(R.id.et_login_pre_account, "");
        host.click(R.id.bt_pre_login);
        assertEquals(login.getString(R.string.login_user_hint), account.getError().toString());

        type(R.id.et_login_pre_account, "13611000201");
        host.click(R.id.bt_pre_login);
        assertEquals(login.getString(R.string.login_pass_hint), password.getError().toString());

        type(R.id.et_login_pre_password, "12345");
        host.click(R.id.bt_pre_login);
        assertEquals(login.getString(R.string.pwd_length), password.getError().toString());

        // Same length as a valid number but starting with 2, so only the mobile-number check can
        // reject it.
        type(R.id.et_login_pre_account, "23611000201");
        type(R.id.et_login_pre_password, PWD);
        host.click(R.id.bt_pre_login);
        assertEquals(login.getString(R.string.login_wrong_num), account.getError().toString());
        // Gives any request a chance to start; the login screen must stay on top and isShowing
        // must stay false.
        host.run(300);
        assertEquals(login, host.current());
        assertFalse(login.isShowing());
    }

    @Test
    public void phoneLoginSavesTheUserConnectsTheChatAndShowsTheNickname() {
        BackendServer.addUser("13611000202", PWD, "账号登录");
        host.start(MainActivity.class);
        host.click(R.id.btn_login);
        waitFor(LoginPreActivity.class);
        type(R.id.et_login_pre_account, "13611000202");
        type(R.id.et_login_pre_password, "wrong11");
        // A wrong password leaves the user on the login screen with the server's message, and the
        // retry on the same screen must then succeed.
        host.click(R.id.bt_pre_login);
        waitForToast("登录失败，密码错误");
        assertNotNull(host.current(LoginPreActivity.class));

        type(R.id.et_login_pre_password, PWD);
        host.click(R.id.bt_pre_login);
        MainActivity main = waitFor(MainActivity.class);
        assertEquals("登入成功", ShadowToast.getTextOfLatestToast());
        assertTrue(RongCloudChatMgr.getInstance().isConnected());
        assertNotNull(host.service(RongCloudService.class));
        Map<String, Object> user = BackendServer.user("13611000202");
        assertEquals(user.get("user_id"), werec().getInt("user_id", 0));
        assertEquals("13611000202", werec().getString("user_name", ""));
        // Only the account name is saved; the password is never written to werec at all.
        assertFalse(werec().contains("user_psd"));
        assertEquals("账号登录", werec().getString("user_nickname", ""));
        // The backend maps each live session id to its user id, so this proves the saved session
        // is one the server issued for this user.
        assertEquals(user.get("user_id"), BackendServer.sessions().get(werec().getString("user_session", "")));
        assertLoggedIn(main, "账号登录");
    }

    // ---------------------------------------------------------------------------------------------
    // Third-party login

    @Test
    public void thirdPartyLoginWithoutTheAppsShowsTheirMessages() {
        host.start(MainActivity.class);
        host.click(R.id.btn_login);
        waitFor(LoginPreActivity.class);
        // None of the apps is installed here (tearDown set the flags false). The WeChat and Weibo
        // buttons each show their own message; the QQ button shows nothing checked here and simply
        // leaves the user on the login screen, logged out.
        host.click(R.id.ib_pre_login_method_weixin);
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        host.click(R.id.ib_pre_login_method_weibo);
        assertEquals("Auth exception : Weibo is not installed", ShadowToast.getTextOfLatestToast());
        host.click(R.id.ib_pre_login_method_qq);
        host.run(300);
        assertNotNull(host.current(LoginPreActivity.class));
        assertFalse(LiveTelecastManager.getInstance(host.current()).isLogin());
    }

    /** Opens the login screen from the home screen and taps a third-party button. */
    private void tapThirdParty(int id) {
        host.start(MainActivity.class);
        host.click(R.id.btn_login);
        waitFor(LoginPreActivity.class);
        host.click(id);
    }

    /** The oauth login ran: the user is logged in on the home screen and counted as a new user. */
    private void assertThirdPartyLoggedIn(String channel, String nicknamePrefix) {
        // Waits first for the home screen, then for the manager's login flag, then runs briefly so
        // the home views catch up before they are checked.
        MainActivity main = waitFor(MainActivity.class);
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LiveTelecastManager.getInstance(host.current()).isLogin();
            }
        }));
        host.run(200);
        int uid = LiveTelecastManager.getInstance(main).getUserDao().getUser_id();
        assertEquals(uid, (int) BackendServer.sessions().get(LiveTelecastManager.getInstance(main).getSession_ID()));
        // Third-party users get a nickname of the channel prefix plus their user id, e.g. prefix +
        // 42 for user 42.
        assertLoggedIn(main, nicknamePrefix + uid);
        boolean counted = false;
        // The OR keeps the result true if any stats row is a registration event from this channel
        // for this user.
        for (Map<String, Object> row : BackendServer.stats()) {
            counted |= "AppUserRegister".equals(row.get("msg_type")) && channel.equals(row.get("from"))
                    && Integer.valueOf(uid).equals(row.get("user_id"));
        }
        assertTrue("stats: " + BackendServer.stats(), counted);
    }

    @Test
    public void qqLoginLogsTheUserIn() throws Exception {
        Tencent.setAppInstalled(true);
        tapThirdParty(R.id.ib_pre_login_method_qq);
        // the backend refuses the login: the wait ends with its message, and the next try logs in
        assertTrue(Tencent.completePendingLogin("", "qq-token", 7776000));
        waitForToast("登录失败，第三方登录失败");
        // After the refusal the login screen must not still be showing its wait.
        assertFalse(host.current(LoginPreActivity.class).isShowing());
        host.click(R.id.ib_pre_login_method_qq);
        // The second tap starts a new pending login, which this time carries a real open id.
        assertTrue(Tencent.completePendingLogin("qq-open-0301", "qq-token", 7776000));
        assertThirdPartyLoggedIn("qq", "QQ用户");
    }

    @Test
    public void weChatLoginLogsTheUserIn() {
        WXAPIFactory.setAppInstalled(true);
        tapThirdParty(R.id.ib_pre_login_method_weixin);
        // Answers the pending WeChat request with an auth code; the app then logs in through the
        // backend.
        assertTrue(WXAPIFactory.answerPendingReq("wx-code-0302"));
        assertThirdPartyLoggedIn("weixin", "微信用户");
    }

    @Test
    public void weiboLoginLogsTheUserIn() {
        WeiboShareSDK.setAppInstalled(true);
        tapThirdParty(R.id.ib_pre_login_method_weibo);
        // Completes the pending Weibo authorization with a uid and a token valid for 3600 seconds.
        assertTrue(SsoHandler.completePendingAuth("weibo-uid-0303", "weibo-token", 3600));
        assertThirdPartyLoggedIn("weibo", "微博用户");
    }

    // ---------------------------------------------------------------------------------------------
    // Forgotten password

    @Test
    public void forgottenPasswordIsResetThroughTheSmsCode() {
        BackendServer.addUser("13611000401", PWD, "账号忘记");
        host.start(MainActivity.class);
        host.click(R.id.btn_login);
        waitFor(LoginPreActivity.class);
        host.click(R.id.tv_login_forget_password);
        waitFor(FindPsdActivity.class);

        // An unregistered number gets the not-registered hint and no SMS.
        type(R.id.et_phone_num, "13611000499");
        host.click(R.id.tv_get_verify_code);
        waitForText(R.id.tv_hint, "该手机号未注册");

        type(R.id.et_phone_num, "13611000401");
        host.click(R.id.tv_get_verify_code);
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BackendServer.lastSmsCode("13611000401") != null;
            }
        }));
        String code = BackendServer.lastSmsCode("13611000401");
        // Picks a code sure to differ from the real one: "111111" if the sent code is "000000",
        // otherwise "000000".
        type(R.id.et_verify_code, code.equals("000000") ? "111111" : "000000");
        host.click(R.id.tv__register_commit_next);
        waitForText(R.id.tv_hint, "验证码输入有误或已超时，请重新获取");

        type(R.id.et_verify_code, code);
        host.click(R.id.tv__register_commit_next);
        ResetPsdActivity reset = waitFor(ResetPsdActivity.class);
        // The reset screen gets the number through the "mobile" extra.
        assertEquals("13611000401", reset.getIntent().getStringExtra("mobile"));
        type(R.id.et_reset_password, "newpass2");
        type(R.id.et_reset_again_password, "newpass2");
        host.click(R.id.tv_reset_psd_commit);
        waitFor(LoginPreActivity.class);

        // The old password must now be refused before the new one logs in.
        type(R.id.et_login_pre_account, "13611000401");
        type(R.id.et_login_pre_password, PWD);
        host.click(R.id.bt_pre_login);
        waitForToast("登录失败，密码错误");
        loginHere("13611000401", "newpass2");
        assertLoggedIn(waitFor(MainActivity.class), "账号忘记");
    }

    // ---------------------------------------------------------------------------------------------
    // Register

    @Test
    public void registerWithAvatarLogsTheNewUserInAndTheAccountLogsInByPhone() throws Exception {
        BackendServer.addUser("13611000501", PWD, "账号已有");
        host.start(MainActivity.class);
        host.click(R.id.btn_login);
        waitFor(LoginPreActivity.class);
        // Opens registration from the login screen; the invite code typed below must reach the
        // stored user.
        host.click(R.id.tv_login_not_accout);
        waitFor(RegisterWriterVerificationCodeActivity.class);
        type(R.id.et_phone_num, "13611000502");
        host.click(R.id.tv_get_verify_code);
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BackendServer.lastSmsCode("13611000502") != null;
            }
        }));
        type(R.id.et_verify_code, BackendServer.lastSmsCode("13611000502"));
        type(R.id.et_invite_code, "INV0502");
        host.click(R.id.tv__register_commit_next);
        RegisterVerificationFinshActivity finish = waitFor(RegisterVerificationFinshActivity.class);

        // the avatar: a photo picked from the phone's documents, cut on the app's crop screen
        host.click(R.id.register_head_icon);
        // The second item of the avatar chooser opens the document picker, which Host holds as a
        // system request because its intent names no component of this app.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        host.run(100);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, host.systemRequest().getAction());
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo0502.jpg");
        photo.getParentFile().mkdirs();
        // Writes a 640×480 JPEG where the picker result points, so the crop screen has a real
        // image to load.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Hands the picked file back to the waiting activity, which then opens the crop screen.
        host.answerSystemRequest(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(CropImageActivity.class);
        host.click(R.id.btn_crop_confirm);
        waitFor(RegisterVerificationFinshActivity.class);

        // Reuses the existing user's nickname first to trigger the duplicate-nickname hint before
        // retrying.
        type(R.id.et_register_nickname, "账号已有");
        type(R.id.et_register_password, "regpass1");
        type(R.id.et_register_agin_password, "regpass1");
        host.click(R.id.rb_register_select_man);
        host.click(R.id.tv_register_finsh);
        waitForText(R.id.tv_hint, "该昵称已存在");

        type(R.id.et_register_nickname, "账号新人");
        host.click(R.id.tv_register_finsh);
        waitFor(LoginPreActivity.class);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // After registering, the manager already holds the new user, even though the app returns
        // to the login screen.
        assertEquals("账号新人", LiveTelecastManager.getInstance(host.current()).getUserDao().getNickName());
        Map<String, Object> user = BackendServer.user("13611000502");
        assertEquals("账号新人", user.get("nickname"));
        // Choosing the male radio button is stored by the backend as "m".
        assertEquals("m", user.get("gender"));
        assertEquals("INV0502", user.get("invite_code"));
        assertNotNull(BackendServer.image((String) user.get("big_avatar")));
        // The avatar was uploaded and stored under a name ending in .jpg.
        assertTrue((String) user.get("big_avatar"), ((String) user.get("big_avatar")).endsWith(".jpg"));

        loginHere("13611000502", "regpass1");
        assertLoggedIn(waitFor(MainActivity.class), "账号新人");
    }

    // ---------------------------------------------------------------------------------------------
    // User agreement

    @Test
    public void agreementLinkOpensTheAgreementPage() {
        host.start(LoginPreActivity.class);
        host.click(R.id.tv_login_not_accout);
        waitFor(RegisterWriterVerificationCodeActivity.class);
        host.click(R.id.tv_register_privacy_deal);
        UserAgreementActivity agreement = waitFor(UserAgreementActivity.class);
        WebView web = (WebView) agreement.findViewById(R.id.webview);
        // The agreement screen must load exactly this page in its WebView.
        assertEquals("http://m.livecast.example/user/protocol/", shadowOf(web).getLastLoadedUrl());
        // The screen's back button must return to registration, not further.
        host.click(R.id.btn_navagation_back);
        waitFor(RegisterWriterVerificationCodeActivity.class);
    }

    // ---------------------------------------------------------------------------------------------
    // Logout

    @Test
    public void logoutEndsTheSessionAndTheNextStartIsLoggedOut() {
        BackendServer.addUser("13611000801", PWD, "账号注销");
        host.start(MainActivity.class);
        host.login("13611000801", PWD);
        final MainActivity main = waitFor(MainActivity.class);
        assertLoggedIn(main, "账号注销");
        // Captured before logout so the wait can check that the server dropped this exact session.
        final String session = werec().getString("user_session", "");
        assertTrue(BackendServer.sessions().containsKey(session));

        host.click(R.id.tv_logout);
        // Logout ends asynchronously, so the wait covers both the server dropping the session and
        // the home view switching back.
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !BackendServer.sessions().containsKey(session) && main.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE;
            }
        }));
        // The chat service must be destroyed, not just disconnected.
        assertNull(host.service(RongCloudService.class));
        assertFalse(RongCloudChatMgr.getInstance().isConnected());
        // The default "x" tells an empty value from a removed key: password and session must be
        // set to "", not removed.
        assertEquals("", werec().getString("user_psd", "x"));
        assertEquals("", werec().getString("user_session", "x"));
        // The account name stays saved after logout.
        assertEquals("13611000801", werec().getString("user_name", ""));
        assertLoggedOut(main);

        // With the session cleared, the splash after a restart must open a logged-out home.
        newLaunch();
        host.start(StartActivity.class);
        assertLoggedOut(waitFor(MainActivity.class));
    }
}
