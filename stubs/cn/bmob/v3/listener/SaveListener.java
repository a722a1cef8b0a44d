// Stand-in for the Bmob SDK (not served): talks to the project's stub server (stubs/stubserver).
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/** Result of BmobObject.save: the new objectId, or an error. Called on the main thread. */
public interface SaveListener<T> {
    void done(T result, BmobException e);
}
