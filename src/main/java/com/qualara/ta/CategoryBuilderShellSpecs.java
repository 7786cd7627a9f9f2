/*
 * Identifies this shell specification by the fixed name CategoryBuilderJob.
 */
package com.qualara.ta;

import com.qualara.ae.executionshelldef.ShellSpecs;

public class CategoryBuilderShellSpecs implements ShellSpecs
{	
	
	public String getName() {
		return "CategoryBuilderJob";
	}
	

}
