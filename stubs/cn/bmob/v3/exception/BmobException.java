// Stand-in for the Bmob SDK (not served): talks to the project's stub server (stubs/stubserver).
package cn.bmob.v3.exception;

/** Error of a stand-in call: not initialized, network, bad answer or an HTTP error status. */
public class BmobException extends Exception {

    public BmobException(String message) {
        super(message);
    }
}
