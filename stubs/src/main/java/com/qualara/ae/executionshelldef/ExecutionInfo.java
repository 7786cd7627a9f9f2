// Stand-in for the host's description of one shell run: the project folder, a run id unique to the run, the user.
package com.qualara.ae.executionshelldef;

import com.qualara.ae.security.User;
import com.qualara.utilities.path.Path;

public interface ExecutionInfo {

	/** The absolute project folder. */
	Path getContextPath();

	String getExecutionId();

	User getUser();
}
