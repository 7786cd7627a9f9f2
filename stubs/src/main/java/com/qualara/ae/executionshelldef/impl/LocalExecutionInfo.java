// Stand-in host's execution info: the values it is built with.
package com.qualara.ae.executionshelldef.impl;

import com.qualara.ae.executionshelldef.ExecutionInfo;
import com.qualara.ae.security.User;
import com.qualara.utilities.path.Path;

public class LocalExecutionInfo implements ExecutionInfo {

	private final Path contextPath;
	private final String executionId;
	private final User user;

	public LocalExecutionInfo(Path contextPath, String executionId, User user) {
		this.contextPath = contextPath;
		this.executionId = executionId;
		this.user = user;
	}

	@Override
	public Path getContextPath() {
		return contextPath;
	}

	@Override
	public String getExecutionId() {
		return executionId;
	}

	@Override
	public User getUser() {
		return user;
	}
}
