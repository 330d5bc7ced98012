/*
 * Holds the app's custom push permission name as a Java string constant.
 */
package com.weltevan.jsy;

public final class Manifest {
    public static final class permission {
        public static final String jsy = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.weltevan.jsy";
    }
}
