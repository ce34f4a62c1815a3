/*
 * Builds the mobile member-card dialog from stored session values: the library name looked up by
 * the stored library code, the stored id and the stored borrower number, shown on three lines with
 * one OK button.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import model.LibraryInfo;
import prefs.LibraryPrefs;
import util.SessionUtils;

/**
 * 모바일 회원증: 도서관 이름, 아이디, 대출자(회원증) 번호.
 */
public class LibCardDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LibraryPrefs libraryPrefs = new LibraryPrefs(getActivity());
        LibraryInfo libraryInfo = libraryPrefs.getLibrary(SessionUtils.getLibCode(getActivity()));
        // An unknown or missing library code makes getLibrary return null, which shows an empty
        // name. A missing id or number prints as the text null.
        String message = "도서관: " + (libraryInfo == null ? "" : libraryInfo.getName())
                + "\n아이디: " + SessionUtils.getUserId(getActivity(), false)
                + "\n회원증 번호: " + libraryPrefs.getUserNo();
        return new AlertDialog.Builder(getActivity())
                .setTitle("모바일 회원증")
                .setMessage(message)
                .setPositiveButton("확인", null)
                .create();
    }
}
