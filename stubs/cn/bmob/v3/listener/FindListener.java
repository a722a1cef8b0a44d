// Stand-in for the Bmob SDK (not served): talks to the project's stub server (stubs/stubserver).
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

import java.util.List;

/** Result of BmobQuery.findObjects: the list, or an error. Called on the main thread. */
public interface FindListener<T> {
    void done(List<T> list, BmobException e);
}
