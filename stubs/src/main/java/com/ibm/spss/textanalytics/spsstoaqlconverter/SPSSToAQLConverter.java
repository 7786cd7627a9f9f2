// Stand-in for the text engine's SPSSML-to-AQL converter (extraction): compiles nothing, only writes the type files and
// the settings the module and the stand-in extractor read, in <xtrDir>/temp.
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Element;

import com.qualara.rosetta.spssml.SPSSMLParametersBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;

public class SPSSToAQLConverter {

	/** The types every extraction knows, and the non-linguistic ones (written when non-linguistic extraction is on). */
	private static final List<String> BASE_TYPES = Arrays.asList("Unknown", "Person", "Location", "Organization", "Product");
	private static final List<String> NONLING_TYPES = Arrays.asList("Digit", "email", "url", "Date", "Percent", "Currency");

	/**
	 * Writes temp/type_base.txt (one type a line), temp/type_user_&lt;lang&gt;.txt ("term\ttype" per user term of the
	 * language; none when typing is off) and temp/settings.properties (converter flags and extractor parameters).
	 * The whole settings are converted each time, so the delta is not needed. Returns one module name per language.
	 */
	public List<String> convertSPSSML(SPSSMLRawBean bean, String xtrDir, ConverterSettings settings, SPSSMLRawBean delta)
			throws ConverterException {
		File temp = new File(xtrDir, "temp");
		temp.mkdirs();
		try {
			Set<String> types = new LinkedHashSet<String>(BASE_TYPES);
			if (settings.nonLing)
				types.addAll(NONLING_TYPES);
			List<String> modules = new ArrayList<String>();
			for (String lang : settings.languages) {
				StringBuilder typeUser = new StringBuilder();
				for (Element term : SPSSMLUtils.getUserTerms(bean, lang)) {
					String type = ((Element) term.getParentNode()).getAttribute("name");
					types.add(type);
					if (settings.typing)
						typeUser.append(term.getTextContent().trim().toLowerCase(Locale.ROOT)).append('\t').append(type).append('\n');
				}
				write(new File(temp, "type_user_" + lang + ".txt"), typeUser);
				modules.add("concepts_" + lang);
			}
			StringBuilder typeBase = new StringBuilder();
			for (String type : types)
				typeBase.append(type).append('\n');
			write(new File(temp, "type_base.txt"), typeBase);

			Properties props = new Properties();
			props.setProperty("languages", String.join(",", settings.languages));
			props.setProperty("isTLA", Boolean.toString(settings.isTLA));
			props.setProperty("typing", Boolean.toString(settings.typing));
			props.setProperty("extractNonLing", Boolean.toString(settings.nonLing));
			props.setProperty("extractUniterms", Boolean.toString(settings.uniterms));
			props.setProperty("upperCase", Boolean.toString(settings.upperCase));
			props.setProperty("punctTolerant", Boolean.toString(settings.punctTolerant));
			for (SPSSMLParametersBean p : SPSSMLUtils.getExtractorParameters(bean))
				props.setProperty(p.getName(), p.getValue());
			OutputStream out = new FileOutputStream(new File(temp, "settings.properties"));
			try {
				props.store(out, "converter flags and extractor parameters");
			} finally {
				out.close();
			}
			return modules;
		} catch (IOException e) {
			throw new ConverterException("Cannot write the extraction resources in " + temp, e);
		}
	}

	private static void write(File file, CharSequence text) throws IOException {
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
	}
}
