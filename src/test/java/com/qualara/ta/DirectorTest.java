/*
 * Prepares ta() calls with the sample settings and checks the director code they yield. The tests
 * check the repository locations set as parameters, the refusal of a repository name that climbs
 * out of the base folder, and the job the director plans first with and without extraction. Each
 * test uses its own project name.
 */
package com.qualara.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.qualara.ae.aslcodegen.DirectorCode;
import com.qualara.ae.host.LocalHost;
import com.qualara.ae.host.TaCall;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.MapReduceExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.NamedExecutionPlan;
import com.qualara.ta.common.TAProperties;

/** The ASL function ta(json) and the director it wraps, as the host calls them. */
public class DirectorTest {

	static final List<String> TEXTS = Arrays.asList("The battery life is great.", "Poor battery, great screen.");

	@BeforeClass
	public static void boot() {
		LocalHost.boot();
	}

	/**
	 * Reads a string-typed parameter of the prepared code by its name.
	 */
	static String param(DirectorCode<Parameters> code, String name) {
		return code.getParameters().getValueOf(name, StringParamValue.class).getValue();
	}

	@Test
	public void taGivesADirectorCodeWithTheRepositoryLocations() throws Exception {
		DirectorCode<Parameters> code = TaCall.prepare("dir1", Runs.settings("dir1", "concept", "repositoryName", "repo1"), TEXTS);
		assertTrue(code.getDirector() instanceof TADirector);
		// The HDFS path ends with projects/<project>/<repository>, and the serialized-index folder
		// sits beside it as serializedIndexes-<repository>.
		assertTrue(param(code, "HdfsRepositoryPath"), param(code, "HdfsRepositoryPath").endsWith("/projects/dir1/repo1"));
		assertTrue(param(code, "serializedIndexOutputDir").endsWith("/projects/dir1/serializedIndexes-repo1"));
		// The local final repository is the configured base folder plus the repository name,
		// joined with the platform separator.
		assertEquals(TAProperties.LOCAL_FINAL_REPOSITORY_PATH + File.separator + "repo1", param(code, "LocalFinalRepositoryPath"));
		try {
			// "../x" would resolve outside the base folder. Preparation must throw
			// IllegalArgumentException with the offending value in its message; reaching fail()
			// means the name was accepted.
			TaCall.prepare("dir1", Runs.settings("dir1", "concept", "repositoryName", "../x"), TEXTS);
			fail("a repository outside the base folder was accepted");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("../x"));
		}
	}

	@Test
	public void directorPreparesTheTemplateAndStartsWithTheExtraction() throws Exception {
		DirectorCode<Parameters> code = TaCall.prepare("dir2", Runs.settings("dir2", "concept"), TEXTS);
		// The template zip is checked only after init. The first plan must then be the extraction
		// job, and its first map component must be computeconceptandword.
		IterativeExecutionDirector director = TaCall.runner("dir2").init(code);
		assertTrue(new File(param(code, "HdfsRepositoryPath"), "tads_ready.zip").isFile());
		ExecutionPlan plan = director.getExecutionPlan();
		assertEquals("TextAnalyticsJob", ((NamedExecutionPlan) plan).getName());
		StreamComponent mapper = ((MapReduceExecutionPlan) plan).getMapStream().getComponents().iterator().next();
		assertEquals("computeconceptandword", mapper.getComponentId());
	}

	@Test
	public void withoutExtractionTheDirectorStartsWithCategoryBuilding() throws Exception {
		// With performExtraction set to false, the first plan is the category job instead.
		DirectorCode<Parameters> code = TaCall.prepare("dir3", Runs.settings("dir3", "concept", "performExtraction", false), TEXTS);
		ExecutionPlan plan = TaCall.runner("dir3").init(code).getExecutionPlan();
		assertEquals("CategoryBuilderJob", ((NamedExecutionPlan) plan).getName());
	}
}
