package com.obvodex.crossplay;

/**
 * Empty abstract base class; it declares no fields or methods.
 */
public abstract class LauncherBase {
}
