// Stand-in for the text engine's provider of built-in language resources: lays down the resource folders of a new
// template and a short built-in stop-word list (no compiled linguistic resources exist here).
package com.ibm.spss.textanalytic;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.ibm.spss.textanalytics.Language;

public class ResourceProviderTams {

	/** Built-in stop words (function words) per language code. */
	private static final Map<String, String> STOPWORDS = new HashMap<String, String>();
	static {
		STOPWORDS.put("en", "a an and are as at be been but by can could did do does for from had has have he her his i if in"
				+ " into is it its me my no not of on or our she so than that the their them then there these they this"
				+ " those to too us very was we were what when where which who why will with would you your");
		STOPWORDS.put("fr", "a au aux avec ce ces cette dans de des du elle en est et il ils je la le les leur lui ma mais me"
				+ " mes mon ne nous on ou par pas pour qu que qui sa se ses son sont sur ta te tes ton tu un une vos votre vous");
		STOPWORDS.put("de", "aber als am an auch auf aus bei bin bis da das dass dem den der des die du ein eine einem einen"
				+ " einer er es für hat ich ihr im in ist ja mit nicht noch nur oder sie sind so und uns von war was wir zu");
		STOPWORDS.put("es", "a al con de del el ella en es esta este la las lo los me mi muy no nos o para pero por que se"
				+ " si su sus te tu un una uno y ya yo");
		STOPWORDS.put("it", "a al alla anche che ci come con da del della di e gli ha ho i il in io la le lo ma mi ne non o"
				+ " per più si sono su ti tu un una uno");
		STOPWORDS.put("pt", "a ao as com da das de do dos e ela ele em eu foi há mais mas me meu minha na no nos não o os ou"
				+ " para pela pelo por que se sem seu sua um uma");
		STOPWORDS.put("nl", "aan al bij dat de den der die dit een en er had heb heeft het hij ik in is je maar met mij niet"
				+ " nog of om ons ook op te tot u uit van voor was wat we wij zij zo");
	}

	/**
	 * Creates dir/textAnalytics/{bin,src,externalDicts} and dir/temp, and writes the built-in stop words of the
	 * language to dir/textAnalytics/stopwords_&lt;lang&gt;.txt, one a line (empty for a language with no list).
	 */
	public static void copyResourcesForExtraction(Language lang, String dir) {
		File textAnalytics = new File(dir, "textAnalytics");
		for (String sub : new String[] { "bin", "src", "externalDicts" })
			new File(textAnalytics, sub).mkdirs();
		new File(dir, "temp").mkdirs();
		String words = STOPWORDS.containsKey(lang.name()) ? STOPWORDS.get(lang.name()).replace(' ', '\n') + "\n" : "";
		try {
			Files.write(new File(textAnalytics, "stopwords_" + lang.name() + ".txt").toPath(), words.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write the language resources in " + dir, e);
		}
	}
}
