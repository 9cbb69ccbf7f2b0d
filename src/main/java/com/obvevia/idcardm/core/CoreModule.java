/*
 * Non-instantiable holder: the private constructor is its only member.
 */
package com.obvevia.idcardm.core;

/**
 * 核心模块占位入口。
 */
public final class CoreModule {
    private CoreModule() {}
}
