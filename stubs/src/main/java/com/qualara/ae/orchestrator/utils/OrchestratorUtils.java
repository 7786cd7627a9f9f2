// Stand-in for the host's orchestration helpers.
package com.qualara.ae.orchestrator.utils;

import com.qualara.ae.asl.compiler.AslRuntime;
import com.qualara.ae.aslcodegen.LocalExecution;
import com.qualara.ae.pathservice.PathService;
import com.qualara.ae.security.User;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

public class OrchestratorUtils {

	/** The temp location of that name in the project, as PathService.getProjectTempDataLocation names it. */
	public static Path makeFullTempLocation(Path contextPath, String name) {
		return contextPath.concat(ServiceRegistrar.get().getService(PathService.class).getProjectTempDataLocation(name));
	}

	/** Not computed here: the local job runner hands the mappers' output data model to the reducers itself. */
	public static DataModel getOutputDataModel(LocalExecution execution, User user, Path contextPath, DataModel inputModel,
			AslRuntime runtime) {
		return null;
	}
}
