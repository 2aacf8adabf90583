/*
 * Stand-in for the Xposed framework's API (served by no registry here): the framework calls this
 * entry of a module for each package it loads.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) throws Throwable;
}
