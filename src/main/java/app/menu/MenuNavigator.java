/*
 * Maps a menu key string to the screen, dialog or external app it should open, with login and
 * per-library checks read from LibraryPrefs and SessionUtils. navigate is the single entry point:
 * it clears a static flag, runs one switch branch, then restores the flag. Branches that need
 * server data start an AsyncTask, which shows a spinner, calls ApiClient off the UI thread, and in
 * onPostExecute restores the same flag and opens the result. Several branches end in
 * openAuthenticatedUrl, which appends encrypted credentials to a base URL and shows it in a
 * WebNavigator fragment.
 */
package app.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import model.LibraryInfo;
import info.LibInfoFragment;
import info.LibServiceFragment;
import info.NoticeFragment;
import dialog.LibCardDialog;
import dialog.LibLoginDialog;
import settings.SettingsFragment;
import crypto.CryptoHelper;
import prefs.LibraryPrefs;
import navigation.WebNavigator;
import response.ApiResponse;
import util.SessionUtils;
import nfc.NfcState;
import network.ApiClient;
import web.UrlRequest;

import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.common.web.HomePageWebView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kr.co.eco.common.nfc.NfcActivity;

/**
 * 메뉴 클릭 시 이동 담당.
 * 이를 통해 각 메뉴 별로 프로세싱이 가능함
 */

public class MenuNavigator {

    /**
     * Process-wide guard shared by every caller and by both tasks below. True means navigate may
     * run; false means a call is in progress, and any further call returns at once.
     */
    private static boolean navigating = true;

