/*
 * Each result arrives as text, tagged with its module and function names.
 */
package com.elvano.bcore.base;

/**
 * <p>
 * description: 模块回调，游戏通过它收到模块的结果
 * </p>
 */
public interface OnModuleListener {
    void onModule(String moduleName, String funcName, String result);
}
