/*
 * Reads stored login values through SessionUtils and finds a library in the built-in resource
 * arrays by its code. getLibrary treats lib_codes, lib_names, lib_room_infos and lib_nfc_loan_yns
 * as parallel arrays. The index of the matching code picks the entry from each of the other
 * arrays.
 */
package prefs;

import android.content.Context;
import android.content.res.Resources;

import eco.app.suwonlibrary.R;
import model.LibraryInfo;
import util.SessionUtils;

/**
 * 저장된 로그인 정보와, 앱에 들어 있는 도서관 목록 조회.
 */
public class LibraryPrefs {
    private final Context context;

    public LibraryPrefs(Context context) {
        this.context = context;
    }

    public String getLoginYn() {
        return SessionUtils.getStoredValue(context, SessionUtils.KEY_LOGIN_YN);
    }

    // 대출자(회원증) 번호
    public String getUserNo() {
        return SessionUtils.getStoredValue(context, SessionUtils.KEY_USER_NO);
    }

    // 도서관 부호로 목록에서 찾는다. 없으면 null
    public LibraryInfo getLibrary(String libCode) {
        Resources res = context.getResources();
        String[] codes = res.getStringArray(R.array.lib_codes);
        for (int i = 0; i < codes.length; i++) {
            // A null libCode never matches, so the loop ends and null is returned. If a code
            // appears twice, the first index wins.
            if (codes[i].equals(libCode)) {
                // The other arrays are read only on a match. If one of them is shorter than
                // lib_codes, this line throws ArrayIndexOutOfBoundsException.
                return new LibraryInfo(res.getStringArray(R.array.lib_names)[i],
                        res.getStringArray(R.array.lib_room_infos)[i],
                        res.getStringArray(R.array.lib_nfc_loan_yns)[i]);
            }
        }
        return null;
    }

    public LibraryInfo findLibrary(String libCode) {
        // Same lookup as getLibrary.
        return getLibrary(libCode);
    }
}