    /**
     * Dispatches one menu key. Unknown keys fall to default and do nothing. A null key returns
     * before the guard is touched, so it never blocks later calls.
     */
    public static void navigate(FragmentActivity activity, String type)
    {
        try {
            if (type == null) {
                return;
            }

            if (!navigating) {
                return;
            }
            navigating = false; //중복 클릭 방지용

            // Branches that need the server only start a task here; their page opens later, from
            // that task's onPostExecute.
            switch (type) {
                case "LIB_NOTICE":
                    NoticeFragment noticeFragment = new NoticeFragment();
                    WebNavigator.showFragment(activity, noticeFragment, "공지사항");
                    break;
                case "LIB_INFO":
                    LibInfoFragment libInfoFragment = new LibInfoFragment();
                    WebNavigator.showFragment(activity, libInfoFragment, "도서관정보");
                    break;
                case "LIB_SERVICE_INF":
                    Fragment libServiceFragment = LibServiceFragment.newInstance();
                    WebNavigator.showFragment(activity, libServiceFragment, "도서관 서비스");
                    break;
                case "LIB_NEW_BOOK":
                {
                    // The user counts as logged in when the stored flag equals "y" ignoring case.
                    // So "Y" and "y" pass, while null, "N" or "" show the login prompt. The other
                    // login-gated branches below use the same test.
                    String loginYn = new LibraryPrefs(activity.getBaseContext()).getLoginYn();
                    if ((loginYn == null) || !(loginYn.equalsIgnoreCase("y"))){
                        SessionUtils.showLoginRequired(activity);
                        break;
                    }
                    String userId = SessionUtils.getUserId(activity.getBaseContext(), false);
                    // The id goes to EbookAuthTask as params[0], and the menu key goes in through
                    // the constructor. After the server replies, onPostExecute uses the key to
                    // pick the destination URL.
                    new EbookAuthTask(activity, type).execute(userId);
                    break;
                }
                case "LIB_LOAN_BEST":
                {
                    // Same flow as LIB_NEW_BOOK. Only the key differs, and in EbookAuthTask it
                    // selects the popular-books path.
                    String loginYn = new LibraryPrefs(activity.getBaseContext()).getLoginYn();
                    if ((loginYn == null) || !(loginYn.equalsIgnoreCase("y"))){
                        SessionUtils.showLoginRequired(activity);
                        break;
                    }
                    String userId = SessionUtils.getUserId(activity.getBaseContext(), false);
                    new EbookAuthTask(activity, type).execute(userId);
                    break;
                }
                //도서관 매거진은 다른 앱으로 연동
                case "LIB_MAGAZINE":
                    // The dialog is left cancelable, so back or an outside tap closes it without
                    // launching anything.
                    new AlertDialog.Builder(activity)
                            .setTitle("알림")
                            .setMessage("도서관 매거진(전자 잡지) 앱으로 연동됩니다.\n미설치 시 playStore로 이동합니다.")
                            .setPositiveButton("확인", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    try{
                                        // This custom-scheme intent reaches the magazine app only
                                        // if an installed app claims the scheme. Otherwise
                                        // startActivity throws ActivityNotFoundException and the
                                        // catch below runs.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("libmagazine://libmagazine"));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(intent);
                                    }catch(ActivityNotFoundException e){
                                        // The fallback opens the app's store listing through the
                                        // market: scheme.
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.moazine.b2b.library"));
                                        activity.startActivity(i);
                                    }
                                }
                            }).create().show();

                    break;
                case "FACEBOOK":
                    // Logs the tap in the background with a fixed service code; the result is not
                    // awaited before the web view opens.
                    new ServiceLogTask(activity).execute("46");
                    // Opens the page inside HomePageWebView, which gets the URL and title from
                    // these two extras.
                    Intent facebookIntent = new Intent(activity, HomePageWebView.class);
                    facebookIntent.putExtra("webViewUrl", "https://www.facebook.com/examplelibrary");
                    facebookIntent.putExtra("title", "도서관 페이스북");
                    activity.startActivity(facebookIntent);
                    break;

                case "LIB_MOBILECARD":
                    // Whether a card exists is judged by the stored user number. Null or
                    // whitespace-only shows the login dialog; anything else shows the card dialog.
                    // The tags identify each dialog in the fragment manager.
                    LibraryPrefs libraryPrefs = new LibraryPrefs(activity.getApplicationContext());
                    String cardNumber = libraryPrefs.getUserNo();
                    if( cardNumber == null ||  cardNumber.trim().length() == 0 ){
                        LibLoginDialog popupDialog = new LibLoginDialog();
                        popupDialog.show(activity.getSupportFragmentManager(), "LibLoginPopupDialog");
                    }else{
                        LibCardDialog libCardDialog = new LibCardDialog();
                        libCardDialog.show(activity.getSupportFragmentManager(), "LibCardPopupDialog");
                    }
                    break;

                case "LIB_MEDIABOOK":
                {
                    String loginYn = new LibraryPrefs(activity.getBaseContext()).getLoginYn();
                    if ((loginYn == null) || !(loginYn.equalsIgnoreCase("y"))){
                        SessionUtils.showLoginRequired(activity);
                        break;
                    }


                    // Unlike the ebook branches, this reads the id with true and passes the
                    // activity itself as the context.
                    String userId = SessionUtils.getUserId(activity, true);
                    new ServiceLogTask(activity).execute("41");
                    // The mUserName parameter below carries the name of the library stored under
                    // the current library code. If getLibrary returns null, getName throws
                    // NullPointerException, the outer catch restores the guard, and nothing opens.
                    LibraryInfo libraryInfo = new LibraryPrefs(activity).getLibrary(SessionUtils.getLibCode(activity));
                    String userName = libraryInfo.getName();
                    Intent mediaBookIntent = new Intent(activity, HomePageWebView.class);
                    // The resource URL is followed directly by '?', so it is expected to have no
                    // query of its own. The user id is appended as is; only the name is
                    // URL-encoded.
                    String mediaBookUrl = activity.getResources().getString(R.string.url_media_book) + "?mUserId=" + userId + "";
                    mediaBookUrl += "&mUserName=" + SessionUtils.urlEncode(userName) + "";
                    mediaBookUrl += "&mUserPwd=YOUR_MEDIABOOK_PASSWORD";
                    mediaBookIntent.putExtra("webViewUrl", mediaBookUrl);
                    mediaBookIntent.putExtra("title", "미디어북");
                    activity.startActivity(mediaBookIntent);
                }
                    break;

                case "LIB_EBOOK_NEWS":
                    // Resolved before the dialog is built so the click listener can capture it as
                    // an effectively final local.
                    String ebookNewsUrl = activity.getResources().getString(R.string.url_lib_ebook);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("외부 링크 이동");
                    builder.setMessage("한빛시 E-BOOK 자료관은 브라우저로 실행됩니다.\n이동하시겠습니까?");
                    // Made non-cancelable, so only the two buttons close the dialog.
                    builder.setCancelable(false);
                    builder.setPositiveButton("확인",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Opens in whichever app handles the view intent, outside this
                                    // app.
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ebookNewsUrl)));
                                }
                            });
                    builder.setNegativeButton("취소",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog linkDialog = builder.create();
                    linkDialog.show();
                    break;
                case "EBOOK":
                {
                    String loginYn = new LibraryPrefs(activity.getBaseContext()).getLoginYn();
                    if(loginYn == null || !(loginYn.equalsIgnoreCase("y"))){
                        SessionUtils.showLoginRequired(activity);
                        break;
                    }
                    String userId = SessionUtils.getUserId(activity.getBaseContext(), false);
                    new EbookAuthTask(activity, type).execute(userId);
                    break;
                }
                case "DIRECT_LOAN":
                {
                    String loginYn = new LibraryPrefs(activity.getBaseContext()).getLoginYn();
                    if(loginYn == null || !(loginYn.equalsIgnoreCase("y"))){
                        SessionUtils.showLoginRequired(activity);
                        break;
                    }
                    String token = SessionUtils.getToken(activity);
                    // The token is hashed and upper-cased, then placed with the user id into the
                    // format placeholders of the direct-loan string resource.
                    Uri directLoanUri = Uri.parse(activity.getResources().getString(R.string.url_direct_loan, SessionUtils.getUserId(activity, true), SessionUtils.hash(token).toUpperCase()));
                    Intent directLoanIntent = new Intent(Intent.ACTION_VIEW, directLoanUri);
                    // First tries one specific browser package. If that package is not installed,
                    // clearing the package lets the system choose any handler.
                    directLoanIntent.setPackage("com.android.chrome");
                    try {
                        activity.startActivity(directLoanIntent);
                    } catch (ActivityNotFoundException ex) {
                        directLoanIntent.setPackage(null);
                        activity.startActivity(directLoanIntent);
                    }
                    break;
                }
                // Both keys share the login check and the base URL; they differ only in the
                // returnUrl appended. Both inner paths replace the starting value of addParam.
                case "CULTURE_EVENT":
                case "PRUNSOOP_RESERVE":                //프런숲 예약 화면
                {
                    String loginYn = new LibraryPrefs(activity.getBaseContext()).getLoginYn();
                    if ((loginYn == null) || !(loginYn.equalsIgnoreCase("y"))){
                        SessionUtils.showLoginRequired(activity);
                        break;
                    }

                    String addParam = "&returnUrl=";
                    switch (type) {
                        case "CULTURE_EVENT":
                            // For example, a manage code of A1 gives
                            // "&returnUrl=/lecture/lectureList.do?manageCd=A1".
                            addParam = "&returnUrl=/lecture/lectureList.do?manageCd=" + SessionUtils.getManageCode(activity);
                            break;
                        case "PRUNSOOP_RESERVE":
                            // This path ends at "manageCd=" with no code appended.
                            addParam = "&returnUrl=/camping/campingFacilityList.do?manageCd=";
                            break;
                    }

                    // openAuthenticatedUrl adds userId, password, this returnUrl and app=1 after
                    // the base URL.
                    openAuthenticatedUrl(activity, activity.getResources().getString(R.string.url_prunsoop_reserve), addParam);
                    break;
                }
                case "SEAT_STATUS":
                {
                    SessionUtils.getStoredValue(activity, activity.getString(R.string.lib_code));
                    String loginYn = new LibraryPrefs(activity.getBaseContext()).getLoginYn();
                    if((loginYn == null) || !(loginYn.equalsIgnoreCase("y"))){
                        SessionUtils.showLoginRequired(activity);
                        break;
                    }
                    // Uses the same base URL as the reservation branch, pointed at the
                    // reading-room seat page for the current manage code.
                    openAuthenticatedUrl(activity, activity.getResources().getString(R.string.url_prunsoop_reserve), "&returnUrl=/seat/readRoomSeatGuide.do?manageCd=" + SessionUtils.getManageCode(activity));
                    break;
                }
                case "REGION_TOTAL_SEARCH":
                {
                    String loginYn = new LibraryPrefs(activity.getBaseContext()).getLoginYn();
                    if ((loginYn == null) || !(loginYn.equalsIgnoreCase("y"))){
                        SessionUtils.showLoginRequired(activity);
                        break;
                    }
                    // Sends its own fixed service code to the usage log before the search page
                    // opens.
                    new ServiceLogTask(activity).execute("47");
                    LibraryInfo regionLibrary = new LibraryPrefs(activity).getLibrary(SessionUtils.getLibCode(activity));
                    if (regionLibrary != null) regionLibrary.getName();
                    String regionSearchUrl = activity.getResources().getString(R.string.url_region_search);
                    // The user id is appended without encoding after the search resource URL.
                    regionSearchUrl += "?userid=" + SessionUtils.getUserId(activity, true) + "";
                    Intent regionSearchIntent = new Intent(activity, HomePageWebView.class);
                    regionSearchIntent.putExtra("webViewUrl", regionSearchUrl);
                    regionSearchIntent.putExtra("title", "지역도서 통합검색");
                    activity.startActivity(regionSearchIntent);
                    break;
                }

                case "DIGITAL_READING_ROOM":
                {
                    // The library code is checked before login, so a device with no stored code
                    // sees the code alert even when logged out.
                    String libCode = SessionUtils.getLibCode(activity.getBaseContext());
                    if ((libCode == null) || (libCode.trim().length() == 0)){
                        SessionUtils.showAlert(activity, "알림", "도서관 부호를 찾을 수 없습니다.", "확인");
                        break;
                    }
                    LibraryInfo libraryInfo = new LibraryPrefs(activity.getBaseContext()).getLibrary(libCode);
                    String loginYn = new LibraryPrefs(activity.getBaseContext()).getLoginYn();
                    if ((loginYn == null) || !(loginYn.equalsIgnoreCase("y"))){
                        SessionUtils.showLoginRequired(activity);
                        break;
                    }

                    // The library's room info must be non-blank text. A library without it gets an
                    // alert instead of the page.
                    if ((libraryInfo == null) || (libraryInfo.getRoomInfo() == null) || (libraryInfo.getRoomInfo().trim().length() == 0)) {
                        SessionUtils.showAlert(activity, "알림", "자료실 정보를 지원하지 않는 도서관입니다.", "확인");
                        break;
                    }
                    openAuthenticatedUrl(activity, activity.getResources().getString(R.string.url_prunsoop_reserve), "&returnUrl=/seat/digitalRoomGuide.do?manageCd=" + SessionUtils.getManageCode(activity));

                    break;
                }

                case "GYUNGGI_EBOOK":
                    // builder and linkDialog were declared under LIB_EBOOK_NEWS. Cases without
                    // braces share the switch block's scope, so they are reassigned here rather
                    // than redeclared, and each is set before use on this path.
                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle("경기도사이버도서관으로 이동");
                    builder.setMessage("경기도사이버도서관 회원으로 로그인 후 이용 가능합니다.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("확인",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ebook.library.kr"));
                                    // Same launch pattern as DIRECT_LOAN: one browser package
                                    // first, then any handler.
                                    intent.setPackage("com.android.chrome");
                                    try {
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        intent.setPackage(null);
                                        activity.startActivity(intent);
                                    }
                                }
                            });
                    builder.setNegativeButton("취소",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    linkDialog = builder.create();
                    linkDialog.show();
                    break;
                case "GYUNGGI_SUBS_EBOOK":

                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle("외부 링크 이동");
                    builder.setMessage("경기도 도서관 구독형전자책은\n외부 브라우저로 연동됩니다.");
                    builder.setPositiveButton("확인",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // setPackage returns the intent itself, so the chained call
                                    // still yields the intent to launch.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cyberlibrary.dkyobobook.co.kr/main.ink")).setPackage("com.android.chrome");
                                    try {
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        intent.setPackage(null);
                                        activity.startActivity(intent);
                                    }
                                }
                            }).setNegativeButton( "취소", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).setCancelable( false );
                    linkDialog = builder.create();
                    linkDialog.show();
                    break;
                case "SETTINGS":                                                      //설정은 공통처리
                    SettingsFragment settingsFragment = new SettingsFragment();
                    WebNavigator.showFragment(activity, settingsFragment, "설정" );
                    break;
                // The checks run in this order: library code, the library's NFC-loan flag, login,
                // NFC hardware, NFC enabled. The first failing check alerts and breaks. Example: a
                // logged-out user at a library without NFC loan sees the unsupported-library
                // alert, not the login prompt.
                case "NFC_LOAN": {                                           //전자퀵대출 도서관별 권한 조회필요
                    String libCode = SessionUtils.getLibCode(activity.getBaseContext());
                    if ((libCode == null) || (libCode.trim().length() == 0)){
                        SessionUtils.showAlert(activity, "알림", "도서관 부호를 찾을 수 없습니다.", "확인");
                        break;
                    }
                    LibraryInfo libraryInfo = new LibraryPrefs(activity.getBaseContext()).getLibrary(libCode);
                    // Only "Y" or "y" enables NFC loan. Missing library info or a null flag counts
                    // as unsupported.
                    if( libraryInfo == null || libraryInfo.getNfcLoanYn()==null || !libraryInfo.getNfcLoanYn().equalsIgnoreCase("Y")) {
                        SessionUtils.showAlert(activity, "알림","NFC 대출을 지원하지 않는 도서관입니다.", "확인");
                        break;
                    }
                    String loginYn = new LibraryPrefs(activity.getBaseContext()).getLoginYn();
                    if ((loginYn == null) || !(loginYn.equalsIgnoreCase("y"))){
                        SessionUtils.showLoginRequired(activity);
                        break;
                    }

                    // NFC 기능 사용 가능한 폰 확인하는 부분
                    NfcManager nfcManager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
                    // getDefaultAdapter returns null when the device has no NFC hardware.
                    NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

                    if (nfcAdapter == null) {
                        SessionUtils.showAlert(activity, "알림", "NFC를 지원하지 않는 단말기입니다.", "확인");
                        break;
                    }
                    // NFC 사용 중지된 단말인지 확인
                    if (!nfcAdapter.isEnabled()) {
                        // Sends the user to the system NFC settings and stops. The menu has to be
                        // tapped again once NFC is on.
                        activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                        Toast.makeText(activity, "NFC 기능을 활성화 시켜주십시오.",
                                Toast.LENGTH_LONG).show();
                        break;
                    }

                    //각 페이지전환하기 위한 변수
                    NfcState.page = 9;

                    // Runs after NfcState.page has been set above. The task confirms the user with
                    // the server and, on result "Y", opens NfcActivity.
                    new NfcLoanTask(activity).execute();

                    break;
                }
                default:
                    break;
            }
            // Every break lands here, so synchronous branches free the guard before returning. The
            // tasks set it to true again in their onPostExecute.
            navigating = true;
        } catch (NullPointerException e) {
            // Only NullPointerException is caught. It restores the guard so that a null in any
            // branch does not lock out later taps.
            navigating = true;
        }
    }

    /**
     * Sends one usage-log request per execute. It keeps the activity only to read string
     * resources.
     */
    public static class ServiceLogTask extends AsyncTask<String, Void, Void> {
        private Activity activity;

        public ServiceLogTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Exactly one code is expected. execute with no arguments would throw
            // ArrayIndexOutOfBoundsException on the background thread.
            final String gubun = params[0];

            // The base resource is followed directly by "serviceName=" with nothing inserted, so
            // the resource supplies any separator before it.
            StringBuffer sb = new StringBuffer();
            sb.append(activity.getString(R.string.url_suwon_web));
            sb.append("serviceName=MB_10_04_01_SERVICE");
            sb.append("&deviceType=" + activity.getString(R.string.device_type));
            sb.append("&gubun=" + gubun);

            // The response is discarded; nothing reports success or failure.
            ApiClient.request(sb.toString());
            return null;
        }
    }

