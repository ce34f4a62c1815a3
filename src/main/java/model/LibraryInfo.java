/*
 * Immutable value holding one library's name, room info and NFC loan flag. LibraryPrefs builds it
 * from the matching entries of parallel resource arrays.
 */
package model;

/**
 * 도서관 한 곳의 정보 (이름, 자료실 정보, NFC 대출 여부 "Y"/"N").
 */
public class LibraryInfo {
    private final String name;
    private final String roomInfo;
    private final String nfcLoanYn;

    public LibraryInfo(String name, String roomInfo, String nfcLoanYn) {
        this.name = name;
        this.roomInfo = roomInfo;
        this.nfcLoanYn = nfcLoanYn;
    }

    public String getName() {
        return name;
    }

    public String getRoomInfo() {
        return roomInfo;
    }

    public String getNfcLoanYn() {
        return nfcLoanYn;
    }
}
