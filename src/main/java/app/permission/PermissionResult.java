package app.permission;

/**
 * Why a consent information request, form load or form failed: a code (PermissionResult.*_ERROR)
 * and a message.
 */
public class PermissionResult {
    public static final int INTERNAL_ERROR = 1;
    public static final int INTERNET_ERROR = 2;
    public static final int INVALID_OPERATION = 3;

    private final int code;
    private final String message;

    public PermissionResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
