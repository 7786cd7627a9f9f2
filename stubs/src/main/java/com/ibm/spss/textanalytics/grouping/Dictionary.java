// Stand-in for the text engine's grouping dictionary: stop words, go-words (words never spell-corrected), user words, first names.
package com.ibm.spss.textanalytics.grouping;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.spss.textanalytics.Language;
import com.qualara.rosetta.spssml.SPSSMLUtils;

public class Dictionary {

	private static final Map<String, String> STOP_WORDS = new HashMap<String, String>();
	static {
		STOP_WORDS.put("en", "a an the and or but if of at by for with about against between into through during before after"
				+ " above below to from up down in out on off over under again then once here there when where why how all any"
				+ " both each few more most other some such no nor not only own same so than too very can will just should now"
				+ " i me my we our you your he him his she her it its they them their what which who whom this that these those"
				+ " am is are was were be been being have has had having do does did doing would could");
		STOP_WORDS.put("fr", "le la les un une des du de d l et ou mais donc or ni car a à au aux en dans par pour sur sous avec"
				+ " sans ce cet cette ces mon ma mes ton ta tes son sa ses notre nos votre vos leur leurs je tu il elle nous vous"
				+ " ils elles on qui que quoi dont où ne pas plus est sont été être avoir ai as avons avez ont se y");
		STOP_WORDS.put("de", "der die das den dem des ein eine einer eines einem einen und oder aber doch in im an am auf aus"
				+ " bei mit nach von vom zu zum zur für über unter vor hinter durch ohne gegen ich du er sie es wir ihr mein dein"
				+ " sein unser euer nicht kein keine ist sind war waren sein haben hat hatte wird werden als wie so auch nur");
		STOP_WORDS.put("es", "el la los las un una unos unas y o pero ni de del a al en con por para sin sobre entre hasta desde"
				+ " yo tú él ella nosotros vosotros ellos ellas mi tu su nuestro que quien cual no sí es son era fue ser estar"
				+ " está están ha han hay se lo le les como más muy ya");
		STOP_WORDS.put("it", "il lo la i gli le un uno una e o ma né di del della dei delle a al alla ai da dal in nel nella con"
				+ " su per tra fra io tu lui lei noi voi loro mio tuo suo nostro che chi cui non è sono era essere avere ha hanno"
				+ " si come più molto anche");
		STOP_WORDS.put("pt", "o a os as um uma uns umas e ou mas nem de do da dos das em no na nos nas por pelo pela para com"
				+ " sem sobre entre eu tu ele ela nós vós eles elas meu teu seu nosso que quem qual não é são era foi ser estar"
				+ " está ter tem há se como mais muito já");
		STOP_WORDS.put("nl", "de het een en of maar noch van in op aan bij met naar om over onder tot uit voor door zonder ik jij"
				+ " je hij zij ze wij we jullie mijn jouw zijn haar ons onze hun die dat deze dit wie wat niet geen is was waren"
				+ " zijn hebben heeft had wordt worden als zoals ook nog al er");
	}

	private static final List<String> FIRST_NAMES = Arrays.asList(("james john robert michael william david richard joseph"
			+ " thomas charles christopher daniel matthew anthony mark paul steven andrew peter george mary patricia jennifer"
			+ " linda elizabeth barbara susan jessica sarah karen nancy lisa anna emma laura julia maria marie jean pierre"
			+ " jacques michel philippe nicolas sophie isabelle catherine hans klaus jürgen wolfgang stefan sabine"
			+ " ursula josé juan carlos antonio manuel francisco carmen ana giuseppe giovanni marco luca francesca paolo"
			+ " jan piet henk kees").split(" "));

	private final Language language;
	private final Set<String> stopWords = new HashSet<String>();
	private final Set<String> goWords = new HashSet<String>();
	private final Set<String> userWords = new HashSet<String>();
	private final Set<String> firstNames = new HashSet<String>();

	/** The built-in stop words (function words) of a language, space separated, or null; the engine's one list. */
	public static String builtInStopWords(String lang) {
		return STOP_WORDS.get(lang);
	}

	public Dictionary(Language language) {
		this.language = language;
		String words = STOP_WORDS.get(language.name());
		if (words != null)
			stopWords.addAll(Arrays.asList(words.split(" ")));
	}

	/** Loads the built-in go-words of the language: its function words. */
	public void loadGoWords() {
		goWords.addAll(stopWords);
	}

	/** Loads the words of the user terms ({@code <Types>/<Type>/<Term>}) and of the synonym rules ({@code <Synonyms>}). */
	public void loadUserResourceFromSpssml(InputStream spssml) {
		Element root = SPSSMLUtils.loadSPSSML(spssml).getElement();
		NodeList types = root.getElementsByTagName("Type");
		for (int i = 0; i < types.getLength(); i++) {
			Element type = (Element) types.item(i);
			if (!((Element) type.getParentNode()).getTagName().equals("Types") || !isOfLanguage(type))
				continue;
			NodeList terms = type.getElementsByTagName("Term");
			for (int j = 0; j < terms.getLength(); j++)
				userWords.addAll(tokenize(terms.item(j).getTextContent()));
		}
		NodeList synonymsList = root.getElementsByTagName("Synonyms");
		for (int i = 0; i < synonymsList.getLength(); i++) {
			Element synonyms = (Element) synonymsList.item(i);
			if (!isOfLanguage(synonyms))
				continue;
			NodeList rules = synonyms.getElementsByTagName("Synonym");
			for (int j = 0; j < rules.getLength(); j++) {
				Element rule = (Element) rules.item(j);
				userWords.addAll(tokenize(rule.getAttribute("target")));
				NodeList sources = rule.getElementsByTagName("Source");
				for (int k = 0; k < sources.getLength(); k++)
					userWords.addAll(tokenize(sources.item(k).getTextContent()));
			}
		}
	}

	/** Loads the built-in first names (person grouping). */
	public void loadFirstNames() {
		firstNames.addAll(FIRST_NAMES);
	}

	/** The words of a text: lowercase runs of letters and digits. */
	public List<String> tokenize(String text) {
		List<String> words = new ArrayList<String>();
		if (text == null)
			return words;
		String lower = text.toLowerCase();
		int start = -1;
		for (int i = 0; i <= lower.length(); i++) {
			boolean inWord = i < lower.length() && Character.isLetterOrDigit(lower.charAt(i));
			if (inWord && start < 0)
				start = i;
			else if (!inWord && start >= 0) {
				words.add(lower.substring(start, i));
				start = -1;
			}
		}
		return words;
	}

	public boolean isStopWord(String word) {
		return stopWords.contains(word);
	}

	/** A valid word, never to be spell-corrected: a built-in go-word or a word of the user resources. */
	public boolean isGoWord(String word) {
		return goWords.contains(word) || userWords.contains(word);
	}

	public boolean isFirstName(String word) {
		return firstNames.contains(word);
	}

	private boolean isOfLanguage(Element e) {
		String lang = e.getAttribute("lang");
		return lang.isEmpty() || lang.equals(language.name());
	}
}
