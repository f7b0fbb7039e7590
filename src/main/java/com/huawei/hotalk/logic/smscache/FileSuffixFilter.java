/*
 * Accepts names whose lowercased last path segment ends with the given suffix; SmsCacheManager
 * passes ".lv" to pick cache files.
 */
package com.huawei.hotalk.logic.smscache;

import java.io.File;
import java.io.FilenameFilter;

final class FileSuffixFilter implements FilenameFilter {
	
    public FileSuffixFilter(SmsCacheManager newSmsCacheManager, String newfileType) {
        super();
        mFileType = newfileType;
        mSmsCacheManager = newSmsCacheManager;
    }
    
    @Override
	public final boolean accept(File dir, String filename) {
        // The dir argument is ignored; only the name is tested.
        return new File(filename).getName().toLowerCase().endsWith(mFileType);
	}
    private SmsCacheManager mSmsCacheManager = null;
    private String mFileType = null;
}
