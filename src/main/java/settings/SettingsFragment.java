/*
 * Settings screen that shows the stored user id and clears the whole session file on logout. It
 * then redraws the label, so it reads as logged out at once.
 */
package settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eco.app.suwonlibrary.R;
import util.SessionUtils;

/**
 * 설정: 로그인한 회원 아이디와 로그아웃.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        final TextView userText = view.findViewById(R.id.settings_user);
        showUser(userText);
        view.findViewById(R.id.settings_logout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 저장된 로그인 정보 삭제
                getActivity().getSharedPreferences(SessionUtils.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
                showUser(userText);
            }
        });
        return view;
    }

    private void showUser(TextView userText) {
        String userId = SessionUtils.getUserId(getActivity(), false);
        // A null id, before any login or after logout, shows the not-logged-in text.
        userText.setText(userId == null ? "로그인되어 있지 않습니다." : "로그인 아이디: " + userId);
    }
}
