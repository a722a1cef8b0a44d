// Stand-in for the Bmob SDK (not served): talks to the project's stub server (stubs/stubserver).
package cn.bmob.v3.exception;

/** Error of a stand-in call: 9002 not initialized, 9016 network, 101 object not found, else the HTTP status. */
public class BmobException extends Exception {
    private final int errorCode;

    public BmobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "BmobException[" + errorCode + "]: " + getMessage();
    }
}
