// Stand-in for the text engine's category builder API: holds the category options, the result and the query config.
package com.ibm.spss.textanalytics.catbuilder.api;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

public class CategoryBuilderAPI {

	/**
	 * Category options, read from properties (the node's parameters as name -> value strings) and written back by
	 * toProperties(). Flags are on when their value is "true" or "1".
	 */
	public static class CategoryParams {

		public static final String CATEGORIES_BY_FREQUENCY = "categoriesByFrequency";
		public static final String CATEGORIES_FOR_CONCEPT_MODEL = "categoriesForConceptModel";
		public static final String ALLOW_SHARED_DESCRIPTORS = "allowSharedDescriptors";
		public static final String ALLOWED_TYPE_NAMES = "allowedTypeNames";
		public static final String START_FROM_UNUSED = "startFromUnused";
		public static final String USE_PATTERNS = "usePatterns";
		public static final String MAX_CATEGORIES = "maxCategories";
		public static final String BUILD_LINKS_INCLUSION = "buildLinksInclusion";
		public static final String BUILD_LINKS_SEMANTIC = "buildLinksSemantic";
		public static final String BUILD_LINKS_GENERALIZE = "buildLinksGeneralize";
		public static final String BUILD_LINKS_COOCCURENCE = "buildLinksCooccurence";

		private boolean categoriesByFrequency = false;
		private boolean categoriesForConceptModel = false;
		private boolean allowSharedDescriptors = true;
		private Set<String> allowedTypeNames = new LinkedHashSet<String>();
		private boolean startFromUnused = false;
		private boolean usePatterns = false;
		private int maxCategories = 20;
		private boolean buildLinksInclusion = false;
		private boolean buildLinksSemantic = false;
		private boolean buildLinksGeneralize = false;
		private boolean buildLinksCooccurence = false;

		public CategoryParams() {
		}

		public CategoryParams(Properties props) {
			categoriesByFrequency = flag(props, CATEGORIES_BY_FREQUENCY, categoriesByFrequency);
			categoriesForConceptModel = flag(props, CATEGORIES_FOR_CONCEPT_MODEL, categoriesForConceptModel);
			allowSharedDescriptors = flag(props, ALLOW_SHARED_DESCRIPTORS, allowSharedDescriptors);
			startFromUnused = flag(props, START_FROM_UNUSED, startFromUnused);
			usePatterns = flag(props, USE_PATTERNS, usePatterns);
			buildLinksInclusion = flag(props, BUILD_LINKS_INCLUSION, buildLinksInclusion);
			buildLinksSemantic = flag(props, BUILD_LINKS_SEMANTIC, buildLinksSemantic);
			buildLinksGeneralize = flag(props, BUILD_LINKS_GENERALIZE, buildLinksGeneralize);
			buildLinksCooccurence = flag(props, BUILD_LINKS_COOCCURENCE, buildLinksCooccurence);
			String max = props.getProperty(MAX_CATEGORIES);
			if (max != null && !max.trim().isEmpty()) {
				maxCategories = Integer.parseInt(max.trim());
			}
			String types = props.getProperty(ALLOWED_TYPE_NAMES);
			if (types != null) {
				for (String type : types.split(",")) {
					if (!type.trim().isEmpty()) {
						allowedTypeNames.add(type.trim());
					}
				}
			}
		}

		private static boolean flag(Properties props, String key, boolean defaultValue) {
			String value = props.getProperty(key);
			if (value == null || value.trim().isEmpty()) {
				return defaultValue;
			}
			return value.trim().equalsIgnoreCase("true") || value.trim().equals("1");
		}

		public Properties toProperties() {
			Properties props = new Properties();
			props.setProperty(CATEGORIES_BY_FREQUENCY, Boolean.toString(categoriesByFrequency));
			props.setProperty(CATEGORIES_FOR_CONCEPT_MODEL, Boolean.toString(categoriesForConceptModel));
			props.setProperty(ALLOW_SHARED_DESCRIPTORS, Boolean.toString(allowSharedDescriptors));
			StringBuilder types = new StringBuilder();
			for (String type : allowedTypeNames) {
				if (types.length() > 0) {
					types.append(',');
				}
				types.append(type);
			}
			props.setProperty(ALLOWED_TYPE_NAMES, types.toString());
			props.setProperty(START_FROM_UNUSED, Boolean.toString(startFromUnused));
			props.setProperty(USE_PATTERNS, Boolean.toString(usePatterns));
			props.setProperty(MAX_CATEGORIES, Integer.toString(maxCategories));
			props.setProperty(BUILD_LINKS_INCLUSION, Boolean.toString(buildLinksInclusion));
			props.setProperty(BUILD_LINKS_SEMANTIC, Boolean.toString(buildLinksSemantic));
			props.setProperty(BUILD_LINKS_GENERALIZE, Boolean.toString(buildLinksGeneralize));
			props.setProperty(BUILD_LINKS_COOCCURENCE, Boolean.toString(buildLinksCooccurence));
			return props;
		}

		public boolean createCategoriesByFrequency() {
			return categoriesByFrequency;
		}

		public boolean createCategoriesForConceptModel() {
			return categoriesForConceptModel;
		}

		public boolean isAllowSharedDescriptors() {
			return allowSharedDescriptors;
		}

		/** True when the type is allowed: every type is when no type names are given. */
		public boolean isAllowedTypeName(String typeName) {
			return allowedTypeNames.isEmpty() || allowedTypeNames.contains(typeName);
		}

		public boolean startFromUnused() {
			return startFromUnused;
		}

		public boolean usePatterns() {
			return usePatterns;
		}

		public int getMaxCategories() {
			return maxCategories;
		}

		public boolean isBuildLinksInclusion() {
			return buildLinksInclusion;
		}

		public boolean isBuildLinksSemantic() {
			return buildLinksSemantic;
		}

		public boolean isBuildLinksGeneralize() {
			return buildLinksGeneralize;
		}

		public boolean isBuildLinksCooccurence() {
			return buildLinksCooccurence;
		}
	}

	/** What a category build produced. */
	public static class BuildCategoriesResult {

		private final int nbCategories;
		private final int nbDescriptors;

		public BuildCategoriesResult(int nbCategories, int nbDescriptors) {
			this.nbCategories = nbCategories;
			this.nbDescriptors = nbDescriptors;
		}

		public int getNbCategories() {
			return nbCategories;
		}

		public int getNbDescriptors() {
			return nbDescriptors;
		}

		@Override
		public String toString() {
			return "Categories built: " + nbCategories + " categories, " + nbDescriptors + " descriptors";
		}
	}

	/** Options for reading categories (none are needed by the stand-in). */
	public static class GetCategoriesConfig {
	}
}
