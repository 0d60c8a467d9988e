/*
 * Saves and restores feature usage records as an XML file in the plug-in's state location. load
 * parses the file, resolves each feature's offering id through the offering registry and recreates
 * the feature with its stored first-use time, last-use time and use count; store writes every
 * registered feature back as one attribute-only element. Both need UsagePlugin started, and
 * features whose offering is not found at load are skipped and so left out of the next store.
 * Errors are logged, not thrown.
 */
package com.ibm.etools.zusage.core.model.impl;

import com.ibm.etools.zusage.core.UsagePlugin;
import com.ibm.etools.zusage.core.model.IFeature;
import com.ibm.etools.zusage.core.model.IOffering;
import com.ibm.ftt.common.logging.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FeatureUsageRegistryPersistence {

	private static final String FILENAME = "featureUsageRegistry.xml"; //$NON-NLS-1$
	
	private static final String NEWLINE = System.getProperty("line.separator");
	
	private static final String HEADER =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"; //$NON-NLS-1$

	private static final String FEATURES_ELEMENT_BEGIN =
		"<features>";
	
	private static final String FEATURES_ELEMENT_END =
		"</features>";

	/**
	 * Positional template for NLS.bind: the arguments are id, offering id, name, registration
	 * time, last-use time and times used, in that order; the attribute names match the constants
	 * below that load reads.
	 */
	private static final String FEATURE_ELEMENT =
		"  <feature id=\"{0}\" offering_id=\"{1}\" name=\"{2}\" registrationTime=\"{3}\" lastUseTime=\"{4}\" timesUsed=\"{5}\"/>"; //$NON-NLS-1$
		
	private static final String FEATURES = "features";
	private static final String FEATURE = "feature";
	private static final String OFFERING_ID = "offering_id"; //$NON-NLS-1$
	private static final String FEATURE_ID = "id";
	private static final String FEATURE_NAME = "name";
	private static final String FEATURE_REGISTRATION_TIME = "registrationTime"; //$NON-NLS-1$
	private static final String FEATURE_LAST_USE_TIME = "lastUseTime"; //$NON-NLS-1$
	private static final String FEATURE_TIMES_USED = "timesUsed"; //$NON-NLS-1$
	
	public static void load()  {
		// getDefault returns null before UsagePlugin.start, so this must run during or after
		// start.
		IPath stateLocation = UsagePlugin.getDefault().getStateLocation();
		File file = stateLocation.append(FILENAME).toFile();
		
		// With no file, as on a first run, nothing is restored.
		if (file.exists()) {
			FileInputStream fis = null;
			
			try {
				fis = new FileInputStream(file);
				
				InputSource inSource = new InputSource(fis);
				inSource.setEncoding("UTF-8"); //$NON-NLS-1$
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// the registry file never contains a DOCTYPE; refuse DTDs and external entities
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
				factory.setExpandEntityReferences(false);
				DocumentBuilder parser = factory.newDocumentBuilder();
				
				Document doc = parser.parse(inSource);
				Element featuresElement = doc.getDocumentElement();
				// A root other than <features> is ignored without an error.
				if (featuresElement != null && featuresElement.getTagName().equals(FEATURES)) {

					// Matches feature elements at any depth below the root, in document order.
					NodeList featureElements = featuresElement.getElementsByTagName(FEATURE);
					if (featureElements != null) {						
						for (int i = 0; i < featureElements.getLength(); i++) {
							Element featureElement = (Element)featureElements.item(i);
							String featureID = featureElement.getAttribute(FEATURE_ID);
							String offeringID = featureElement.getAttribute(OFFERING_ID);
							String featureName = featureElement.getAttribute(FEATURE_NAME);
							String registrationTimeStr = featureElement.getAttribute(FEATURE_REGISTRATION_TIME);
							String lastUseTimeStr = featureElement.getAttribute(FEATURE_LAST_USE_TIME);
							String timesUsedStr = featureElement.getAttribute(FEATURE_TIMES_USED);

							IOffering offering = OfferingUsageRegistry.getInstance().findOffering(offeringID);
							// createFeature replaces any entry with the same key, so if a feature
							// appears twice the later element wins.
							if (offering != null && featureID != null && featureName != null) {
								// register the feature under its offering and restore its usage data
								Usable feature = (Usable) FeatureUsageRegistry.createFeature(offering, featureID, featureName);
								// The feature is already registered at this point, so if either
								// time fails to parse the error is logged and the feature stays
								// registered without restored usage data.
								try {
									long regTime = Long.parseLong(registrationTimeStr);
									long lastUse = Long.parseLong(lastUseTimeStr);
									int timesUsed = 0;
									// A missing or malformed timesUsed falls back to zero instead
									// of rejecting the feature.
									try {
										timesUsed = Integer.parseInt(timesUsedStr);	
									} catch (NumberFormatException e) {
										// use default times used 
									}
									feature.setTimeOfFirstUse(regTime);
									feature.updateLastUse(lastUse, false);
									feature.setTimesUsed(timesUsed);
									
								} catch (Exception e) {
									LogUtil.log(Status.ERROR, e.getMessage(), UsagePlugin.PLUGIN_ID, e);
								}
							}
						}
					}
				}				
				
			}
			catch (Exception e) {
				// A parse failure stops the loop; features created before it remain registered.
				LogUtil.log(Status.ERROR, e.getMessage(), UsagePlugin.PLUGIN_ID, e);					
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	

	/**
	 * Overwrites the file with the full current feature list; the document is built as one string
	 * and written in a single call.
	 */
	public static void store()  {
		IPath stateLocation = UsagePlugin.getDefault().getStateLocation();
		File file = stateLocation.append(FILENAME).toFile();
		
		if (file.exists()) {
			file.delete();
		}
		
		OutputStreamWriter writer = null;
		
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"); //$NON-NLS-1$
			
			String contents = HEADER + NEWLINE;
			
			contents += FEATURES_ELEMENT_BEGIN + NEWLINE;

			// Read through UsagePlugin, so store must run before stop clears the plug-in's
			// references.
			List<IFeature> features = UsagePlugin.getFeatureUsageRegistry().getRegisteredFeatures();
			for (IFeature feature : features) {
				// Text values are escaped for attribute use; the three numbers are written as
				// decimal strings, e.g. a feature used 4 times gets timesUsed="4".
				String[] featureInfo = { escapeXml(feature.getFeatureID()), escapeXml(feature.getOfferingID()), escapeXml(feature.getFeatureName()), "" + feature.getTimeOfFirstUse(), "" + feature.getTimeOfLastUse(), "" + feature.getTimesUsed()};  //$NON-NLS-1$ //$NON-NLS-2$
				String featureStr = NLS.bind(
						FEATURE_ELEMENT,
						featureInfo);
				contents += featureStr + NEWLINE;
			}
			contents += FEATURES_ELEMENT_END + NEWLINE;
			writer.write(contents);
									
		} catch (Exception e) {
			LogUtil.log(Status.ERROR, e.getMessage(), UsagePlugin.PLUGIN_ID, e);
			
		} finally {
			// closing the writer also flushes it
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				LogUtil.log(Status.ERROR, e.getMessage(), UsagePlugin.PLUGIN_ID, e);
			}
		}		
	}
	
	// escapes characters that would break an XML attribute value
	private static String escapeXml(String value) {
		// A null value passes through unescaped to NLS.bind.
		if (value == null) {
			return null;
		}
		// "&" is replaced first so the entities added after it are not escaped again; e.g. "a<b"
		// becomes "a&lt;b". Apostrophes are left alone because attributes use double quotes.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				.replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
}
