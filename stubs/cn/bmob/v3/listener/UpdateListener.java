// Stand-in for the Bmob SDK (not served): talks to the project's stub server (stubs/stubserver).
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/** Result of BmobObject.update: null on success. Called on the main thread. */
public interface UpdateListener {
    void done(BmobException e);
}
