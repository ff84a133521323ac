/*
 * Bundles a PhotoModule with a title and path; only the module reference is final, and the two
 * strings stay writable within the package.
 */
package com.solronia.camera;

public final class ModuleParams {

    final PhotoModule module;

    String title;

    String path;

    public ModuleParams(final PhotoModule module, final String title, final String path) {
        this.module = module;
        this.title = title;
        this.path = path;
    }
}
