/*
 * Screen that shows the library name and borrower number from its intent extras, followed by the
 * tag prompt, in one padded TextView.
 */
package kr.co.eco.common.nfc;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * NFC 대출 화면: 도서관 이름과 대출자 번호, 책 태그 안내.
 */
public class NfcActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("NFC 대출");
        TextView textView = new TextView(this);
        textView.setPadding(40, 40, 40, 40);
        // A missing extra prints as the text null.
        textView.setText(getIntent().getStringExtra("libName")
                + "\n대출자 번호: " + getIntent().getStringExtra("userNo")
                + "\n\n대출할 책을 휴대폰 뒷면에 태그해 주세요.");
        setContentView(textView);
    }
}
