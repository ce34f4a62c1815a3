/*
 * Start screen that lists menu titles and passes a tap to MenuNavigator with the key at the same
 * position. Screens shown in the content area go on the back stack. A listener hides the menu
 * while any of them is open, and shows it again with the app title once the stack is empty.
 */
package eco.app.suwonlibrary;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.menu.MenuNavigator;

/**
 * 시작 화면: 메뉴 목록과, 메뉴가 여는 화면이 들어가는 내용 영역.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // menu_keys and menu_titles are parallel arrays: the title at position i maps to keys[i],
        // so both must keep the same length and order.
        final String[] keys = getResources().getStringArray(R.array.menu_keys);
        final ListView menuList = findViewById(R.id.menu_list);
        menuList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.menu_titles)));
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuNavigator.navigate(MainActivity.this, keys[position]);
            }
        });

        // 내용 화면이 열려 있으면 메뉴를 숨기고, 모두 닫히면 메뉴와 앱 이름을 다시 보인다
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // Example: opening a page makes the count 1 and hides the list. Back makes it 0,
                // which shows the list and replaces the page title set by WebNavigator.
                boolean home = fragmentManager.getBackStackEntryCount() == 0;
                menuList.setVisibility(home ? View.VISIBLE : View.GONE);
                if (home) {
                    setTitle(R.string.app_name);
                }
            }
        });
    }
}
