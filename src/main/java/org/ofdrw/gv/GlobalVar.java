package org.ofdrw.gv;

/**
 * 框架全局变量
 */
public final class GlobalVar
{
    /**
     * 当前使用版本
     */
    public static final String Version = "2.3.7";
}
