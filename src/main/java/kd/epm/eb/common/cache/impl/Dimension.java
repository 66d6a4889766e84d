package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Dimension extends BaseCache {

    // the default tree's and every view's, in file order
    List<Member> members = new ArrayList<>();

    public List<Member> getAllMembers() {
        return members.stream().filter(m -> m.getViewId() == null).collect(Collectors.toList());
    }
}
