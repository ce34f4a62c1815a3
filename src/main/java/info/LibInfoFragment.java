/*
 * Shows the library information page by giving UrlRequest a resource URL to load.
 */
package info;

import eco.app.suwonlibrary.R;
import web.UrlRequest;

/**
 * 홈페이지 도서관정보 화면.
 */
public class LibInfoFragment extends UrlRequest {

    @Override
    protected String getUrl() {
        return getString(R.string.url_lib_info);
    }
}
