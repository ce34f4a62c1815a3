/*
 * Puts a fragment in the main content area and adds the change to the back stack, so Back removes
 * it and MainActivity shows the menu again.
 */
package navigation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import eco.app.suwonlibrary.R;

/**
 * 메인 화면의 내용 영역에 프래그먼트를 띄운다 (뒤로가기 가능).
 */
public class WebNavigator {

    public static void showFragment(FragmentActivity activity, Fragment fragment, String title) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
        // The title is set at once, while commit runs later. MainActivity resets the title when
        // the back stack becomes empty.
        activity.setTitle(title);
    }
}
