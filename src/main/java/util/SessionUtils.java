/*
 * Shared helpers over the single session preferences file: getters for stored login values, URL
 * encoding, SHA-256 hex hashing, a plain alert, and a login prompt that opens LibLoginDialog.
 * Every getter returns null when its key was never stored or the file was cleared. The library and
 * manage code keys are string resources, while the other keys are constants here, so writers must
 * use the same keys when saving.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import dialog.LibLoginDialog;
import eco.app.suwonlibrary.R;

/**
 * 저장값(세션) 조회와 공통 알림창.
 */
public class SessionUtils {
    // 모든 저장값은 이 파일 하나에 있다
    public static final String PREFS_NAME = "lib_session";
    /**
     * LibLoginDialog writes under these same constants that the getters read, so changing one
     * value breaks that pairing.
     */
    public static final String KEY_LOGIN_YN = "login_yn";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_NO = "user_no";
    public static final String KEY_TOKEN = "token";

    public static String getStoredValue(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    // encode 가 true 이면 URL 인코딩한 아이디
    public static String getUserId(Context context, boolean encode) {
        String userId = getStoredValue(context, KEY_USER_ID);
        // With encode true, a missing id reaches urlEncode as null, which URLEncoder.encode does
        // not accept.
        return encode ? urlEncode(userId) : userId;
    }

    public static String getLibCode(Context context) {
        return getStoredValue(context, context.getString(R.string.lib_code));
    }

    public static String getManageCode(Context context) {
        return getStoredValue(context, context.getString(R.string.lib_manage_code));
    }

    public static String getToken(Context context) {
        return getStoredValue(context, KEY_TOKEN);
    }

    public static String urlEncode(String text) {
        try {
            // Turns spaces into + and reserved characters into percent escapes; for example a/b
            // becomes a%2Fb. UTF-8 is always available, so the catch only rethrows as unchecked.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // SHA-256 (16진수)
    public static String hash(String text) {
        try {
            // Any input gives 32 digest bytes, which print as 64 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (byte b : digest) {
                // %02x keeps leading zeros, so 0x0a prints as 0a. A negative byte prints as its
                // unsigned value; for example -1 gives ff.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void showAlert(Activity activity, String title, String message, String button) {
        // show builds and displays the dialog in one step. The button has no listener, so it only
        // closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    // 로그인 안내 후 확인을 누르면 로그인 창
    public static void showLoginRequired(final FragmentActivity activity) {
        // Confirming adds LibLoginDialog under the tag LibLoginPopupDialog through the activity's
        // fragment manager, which is why a FragmentActivity is required. Cancel only closes the
        // prompt.
        new AlertDialog.Builder(activity)
                .setTitle("알림")
                .setMessage("로그인이 필요한 서비스입니다.\n로그인 하시겠습니까?")
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new LibLoginDialog().show(activity.getSupportFragmentManager(), "LibLoginPopupDialog");
                    }
                })
                .setNegativeButton("취소", null)
                .show();
    }
}
