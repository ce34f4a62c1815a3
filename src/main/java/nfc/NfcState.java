package nfc;

/**
 * NFC 화면 전환용 상태.
 */
public class NfcState {
    // 각 페이지전환하기 위한 변수
    public static int page;
}