/**
 * Checks NFC-loan eligibility: it reads the stored library code and user number in the background,
 * calls the service, then either launches NfcActivity or shows an alert. Fields are written in
 * doInBackground and read in onPostExecute, and AsyncTask makes those writes visible on the UI
 * thread.
 */
private static class NfcLoanTask extends AsyncTask<String, Integer, ApiResponse> {
    private Activity activity = null;
    private ProgressDialog progressDialog = null;
    private String libCode = null;
    private String libName = null;
    private String userNo = null;

    public NfcLoanTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // show can throw BadTokenException when the activity window is gone. The exception is
        // swallowed so the task still runs.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("이용자 정보 확인 중입니다.");
        try{ progressDialog.show(); } catch (WindowManager.BadTokenException | IllegalArgumentException e){ System.out.println("예외 발생"); }
    }

    @Override
    protected ApiResponse doInBackground(String... params) {
        // A blank code returns null. Because onPostExecute tests libCode first, this is reported
        // as a missing code rather than as a network failure.
        libCode = SessionUtils.getStoredValue(activity.getBaseContext(), activity.getResources().getString(R.string.lib_code));
        if( libCode == null || libCode.trim().length() == 0 )
            return null;

        LibraryPrefs libraryPrefs = new LibraryPrefs( activity.getBaseContext() );

        // libName stays null when no library is found, and NfcActivity then receives a null
        // libName extra.
        LibraryInfo libraryInfo = libraryPrefs.findLibrary(libCode);

        if( libraryInfo != null )
            libName = libraryInfo.getName();

        // Returning null here, with libCode set, leads onPostExecute to the user-number alert.
        userNo = libraryPrefs.getUserNo();
        if( userNo == null || userNo.trim().length() == 0 )
            return null;

        StringBuffer sb = new StringBuffer();
        sb.append(activity.getResources().getString(R.string.url_suwon_web));
        sb.append("serviceName=MB_12_01_01_SERVICE");
        sb.append("&libUserNo=" + userNo );
        sb.append("&libCode=" + libCode );
        sb.append("&deviceType=" + activity.getResources().getString(R.string.device_type));

        // A null or non-success result from ApiClient.request becomes the communication-failure
        // alert.
        return ApiClient.request(sb.toString());
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        // isShowing is also checked, since show may have failed in onPreExecute.
        if (progressDialog != null && progressDialog.isShowing() && !isCancelled())
        {
            try { progressDialog.dismiss(); } catch (WindowManager.BadTokenException | IllegalArgumentException e){ System.out.println("예외 발생"); }
        }

        // Releases the navigate guard before any of the early returns below.
        navigating = true;

        if( isCancelled() == true )
            return;

        // Local causes are checked before the server result: code, user number, transport, then
        // result. Example: with no stored user number, the user-number alert appears even though
        // the response is null.
        if( libCode == null || libCode.trim().length() == 0 ){
            SessionUtils.showAlert(activity, "알림", "도서관 부호를 확인 할 수 없습니다.", "확인");
            return;
        }

        if( userNo == null || userNo.trim().length() == 0){
            SessionUtils.showAlert(activity, "알림", "대출자 번호를 확인 할 수 없습니다.", "확인");
            return;
        }

        if( response == null || !response.isSuccess() ){
            SessionUtils.showAlert(activity, "알림", activity.getResources().getString(R.string.msg_can_not_communication), "확인");
            return;
        }

        // Only an exact, case-sensitive "Y" opens NfcActivity, unlike the login check. The library
        // name, user number and tab number 1 go along as extras.
        if( response.getResult() != null && response.getResult().equals("Y") ) {

            Intent intent = new Intent(activity, NfcActivity.class );
            intent.putExtra("libName",  libName);
            intent.putExtra("userNo", userNo);
            intent.putExtra("tabNum", 1);
            activity.startActivity(intent);

        }else{
            // Fallback text used when the server gives no message; an empty message counts as
            // none.
            String strMsg = "오류입니다.";
            if( response.getMessage() != null && response.getMessage().length() != 0 )
                strMsg = response.getMessage();

            SessionUtils.showAlert(activity, "알림", strMsg, "확인");
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}

    /**
     * Looks up the user's library number on the server from the user id, then opens a destination
     * chosen by menuKey. EBOOK opens an external ebook page; the book-list keys open an
     * authenticated in-app web page.
     */
    private static class EbookAuthTask extends AsyncTask<String, Integer, ApiResponse> {
        private FragmentActivity host = null;
        private ProgressDialog progressDialog = null;
        private String userId = null;
        private String menuKey = null;
        private String userNo = null;

        public EbookAuthTask(FragmentActivity host, String menuKey) {
            this.host = host;
            this.menuKey = menuKey;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(host);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("이용자 정보 확인 중입니다.");
            // Cancelling the spinner, for example with the back key, cancels the task. AsyncTask
            // then calls onCancelled instead of onPostExecute, so no page opens.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            try { progressDialog.show(); } catch (WindowManager.BadTokenException | IllegalArgumentException e){ System.out.println("예외 발생"); }
        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            // No params or a null id returns null, which onPostExecute shows as a communication
            // failure.
            if( params.length == 0 )
                return null;

            userId = params[0];
            if( userId != null ) {
                StringBuffer sb = new StringBuffer();
                sb.append(host.getResources().getString(R.string.url_suwon_web));
                sb.append("serviceName=MB_03_01_03_SERVICE");

                sb.append("&libUserId=" + userId);
                sb.append("&deviceType=" + host.getResources().getString(R.string.device_type));

                // Uses requestData because onPostExecute reads the reply's data payload as the
                // user number.
                return ApiClient.requestData(sb.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            String ebookUrl = null;
            if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
                try { progressDialog.dismiss(); } catch (WindowManager.BadTokenException | IllegalArgumentException e){ System.out.println("예외 발생"); }
            }

            navigating = true;

            // A transport failure or a non-success response ends here, before the result code is
            // inspected.
            if( response == null || !response.isSuccess() ){
                SessionUtils.showAlert(host, "알림", host.getResources().getString(R.string.msg_can_not_communication), "확인");
                return;
            }

            if( response.getResult() != null && response.getResult().equals("Y") && response.getData() != null ){
                // The payload is cast to String, so a payload of another type would throw
                // ClassCastException here.
                userNo = (String)response.getData();
                // For EBOOK with a non-blank number, the app leaves for the ebook site. Other
                // keys, or a blank number, continue. Example: EBOOK with result "Y" but a blank
                // number passes the checks below and then returns silently at the final else.
                if( userNo != null && userNo.trim().length() != 0 && menuKey.equalsIgnoreCase("EBOOK")){
                    String libCode = SessionUtils.getLibCode(host);
                    ebookUrl = "https://ebook.library.example/elibrary-front/frontapi/mmbrLnkg.ink?param_1=" + userId + "&param_3=" + userNo +"&libraryCode=" + libCode;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ebookUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    host.startActivity(intent);
                    return;
                }
            }

            // Reached only when the direct EBOOK launch did not happen.
            if( response.getResult() == null ){
                SessionUtils.showAlert(host, "오류", "오류입니다", "확인");
                return;
            }

            // "N" with a non-empty message shows the server's message. "N" without one, or any
            // other code, continues to the URL branches, with userNo possibly still null.
            if( response.getResult().equals("N") && (response.getMessage() != null) && (response.getMessage().length() != 0) ){
                SessionUtils.showAlert(host, "오류", response.getMessage(), "확인");
                return;
            }

            // Starts as the plain id and is replaced by its encrypted form when encryption
            // succeeds.
            String eId = SessionUtils.getUserId(host, false);
            String userName;
            try{
                CryptoHelper cryptoHelper = new CryptoHelper(host);
                cryptoHelper.init();
                // userName holds the encrypted user number, not a name. If any step throws, the
                // catch sets userName back to the plain userNo, and eId keeps whatever it held
                // when the failure happened.
                userName = cryptoHelper.encrypt(userNo);
                eId = cryptoHelper.encrypt(eId);
            }catch(InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | IOException | NullPointerException e){
                // 암호화 실패 시 원래 번호 사용
                userName = userNo;
            }
            userName = SessionUtils.urlEncode(userName);
            SessionUtils.urlEncode(eId);
            // The manage code is appended unencoded to each URL below.
            String manageCode = SessionUtils.getStoredValue(host, host.getString(R.string.lib_manage_code));
            // The key match ignores case. EBOOK and any unlisted key return here with nothing
            // opened.
            if( menuKey.equalsIgnoreCase("LIB_LOAN_BEST") ) {
                ebookUrl = host.getResources().getString(R.string.url_suwon_lib_web);
                ebookUrl += "discovery/popularBook/monthBook?login=Y&userName=" + userName;
                ebookUrl += "&manageCode=" + manageCode;
            } else if( menuKey.equalsIgnoreCase("LIB_NEW_BOOK") ) {
                ebookUrl = host.getResources().getString(R.string.url_suwon_lib_web);
                ebookUrl += "discovery/accessionBook?login=Y&userName=" + userName;
                ebookUrl += "&manageCode=" + manageCode;
            } else if( menuKey.equalsIgnoreCase("RECOMMEND_BOOK") ) {
                ebookUrl = host.getResources().getString(R.string.url_suwon_lib_web);
                ebookUrl += "discovery/libBook/librarianBook?login=Y&userName=" + userName;
                ebookUrl += "&manageCode=" + manageCode;
            } else {
                return;
            }
            // Extra params are empty, so only the credential and app parameters follow the built
            // URL.
            openAuthenticatedUrl(host, ebookUrl,"");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    // 로그인 정보를 덧붙인 주소를 웹 화면으로 연다
    private static void openAuthenticatedUrl(FragmentActivity host, String baseUrl, String extraParams) {
        // Builds the final URL in this order: base, userId, password unless excluded, extra
        // params, then app=1. Each piece starts with "&", so baseUrl must already contain a query.
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);

        // The value stored under the rec_key resource key is what goes out as the password
        // parameter.
        String uPwd = SessionUtils.getStoredValue(host, host.getResources().getString(R.string.rec_key));
        String uId = SessionUtils.getUserId(host, false);

        // uPwd is encrypted before uId, so a failure on uId leaves uPwd encrypted and uId plain. A
        // null uPwd throws NullPointerException at trim, and both stay plain.
        try {
            CryptoHelper cryptoHelper = new CryptoHelper(host);
            cryptoHelper.init();
            uPwd = cryptoHelper.encrypt(uPwd.trim());
            uId = cryptoHelper.encrypt(uId.trim());
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | IOException | NullPointerException e) {
            // 실패 시 그때까지의 값을 그대로 사용
        }

        url.append("&userId=" + SessionUtils.urlEncode(uId));

        // The password is left out only when the base URL contains the literal "?userName=".
        // Example: the EbookAuthTask URLs contain "?login=Y&userName=", which does not match, so
        // they get a password too.
        if (!baseUrl.contains("?userName=")) {
            url.append("&password=" + SessionUtils.urlEncode(uPwd));
        }

        Log.d("main", "Ids.toString() == " + uId);

        // Extra params come after the credentials, and app=1 is always last.
        url.append(extraParams);
        url.append("&app=1");

        // Wraps the URL in UrlRequest and shows it with an empty title through WebNavigator.
        UrlRequest request = UrlRequest.newInstance(url.toString());
        WebNavigator.showFragment(host, request, "");
    }
}
