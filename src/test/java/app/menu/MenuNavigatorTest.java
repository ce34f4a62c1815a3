/*
 * Robolectric tests that start the app through AppRunner against a local LibraryApiStub server,
 * tap menu keys and check the outcome of each menu. The checked outcome is the content fragment's
 * URL, the started intent, the alert shown or the stored session. Each test gets a fresh server
 * and activity, and tearDown stops the server so the next test can bind the same port. Some tests
 * stop the server partway through to reach the communication-failure path.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;

import eco.app.suwonlibrary.AppRunner;
import eco.app.suwonlibrary.MainActivity;
import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.common.web.HomePageWebView;
import kr.co.eco.common.nfc.NfcActivity;
import libraryapi.LibraryApiStub;
import util.SessionUtils;

// 앱 시작 화면에서 메뉴를 눌러, 대역 API 와 함께 각 메뉴가 하는 일을 확인한다
@RunWith(RobolectricTestRunner.class)
public class MenuNavigatorTest {
    // hong / hong1234 를 암호화해 URL 인코딩한 값
    private static final String USER = "&userId=TiAe3Y7cnbJU83cQ0Gn0ng%3D%3D&password=RC061ps%2FXy8ICAfXj3ZMMg%3D%3D";
    /**
     * Same text as SessionUtils.showLoginRequired. An alert equal to it shows that a login guard
     * fired.
     */
    private static final String PROMPT = "로그인이 필요한 서비스입니다.\n로그인 하시겠습니까?";
    /**
     * Every reservation page URL is this prefix plus the encoded credentials, then the page path.
     */
    private static final String RESERVE = "https://reserve.library.example/appLogin.do?app=Y" + USER + "&returnUrl=";
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = LibraryApiStub.start(LibraryApiStub.PORT);
        activity = AppRunner.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Steps go to AppRunner.step one at a time, in order. A step is a menu key, ok, or
     * login:id/password.
     */
    private void tap(String... steps) throws InterruptedException {
        for (String step : steps) {
            AppRunner.step(activity, step);
        }
    }

    private void login() throws InterruptedException {
        // The card menu opens the login dialog while logged out, and the next step submits the
        // account the stub accepts.
        tap("LIB_MOBILECARD", "login:hong/hong1234");
    }

    private void store(String key, String value) {
        // commit rather than apply, so the value is written before the next tap reads it. A null
        // value removes the key, which tests use to clear the login flag.
        activity.getSharedPreferences(SessionUtils.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private String shownUrl() {
        // Relies on the content fragment's view being the WebView itself, as UrlRequest returns
        // it.
        return shadowOf((WebView) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()).getLastLoadedUrl();
    }

    private String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was shown or the latest one was dismissed, so tests can
        // assert that no alert is up.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private Intent started() {
        // Each call consumes the intent it returns. The next call gets the following intent, or
        // null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertWebView(String title, String url) {
        Intent intent = started();
        // Checks the target class and both extras that HomePageWebView reads.
        assertEquals(HomePageWebView.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(url, intent.getStringExtra("webViewUrl"));
    }

    @Test
    public void libraryPagesShowInContentArea() throws Exception {
        // Each row holds a menu key, the expected title and the expected path under the mobile
        // site.
        String[][] pages = {{"LIB_NOTICE", "공지사항", "notice/list.do"}, {"LIB_INFO", "도서관정보", "libInfo.do"},
                {"LIB_SERVICE_INF", "도서관 서비스", "libService.do"}};
        for (String[] page : pages) {
            tap(page[0]);
            assertEquals(page[1], activity.getTitle());
            assertEquals("https://www.library.example/m/" + page[2], shownUrl());
        }
    }

    @Test
    public void settingsShowsMemberAndLogsOut() throws Exception {
        login();
        tap("SETTINGS");
        TextView user = activity.findViewById(R.id.settings_user);
        assertEquals("로그인 아이디: hong", user.getText().toString());
        activity.findViewById(R.id.settings_logout).performClick();
        assertEquals("로그인되어 있지 않습니다.", user.getText().toString());
        // A guarded menu prompting after logout shows that the login flag was cleared, not only
        // the label.
        tap("LIB_NEW_BOOK");
        assertEquals(PROMPT, alert());
    }

    @Test
    public void catalogPagesGetEncryptedBorrowerNumber() throws Exception {
        login();
        tap("LIB_NEW_BOOK");
        // userName is an encrypted value and comes out identical on every run only because
        // CryptoHelper's key and IV are fixed. manageCode comes from the login response.
        assertEquals("https://www.library.example/discovery/accessionBook?login=Y&userName=B%2FmFxPA6Y1CLyrh6HTXQ2g%3D%3D&manageCode=MA" + USER + "&app=1", shownUrl());
        tap("LIB_LOAN_BEST");
        assertEquals("https://www.library.example/discovery/popularBook/monthBook?login=Y&userName=B%2FmFxPA6Y1CLyrh6HTXQ2g%3D%3D&manageCode=MA" + USER + "&app=1", shownUrl());
    }

    @Test
    public void ebookOpensOutsidePageWithBorrowerNumber() throws Exception {
        login();
        tap("EBOOK");
        // The e-book link carries the plain id and the borrower number and library code returned
        // at login. It opens through an intent rather than the content area.
        assertEquals("https://ebook.library.example/elibrary-front/frontapi/mmbrLnkg.ink?param_1=hong&param_3=2019000123&libraryCode=141001",
                started().getDataString());
    }

    @Test
    public void magazineFallsBackToStoreWithoutApp() throws Exception {
        // Needs no login. Accepting the notice with the magazine app absent starts the store
        // listing instead.
        tap("LIB_MAGAZINE");
        assertEquals("도서관 매거진(전자 잡지) 앱으로 연동됩니다.\n미설치 시 playStore로 이동합니다.", alert());
        tap("ok");
        assertEquals("market://details?id=com.moazine.b2b.library", started().getDataString());
    }

    @Test
    public void facebookLogsUsageAndOpensPage() throws Exception {
        // System.out is swapped for a buffer to capture the usage log. It is restored in finally,
        // even if the tap throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            tap("FACEBOOK");
        } finally {
            System.setOut(out);
        }
        // trim drops surrounding whitespace such as a trailing line break.
        assertEquals("이용 로그: gubun=46 deviceType=android", printed.toString("UTF-8").trim());
        assertWebView("도서관 페이스북", "https://www.facebook.com/examplelibrary");
    }

    @Test
    public void mobileCardAsksLoginThenShowsCard() throws Exception {
        tap("LIB_MOBILECARD");
        // While logged out, the card menu opens the login dialog instead of the card.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("LibLoginPopupDialog"));
        tap("login:hong/hong1234", "LIB_MOBILECARD");
        // The library name comes from the stored code through the parallel resource arrays.
        assertEquals("도서관: 한빛시 중앙도서관\n아이디: hong\n회원증 번호: 2019000123", alert());
    }

    @Test
    public void mediaBookOpensWithLibraryName() throws Exception {
        login();
        tap("LIB_MEDIABOOK");
        // The library name is URL-encoded as UTF-8 so it matches the app's encoding.
        assertWebView("미디어북", "https://mediabook.library.example/m/login.do?mUserId=hong&mUserName="
                + URLEncoder.encode("한빛시 중앙도서관", "UTF-8") + "&mUserPwd=YOUR_MEDIABOOK_PASSWORD");
    }

    @Test
    public void outsideLinksOpenInBrowserAfterConfirm() throws Exception {
        // Each row holds a menu key and the page it must open in a browser after confirmation.
        String[][] links = {{"LIB_EBOOK_NEWS", "https://ebook.library.example/m/index.do"}, {"GYUNGGI_EBOOK", "https://ebook.library.kr"},
                {"GYUNGGI_SUBS_EBOOK", "https://cyberlibrary.dkyobobook.co.kr/main.ink"}};
        for (String[] link : links) {
            tap(link[0]);
            // Nothing starts before the confirmation alert is accepted.
            assertNull(started());
            tap("ok");
            Intent intent = started();
            assertEquals(link[1], intent.getDataString());
            assertNull(intent.getPackage()); // Chrome 이 없으면 아무 브라우저
        }
    }

    @Test
    public void directLoanSendsHashedToken() throws Exception {
        login();
        tap("DIRECT_LOAN");
        // Recomputes SHA-256 of the stored token. BigInteger with signum 1 reads the digest as
        // positive, and %064X gives 64 uppercase hex digits with leading zeros kept.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(SessionUtils.getToken(activity).getBytes("UTF-8"));
        assertEquals("https://loan.library.example/directLoan.do?userId=hong&token=" + String.format("%064X", new BigInteger(1, digest)),
                started().getDataString());
    }

    @Test
    public void reservationPagesOpenInApp() throws Exception {
        login();
        // Each row holds a menu key and the path with its expected manageCd value, which is empty
        // for the camping page.
        String[][] pages = {{"CULTURE_EVENT", "/lecture/lectureList.do?manageCd=MA"}, {"PRUNSOOP_RESERVE", "/camping/campingFacilityList.do?manageCd="},
                {"SEAT_STATUS", "/seat/readRoomSeatGuide.do?manageCd=MA"}, {"DIGITAL_READING_ROOM", "/seat/digitalRoomGuide.do?manageCd=MA"}};
        for (String[] page : pages) {
            tap(page[0]);
            assertEquals(RESERVE + page[1] + "&app=1", shownUrl());
        }
    }

    @Test
    public void regionSearchOpensWithUserId() throws Exception {
        login();
        tap("REGION_TOTAL_SEARCH");
        assertWebView("지역도서 통합검색", "https://search.library.example/m/regionSearch.do?userid=hong");
    }

    @Test
    public void nfcLoanOpensAfterServerCheck() throws Exception {
        login();
        tap("NFC_LOAN");
        // The server check passes for the logged-in account, so the NFC screen starts with the
        // name and number as extras.
        Intent intent = started();
        assertEquals(NfcActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("한빛시 중앙도서관", intent.getStringExtra("libName"));
        assertEquals("2019000123", intent.getStringExtra("userNo"));
    }

    @Test
    public void loginFromPromptChecksPasswordAndStoresSession() throws Exception {
        tap("EBOOK");
        assertEquals(PROMPT, alert());
        // Accepts the prompt, then submits a wrong password. The alert shows the server's message
        // and no library code is stored.
        tap("ok", "login:hong/wrong");
        assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", alert());
        assertNull(SessionUtils.getLibCode(activity));
        tap("login:hong/hong1234");
        // A correct login dismisses the dialog, so its tag no longer resolves.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("LibLoginPopupDialog"));
        assertEquals("141001", SessionUtils.getLibCode(activity));
        tap("EBOOK");
        assertNotNull(started());
    }

    @Test
    public void unknownOrNullKeyOpensNothingAndNextTapWorks() throws Exception {
        // Null and unknown keys go straight to MenuNavigator. settle lets any pending work finish
        // before the test checks that nothing opened.
        MenuNavigator.navigate(activity, null);
        MenuNavigator.navigate(activity, "UNKNOWN");
        AppRunner.settle();
        assertNull(started());
        assertNull(alert());
        tap("LIB_NOTICE");
        assertEquals("공지사항", activity.getTitle());
    }

    // 로그인 여부가 없거나 "n" 이면 로그인 안내만 뜬다
    @Test
    public void loginGuardedKeysPromptWhenLoggedOut() throws Exception {
        String[] keys = {"LIB_NEW_BOOK", "LIB_LOAN_BEST", "EBOOK", "LIB_MEDIABOOK", "DIRECT_LOAN", "CULTURE_EVENT",
                "PRUNSOOP_RESERVE", "SEAT_STATUS", "REGION_TOTAL_SEARCH"};
        for (String key : keys) {
            // EBOOK gets a lowercase n while the other keys have the flag removed, covering both
            // logged-out states.
            store(SessionUtils.KEY_LOGIN_YN, key.equals("EBOOK") ? "n" : null);
            tap(key);
            assertEquals(key, PROMPT, alert());
            assertNull(key, started());
            // Nothing is added to the content area either.
            assertNull(key, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        }
    }

    // 도서관 부호, 로그인, 자료실 정보 순서
    @Test
    public void digitalReadingRoomChecksInOrder() throws Exception {
        tap("DIGITAL_READING_ROOM");
        assertEquals("도서관 부호를 찾을 수 없습니다.", alert());
        // This code is in the library list but has no room info, so once logged in the third check
        // fails.
        store("lib_code", "141002");
        tap("DIGITAL_READING_ROOM");
        assertEquals(PROMPT, alert());
        store(SessionUtils.KEY_LOGIN_YN, "Y");
        tap("DIGITAL_READING_ROOM");
        assertEquals("자료실 정보를 지원하지 않는 도서관입니다.", alert());
    }

    // 도서관 부호, 도서관의 NFC 대출 여부, 로그인, NFC 단말 순서
    @Test
    public void nfcLoanChecksInOrder() throws Exception {
        tap("NFC_LOAN");
        assertEquals("도서관 부호를 찾을 수 없습니다.", alert());
        // This library has no NFC loan, so the check stops before asking for login.
        store("lib_code", "141002");
        tap("NFC_LOAN");
        assertEquals("NFC 대출을 지원하지 않는 도서관입니다.", alert());
        store("lib_code", "141001");
        tap("NFC_LOAN");
        assertEquals(PROMPT, alert());
        store(SessionUtils.KEY_LOGIN_YN, "Y");
        // Clearing the NFC manager's adapter field makes the device look as if it has no NFC
        // hardware.
        ReflectionHelpers.setField(activity.getSystemService(Context.NFC_SERVICE), "mAdapter", null); // NFC 없는 단말
        tap("NFC_LOAN");
        assertEquals("NFC를 지원하지 않는 단말기입니다.", alert());
    }

    @Test
    public void nfcLoanNeedsAdapterOnAndServerYes() throws Exception {
        login();
        // With the adapter off, the app opens NFC settings and shows a toast instead of calling
        // the server.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
        tap("NFC_LOAN");
        assertEquals(Settings.ACTION_NFC_SETTINGS, started().getAction());
        assertEquals("NFC 기능을 활성화 시켜주십시오.", ShadowToast.getTextOfLatestToast());
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        // The server does not accept this borrower number for the stored library, so the check
        // fails with the server's message.
        store(SessionUtils.KEY_USER_NO, "2020000456"); // 다른 도서관의 대출자
        tap("NFC_LOAN");
        assertEquals("해당 도서관의 대출 회원이 아닙니다.", alert());
        assertNull(started());
        // With the server stopped, the same tap now shows the communication error.
        server.stop(0);
        tap("NFC_LOAN");
        assertEquals(activity.getString(R.string.msg_can_not_communication), alert());
    }

    @Test
    public void ebookAuthShowsServerMessageOrCommunicationError() throws Exception {
        login();
        // An id the stub does not know gets the server's own message from the authentication call.
        store(SessionUtils.KEY_USER_ID, "nobody");
        tap("LIB_NEW_BOOK");
        assertEquals("등록되지 않은 이용자입니다.", alert());
        server.stop(0);
        tap("EBOOK");
        assertEquals(activity.getString(R.string.msg_can_not_communication), alert());
        assertNull(started());
    }
}
