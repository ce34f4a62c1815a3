/*
 * Login dialog that sends the typed id and password to the library web API on a background task.
 * On a Y result it writes the session into the shared preferences file and closes. A communication
 * failure or a rejected login shows an alert and leaves the dialog open, so the user can retry.
 * The library code saved here is what other screens later read through SessionUtils.getLibCode.
 */
package dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import eco.app.suwonlibrary.R;
import network.ApiClient;
import response.ApiResponse;
import util.SessionUtils;

/**
 * 로그인 창. 아이디와 비밀번호를 API 로 확인하고 세션을 저장한다.
 */
public class LibLoginDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("도서관 로그인");
        View view = inflater.inflate(R.layout.dialog_login, container, false);
        final EditText idText = view.findViewById(R.id.login_id);
        final EditText pwdText = view.findViewById(R.id.login_pwd);
        view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The id is trimmed but the password is sent as typed. doInBackground reads them
                // by position, id first. Each tap starts a new task, so repeated taps send
                // repeated requests.
                new LoginTask(LibLoginDialog.this).execute(idText.getText().toString().trim(), pwdText.getText().toString());
            }
        });
        return view;
    }

    /**
     * Static, so the task has no implicit outer reference. It keeps the dialog and the dialog's
     * activity explicitly.
     */
    private static class LoginTask extends AsyncTask<String, Void, ApiResponse> {
        private LibLoginDialog dialog;
        private FragmentActivity activity;
        private String userId;
        private String password;

        LoginTask(LibLoginDialog dialog) {
            this.dialog = dialog;
            // The activity is captured on the main thread while the dialog is attached; both
            // background and post-execute steps use this reference.
            this.activity = dialog.getActivity();
        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            // Kept in fields because onPostExecute stores the id and password, and the response
            // does not carry them back.
            userId = params[0];
            password = params[1];
            StringBuffer sb = new StringBuffer();
            // serviceName is appended straight after the resource text with no separator, so that
            // text must supply everything up to the first query parameter.
            sb.append(activity.getString(R.string.url_suwon_web));
            sb.append("serviceName=MB_01_01_01_SERVICE");
            sb.append("&libUserId=" + SessionUtils.urlEncode(userId));
            sb.append("&libUserPwd=" + SessionUtils.urlEncode(password));
            sb.append("&deviceType=" + activity.getString(R.string.device_type));
            return ApiClient.request(sb.toString());
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            // A null response or success false means the call itself failed, on the network or
            // while parsing JSON, not that the credentials were rejected.
            if (response == null || !response.isSuccess()) {
                SessionUtils.showAlert(activity, "알림", activity.getString(R.string.msg_can_not_communication), "확인");
                return;
            }
            // Only the exact string Y counts as accepted. Any other result, including null, shows
            // the server's message.
            if (!"Y".equals(response.getResult())) {
                SessionUtils.showAlert(activity, "알림", response.getMessage(), "확인");
                return;
            }
            // 세션 저장: 로그인 여부, 아이디, 대출자 번호, 토큰, 도서관 부호, 관리 부호, 비밀번호
            JSONObject data = (JSONObject) response.getData();
            // optString returns an empty string for any field missing from data. The library and
            // manage code keys come from string resources and the others are SessionUtils
            // constants, all in the one session file.
            activity.getSharedPreferences(SessionUtils.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(SessionUtils.KEY_LOGIN_YN, "Y")
                    .putString(SessionUtils.KEY_USER_ID, userId)
                    .putString(SessionUtils.KEY_USER_NO, data.optString("userNo"))
                    .putString(SessionUtils.KEY_TOKEN, data.optString("token"))
                    .putString(activity.getString(R.string.lib_code), data.optString("libCode"))
                    .putString(activity.getString(R.string.lib_manage_code), data.optString("manageCode"))
                    .putString(activity.getString(R.string.rec_key), password)
                    .apply();
            // Reached only on success, so a failed attempt keeps the dialog for another try.
            dialog.dismiss();
        }
    }
}
