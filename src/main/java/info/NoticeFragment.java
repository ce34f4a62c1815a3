/*
 * Shows the notice page by overriding getUrl with a resource URL, so it needs no url argument.
 */
package info;

import eco.app.suwonlibrary.R;
import web.UrlRequest;

/**
 * 홈페이지 공지사항 화면.
 */
public class NoticeFragment extends UrlRequest {

    @Override
    protected String getUrl() {
        return getString(R.string.url_notice);
    }
}
