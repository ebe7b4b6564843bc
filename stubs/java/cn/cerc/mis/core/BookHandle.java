// Stand-in for the outside framework cn.cerc.*: a handle that works in the given corp (book) for the current user.
package cn.cerc.mis.core;

import cn.cerc.db.core.IHandle;

public class BookHandle extends RemoteHandle {
    public BookHandle(IHandle owner, String corpNo) {
        super(owner, corpNo);
    }
}
