/*
 * One dimension member read from the model file. The leaf flag groups members for offset lookups,
 * and the locked flag blocks writes in BgmdShrekDao.
 */
package kd.epm.eb.common.cache.impl;

public class Member extends BaseCache {

    private String longNumber;

    private boolean leaf;

    private boolean locked;

    // null: the default tree
    private Long viewId;

    public String getLongNumber() {
        return longNumber;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public boolean isLocked() {
        return locked;
    }

    public Long getViewId() {
        return viewId;
    }
}
