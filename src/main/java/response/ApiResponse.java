/*
 * Immutable result of one API call: whether the call completed, the server's result and message,
 * and the data value. Data keeps the JSON type the server sent, and callers cast it.
 */
package response;

/**
 * 도서관 API 응답. success 는 호출 자체의 성공 여부, result 는 "Y"/"N".
 */
public class ApiResponse {
    private final boolean success;
    private final String result;
    private final String message;
    private final Object data;

    public ApiResponse(boolean success, String result, String message, Object data) {
        this.success = success;
        this.result = result;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
