// Stand-in for the text engine's concept model builder: the SPSSML settings plus a <ConceptModel> with the lead terms and categories of the repository.
package com.ibm.spss.textanalytics.catbuilder.frequency;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.input.BOMInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;

/**
 * The model is the settings document with, appended to its root element:
 * <pre>
 * &lt;ConceptModel&gt;
 *   &lt;Concept form=".." type=".." docFreq=".."&gt;&lt;Follow&gt;..&lt;/Follow&gt;...&lt;/Concept&gt;...
 *   &lt;Category name=".."&gt;&lt;Descriptor&gt;..&lt;/Descriptor&gt;...&lt;Category ..&gt;...&lt;/Category&gt;...
 * &lt;/ConceptModel&gt;
 * </pre>
 */
public class ConceptModelBuilder {

	private final String repositoryPath;

	public ConceptModelBuilder(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public void build(InputStream spssml, OutputStream model) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new BOMInputStream(spssml));
			Element conceptModel = doc.createElement("ConceptModel");
			doc.getDocumentElement().appendChild(conceptModel);

			Map<String, List<String>> follows = CategoryBuilderAPI_Lucene.getFollowsByLead(repositoryPath);
			ExtractionReaderLucene reader = new ExtractionReaderLucene();
			reader.setStoragePath(repositoryPath);
			reader.open();
			try {
				Iterator<TermInfo> it = reader.getLeadTermInfos();
				while (it.hasNext()) {
					TermInfo term = it.next();
					Element concept = doc.createElement("Concept");
					concept.setAttribute("form", term.getForm());
					concept.setAttribute("type", term.getType());
					concept.setAttribute("docFreq", Integer.toString(term.getDocFreq()));
					if (follows.containsKey(term.getForm())) {
						for (String follow : follows.get(term.getForm())) {
							Element f = doc.createElement("Follow");
							f.setTextContent(follow);
							concept.appendChild(f);
						}
					}
					conceptModel.appendChild(concept);
				}
			} finally {
				reader.close();
			}

			for (CategoryInfo category : CategoryWriterLucene.readCategories(repositoryPath)) {
				if (category.getId() == CategoryInfo.ROOT_ID) {
					for (CategoryInfo child : category.getChildren()) {
						appendCategory(doc, conceptModel, child);
					}
				}
			}

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(model));
		} catch (ParserConfigurationException e) {
			throw new CategoryBuilderException("Cannot build the concept model", e);
		} catch (SAXException e) {
			throw new CategoryBuilderException("Cannot read the settings to build the concept model", e);
		} catch (TransformerException e) {
			throw new CategoryBuilderException("Cannot write the concept model", e);
		}
	}

	private static void appendCategory(Document doc, Element parent, CategoryInfo category) {
		Element element = doc.createElement("Category");
		element.setAttribute("name", category.getName());
		for (String descriptor : category.getDescriptors()) {
			Element d = doc.createElement("Descriptor");
			d.setTextContent(descriptor);
			element.appendChild(d);
		}
		for (CategoryInfo child : category.getChildren()) {
			appendCategory(doc, element, child);
		}
		parent.appendChild(element);
	}
}
