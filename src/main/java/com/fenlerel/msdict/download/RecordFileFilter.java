/*
 * Accepts only names beginning with REC_, the form recordName gives, so FileSystemCache.size
 * counts record files and not HEADER.
 */
package com.fenlerel.msdict.download;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter the record files from the directory
 *
 */
class RecordFileFilter implements FilenameFilter
{
	final FileSystemCache owner;
	
	RecordFileFilter(FileSystemCache owner)
	{
		this.owner = owner;
	}
	
	@Override
	public boolean accept(File dir, String name) 
	{
		return name.startsWith("REC_");
	}
};
