// Stand-in for a permissions helper that no registry serves: the result of a request.
package com.apeng.permissions;

import java.util.List;

public interface OnPermission {
    /** Called with the granted permissions; isAll when every one asked for is granted. */
    void hasPermission(List<String> granted, boolean isAll);

    /** Called with the refused permissions; quick as they are reported without waiting for the user. */
    void noPermission(List<String> denied, boolean quick);
}
