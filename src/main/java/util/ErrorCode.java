package util;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of error messages. Methods that succeed return null instead of an ErrorCode.
 */
public class ErrorCode {

    private final List<String> messages = new ArrayList<>();

    public ErrorCode() {
    }

    public ErrorCode(String message) {
        add(message);
    }

    public void add(String message) {
        messages.add(message);
    }

    /**
     * Adds the messages of another ErrorCode; a null one adds nothing.
     */
    public void add(ErrorCode error) {
        if (error != null) {
            messages.addAll(error.messages);
        }
    }

    public void add(ErrorCode error, String message) {
        add(error);
        add(message);
    }

    /**
     * A null message means no error, so it gives null.
     */
    public static ErrorCode getErrorFromString(String message) {
        return message == null ? null : new ErrorCode(message);
    }

    @Override
    public String toString() {
        return String.join("\n", messages);
    }
}
