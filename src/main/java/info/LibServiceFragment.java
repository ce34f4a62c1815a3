/*
 * Gives UrlRequest a fixed service page URL. newInstance sets no arguments, which works because
 * this getUrl never reads them.
 */
package info;

import eco.app.suwonlibrary.R;
import web.UrlRequest;

/**
 * 홈페이지 도서관 서비스 화면.
 */
public class LibServiceFragment extends UrlRequest {

    public static LibServiceFragment newInstance() {
        return new LibServiceFragment();
    }

    @Override
    protected String getUrl() {
        return getString(R.string.url_lib_service);
    }
}
